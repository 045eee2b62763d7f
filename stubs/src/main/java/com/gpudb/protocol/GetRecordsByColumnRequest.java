// Stand-in for the Talrotix client, backed by an embedded H2 database (see README.md).
package com.gpudb.protocol;

import java.util.List;
import java.util.Map;

public class GetRecordsByColumnRequest {
    private String _tableName;
    private List<String> _columnNames;
    private long _offset = 0;
    private long _limit = 10000;
    private Map<String, String> _options;

    public String getTableName() { return _tableName; }
    public void setTableName(String _tableName) { this._tableName = _tableName; }
    /** Column expressions, each may end in "as alias". */
    public List<String> getColumnNames() { return _columnNames; }
    public void setColumnNames(List<String> _columnNames) { this._columnNames = _columnNames; }
    public long getOffset() { return _offset; }
    public void setOffset(long _offset) { this._offset = _offset; }
    public long getLimit() { return _limit; }
    public void setLimit(long _limit) { this._limit = _limit; }
    /** The options "expression" (a filter) and "order_by". */
    public Map<String, String> getOptions() { return _options; }
    public void setOptions(Map<String, String> _options) { this._options = _options; }
}
