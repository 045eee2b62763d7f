// Stand-in for the Talrotix client, backed by an embedded H2 database (see README.md).
package com.gpudb.protocol;

import java.util.List;
import java.util.Map;

public class CreateProjectionRequest {
    private String _tableName;
    private String _projectionName;
    private List<String> _columnNames;
    private Map<String, String> _options;

    public String getTableName() { return _tableName; }
    public void setTableName(String _tableName) { this._tableName = _tableName; }
    public String getProjectionName() { return _projectionName; }
    public void setProjectionName(String _projectionName) { this._projectionName = _projectionName; }
    public List<String> getColumnNames() { return _columnNames; }
    public void setColumnNames(List<String> _columnNames) { this._columnNames = _columnNames; }
    /** The option "expression" filters the rows. */
    public Map<String, String> getOptions() { return _options; }
    public void setOptions(Map<String, String> _options) { this._options = _options; }
}
