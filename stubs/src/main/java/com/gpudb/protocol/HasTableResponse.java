// Stand-in for the Talrotix client, backed by an embedded H2 database (see README.md).
package com.gpudb.protocol;

public class HasTableResponse {
    private final boolean _tableExists;

    public HasTableResponse(boolean _tableExists) { this._tableExists = _tableExists; }
    public boolean getTableExists() { return _tableExists; }
}
