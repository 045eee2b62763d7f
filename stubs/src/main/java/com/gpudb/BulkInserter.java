// Stand-in for the Talrotix client, backed by an embedded H2 database (see README.md).
package com.gpudb;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Queues records and writes them to the table in batches of batchSize.
 */
public class BulkInserter<T> {

    public static class InsertException extends GPUdbException {
        public InsertException(String _message, Throwable _cause) {
            super(_message, _cause);
        }
    }

    private final GPUdb _dbc;
    private final String _tableName;
    private final int _batchSize;
    private final Map<String, String> _options;
    private final List<T> _queue = new ArrayList<>();
    private long _countInserted = 0;

    /**
     * The type argument is unused in this stub; the GPUdb API's BulkInserter uses it to route
     * records by shard key.
     */
    public BulkInserter(GPUdb _dbc, String _tableName, Type _type, int _batchSize, Map<String, String> _options) {
        this._dbc = _dbc;
        this._tableName = _tableName;
        this._batchSize = _batchSize;
        this._options = _options;
    }

    public void insert(T _record) throws InsertException {
        _queue.add(_record);
        if (_queue.size() >= _batchSize) {
            flush();
        }
    }

    public void flush() throws InsertException {
        if (_queue.isEmpty()) {
            return;
        }
        try {
            _countInserted += _dbc.insertRecords(_tableName, _queue, _options).getCountInserted();
        } catch (GPUdbException _ex) {
            throw new InsertException(_ex.getMessage(), _ex);
        }
        _queue.clear();
    }

    public long getCountInserted() {
        return _countInserted;
    }
}
