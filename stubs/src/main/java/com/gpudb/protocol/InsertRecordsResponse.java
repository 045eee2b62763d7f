// Stand-in for the Talrotix client, backed by an embedded H2 database (see README.md).
package com.gpudb.protocol;

public class InsertRecordsResponse {
    private final int _countInserted;
    private final int _countUpdated;

    public InsertRecordsResponse(int _countInserted, int _countUpdated) {
        this._countInserted = _countInserted;
        this._countUpdated = _countUpdated;
    }

    public int getCountInserted() { return _countInserted; }
    public int getCountUpdated() { return _countUpdated; }
}
