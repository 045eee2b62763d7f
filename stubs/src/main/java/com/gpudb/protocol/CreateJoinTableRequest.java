// Stand-in for the Talrotix client, backed by an embedded H2 database (see README.md).
package com.gpudb.protocol;

import java.util.List;
import java.util.Map;

/**
 * Unset or null fields stay null in this stub; the GPUdb API's requests turn a null list or map
 * into an empty one.
 */
public class CreateJoinTableRequest {
    private String _joinTableName;
    private List<String> _tableNames;
    private List<String> _columnNames;
    private List<String> _expressions;
    private Map<String, String> _options;

    public String getJoinTableName() { return _joinTableName; }
    public void setJoinTableName(String _joinTableName) { this._joinTableName = _joinTableName; }
    /** Source tables, each "name" or "name as alias". */
    public List<String> getTableNames() { return _tableNames; }
    public void setTableNames(List<String> _tableNames) { this._tableNames = _tableNames; }
    public List<String> getColumnNames() { return _columnNames; }
    public void setColumnNames(List<String> _columnNames) { this._columnNames = _columnNames; }
    public List<String> getExpressions() { return _expressions; }
    public void setExpressions(List<String> _expressions) { this._expressions = _expressions; }
    public Map<String, String> getOptions() { return _options; }
    public void setOptions(Map<String, String> _options) { this._options = _options; }
}
