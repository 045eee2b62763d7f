// Stand-in for the Talrotix client, backed by an embedded H2 database (see README.md).
package com.gpudb.protocol;

import com.gpudb.Record;

import java.util.List;

public class GetRecordsByColumnResponse {
    private final String _tableName;
    private final List<Record> _data;
    private final long _totalNumberOfRecords;
    private final boolean _hasMoreRecords;

    public GetRecordsByColumnResponse(String _tableName, List<Record> _data, long _totalNumberOfRecords, boolean _hasMoreRecords) {
        this._tableName = _tableName;
        this._data = _data;
        this._totalNumberOfRecords = _totalNumberOfRecords;
        this._hasMoreRecords = _hasMoreRecords;
    }

    public String getTableName() { return _tableName; }
    /** This page of rows. */
    public List<Record> getData() { return _data; }
    /** All matching rows, not only this page. */
    public long getTotalNumberOfRecords() { return _totalNumberOfRecords; }
    public boolean getHasMoreRecords() { return _hasMoreRecords; }
}
