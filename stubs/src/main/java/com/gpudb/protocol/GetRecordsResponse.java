// Stand-in for the Talrotix client, backed by an embedded H2 database (see README.md).
package com.gpudb.protocol;

import java.util.List;

public class GetRecordsResponse<T> {
    private final List<T> _data;
    private final long _totalNumberOfRecords;
    private final boolean _hasMoreRecords;

    public GetRecordsResponse(List<T> _data, long _totalNumberOfRecords, boolean _hasMoreRecords) {
        this._data = _data;
        this._totalNumberOfRecords = _totalNumberOfRecords;
        this._hasMoreRecords = _hasMoreRecords;
    }

    public List<T> getData() { return _data; }
    public long getTotalNumberOfRecords() { return _totalNumberOfRecords; }
    public boolean getHasMoreRecords() { return _hasMoreRecords; }
}
