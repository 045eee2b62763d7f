/*
 * Reads records from one table through paged get-records-by-column calls, either streaming every
 * row in an optional offset range to a callback or fetching at most one record. Both fetch methods
 * overwrite the offset and limit on the single shared request, so one instance should not run
 * fetches concurrently. The range set by setRange and the log name set by setLogname are read by
 * forEachEx and by the debug logging.
 */
package com.talrotix.qbuilder;

import com.gpudb.GPUdb;
import com.gpudb.GPUdbBase;
import com.gpudb.GPUdbException;
import com.gpudb.Record;
import com.gpudb.protocol.GetRecordsByColumnRequest;
import com.gpudb.protocol.GetRecordsByColumnResponse;
import com.gpudb.protocol.ShowTableResponse;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches all records matching the supplied {@link GetRecordsByColumnRequest}.
 * This will automatically issue subsequent GetRecordsByColumn requests to
 * page records in. The logic will exit automatically upon fetching all records
 */
public class GenericRecordResults {
    private static final Logger LOG = LoggerFactory.getLogger(GenericRecordResults.class);
    private static final int FETCH_SIZE = 10000;

    private final GPUdb _dbc;
    private final GetRecordsByColumnRequest _request;
    
    /**
     * Together these hold the default range, the whole table; start is inclusive and end
     * exclusive.
     */
    private long _minRec = 0;
    private long _maxRec = Long.MAX_VALUE;
    private String _logName = null;


    /**
     * Only columns and table name are set, so the request has no filter expression or ordering
     * options.
     */
    public GenericRecordResults(GPUdb dbc, String table, List<String> columns) {
        _dbc = dbc;
        _logName = table;
        _request = new GetRecordsByColumnRequest();
        _request.setColumnNames(columns);
        _request.setTableName(table);
    }


    public GenericRecordResults(GPUdb dbc, GetRecordsByColumnRequest request) {
        _dbc = dbc;
        _logName = request.getTableName();
        _request = request;
    }


    /**
     * Only the table name goes to showTable, so options on the request, such as an expression, do
     * not shrink the reported size.
     */
    public long getResultSize() throws GPUdbException {
        ShowTableResponse _sResp = _dbc.showTable(_request.getTableName(), GPUdbBase.options("get_sizes", "true"));
        return _sResp.getTotalSize();
    }


    public String getTableName() {
        return _request.getTableName();
    }


    public List<String> getColumns() {
        return _request.getColumnNames();
    }


    public void setRange(long start, long end) {
        _minRec = start;
        _maxRec = end;
    }


    public void setLogname(String name) {
        _logName = name;
    }


    public long forEachEx(RecordFunc func) throws Exception {
        long _recordsRead = 0;
        long _startRec = _minRec;
        long _startTime = System.currentTimeMillis();

        // With range 0 to 25000, the pages use offset/limit 0/10000, 10000/10000 and 20000/5000;
        // the loop ends there or earlier once the server reports no more records.
        while (_startRec < _maxRec) {
            // Thread.interrupted clears the flag, and it is checked once per page, so a page in
            // flight still finishes.
            if (Thread.interrupted()) {
                throw new InterruptedException("Fetch Interrputed");
            }

            long _endRec = Math.min((_startRec + FETCH_SIZE), _maxRec);

            _request.setOffset(_startRec);
            _request.setLimit(_endRec - _startRec);

            GetRecordsByColumnResponse _resp = _dbc.getRecordsByColumn(_request);
            List<Record> _recResults = _resp.getData();
            _recordsRead += _recResults.size();
            // The offset moves by a full page, not by the count received, so a short page followed
            // by hasMoreRecords would skip offsets.
            _startRec += FETCH_SIZE;

            // The logged total is capped to the range size, so a 5000-record range never shows a
            // larger denominator.
            long _totalRecords = Math.min(_resp.getTotalNumberOfRecords(), (_maxRec - _minRec));
            logDebug("Got records: {}/{}", _recordsRead, _totalRecords);

            for (Record _rec : _recResults) {
                func.addRow(_rec);
            }

            // Check for the next set of records
            boolean _nextSet = _resp.getHasMoreRecords();
            if (!_nextSet) {
                break;
            }
        }

        // Integer division truncates, so a 1.9-second fetch logs 1.
        long _seconds = (System.currentTimeMillis() - _startTime)/1000;
        logDebug("Fetch completed ({} records, {} seconds)", _recordsRead, _seconds);
        return _recordsRead;
    }


    /**
     * For requests that have/should have only a single result, fetch and return
     * that one or null if there is none
     * @return  The single record, or null
     * @throws Exception  If more than one record matches
     */
    public Record fetchSingle() throws Exception {
        _request.setOffset(0L);
        _request.setLimit(1L);
        GetRecordsByColumnResponse _resp = _dbc.getRecordsByColumn(_request);

        List<Record> _results = _resp.getData();
        logDebug("Fetch single from <{}>: {}", _resp.getTableName(), _resp.getTotalNumberOfRecords());

        // The server's total match count decides the result, not the list size; two matches throw
        // although only one record was fetched.
        if (_resp.getTotalNumberOfRecords() == 0) {
            return null;
        } else if (_resp.getTotalNumberOfRecords() > 1) {
            throw new Exception("fetchSingle should only retrieve one result.");
        }

        return _results.get(0);
    }


    public interface RecordFunc {
        public void addRow(Record row) throws Exception;
    }


    private void logDebug(String msg, Object ... params) {
        String _newMsg = msg;
        if (_logName != null) {
            // The table name is prepended while the {} placeholders are left for SLF4J to fill
            // from params.
            _newMsg = String.format("%s: %s", _logName, msg);
        }
        LOG.debug(_newMsg, params);
    }
}
