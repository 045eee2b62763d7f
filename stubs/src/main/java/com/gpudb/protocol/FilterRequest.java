// Stand-in for the Talrotix client, backed by an embedded H2 database (see README.md).
package com.gpudb.protocol;

import java.util.Map;

/**
 * Unset fields stay null here; the GPUdb API defaults them to empty values.
 */
public class FilterRequest {
    private String _tableName;
    private String _viewName;
    private String _expression;
    private Map<String, String> _options;

    public String getTableName() { return _tableName; }
    public void setTableName(String _tableName) { this._tableName = _tableName; }
    public String getViewName() { return _viewName; }
    public void setViewName(String _viewName) { this._viewName = _viewName; }
    public String getExpression() { return _expression; }
    public void setExpression(String _expression) { this._expression = _expression; }
    public Map<String, String> getOptions() { return _options; }
    public void setOptions(Map<String, String> _options) { this._options = _options; }
}
