// Stand-in for the Talrotix client, backed by an embedded H2 database (see README.md).
package com.gpudb.protocol;

public class ShowTableResponse {
    private final long _totalSize;

    public ShowTableResponse(long _totalSize) { this._totalSize = _totalSize; }
    /** The number of rows in the table. */
    public long getTotalSize() { return _totalSize; }
}
