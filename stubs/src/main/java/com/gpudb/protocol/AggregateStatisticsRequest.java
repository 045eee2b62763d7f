// Stand-in for the Talrotix client, backed by an embedded H2 database (see README.md).
package com.gpudb.protocol;

public class AggregateStatisticsRequest {
    private String _tableName;
    private String _columnName;
    private String _stats;

    public String getTableName() { return _tableName; }
    public void setTableName(String _tableName) { this._tableName = _tableName; }
    public String getColumnName() { return _columnName; }
    public void setColumnName(String _columnName) { this._columnName = _columnName; }
    /** A comma-separated list of statistics, e.g. "count,mean". */
    public String getStats() { return _stats; }
    public void setStats(String _stats) { this._stats = _stats; }
}
