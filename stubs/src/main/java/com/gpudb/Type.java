// Stand-in for the Talrotix client, backed by an embedded H2 database (see README.md).
package com.gpudb;

/**
 * The type of an existing table. Inserts take their columns from the records themselves, so this
 * only confirms that the table exists.
 */
public class Type {

    private Type() {}

    public static Type fromTable(GPUdb _dbc, String _tableName) throws GPUdbException {
        if (!_dbc.hasTable(_tableName, null).getTableExists()) {
            throw new GPUdbException("Table does not exist: " + _tableName);
        }
        return new Type();
    }
}
