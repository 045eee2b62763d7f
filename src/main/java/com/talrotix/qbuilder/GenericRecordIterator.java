package com.talrotix.qbuilder;

import com.gpudb.GPUdb;
import com.gpudb.GPUdbException;
import com.gpudb.Record;
import com.gpudb.protocol.GetRecordsByColumnRequest;
import com.gpudb.protocol.GetRecordsByColumnResponse;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The record iterator provides a concrete implementation for
 * {@link com.gpudb.protocol.GetRecordsByColumnRequest}. Where
 * {@link GenericRecordResults} works with the raw request object, this class
 * provides fetch behavior to automatically retrieve subsequent pages of data
 * as required.
 *
 */
public class GenericRecordIterator implements Iterator<Record> {

    private static final Logger LOG = LoggerFactory.getLogger(GenericRecordIterator.class);

    // Number of records to fetch with each call
    private static final int FETCH_SIZE = 10000;

    private final GPUdb _dbc;
    private final GetRecordsByColumnRequest _request;

    // Number of records that we currently have read
    private long _totalRecords = 0;
    // Page of records from a single fetch
    private Iterator<Record> _iterator = null;
    // Set once the server reports no more records
    private boolean _lastFetch = false;

    /**
     * The caller's request is changed: its limit and offset are overwritten. The first page is
     * fetched here, so a failed first call surfaces as GPUdbException from the constructor rather
     * than from hasNext().
     */
    public GenericRecordIterator(GPUdb dbc, GetRecordsByColumnRequest request) throws GPUdbException {
        _dbc = dbc;
        _request = request;

        _request.setLimit(FETCH_SIZE);
        _request.setOffset(0);

        checkFetch();
    }


    /**
     * Goes to the server only when the current page is used up and the server has not yet reported
     * the end. The offset is the count already read, so after two full pages the next fetch starts
     * at 20000.
     */
    private void checkFetch() throws GPUdbException {
        if (_iterator != null && _iterator.hasNext()) {
            return;
        } else if (_lastFetch) {
            return;
        }

        _request.setOffset(_totalRecords);
        GetRecordsByColumnResponse _resp = _dbc.getRecordsByColumn(_request);
        // Once the server reports no more records, no further requests are made. hasNext() then
        // returns false after this page is drained.
        _lastFetch = !_resp.getHasMoreRecords();

        List<Record> _recResults = _resp.getData();
        _totalRecords += _recResults.size();
        _iterator = _recResults.iterator();

        LOG.debug("Got records: {}/{}", _totalRecords, _resp.getTotalNumberOfRecords());
    }


    @Override
    public boolean hasNext() {
        try {
            checkFetch();
        } catch (GPUdbException _ex) {
            // Iterator methods cannot throw checked exceptions, so server errors are rethrown
            // unchecked.
            throw new IllegalStateException(_ex.getMessage(), _ex);
        }
        
        return _iterator.hasNext();
    }


    @Override
    public Record next() {
        try {
            checkFetch();
        } catch (GPUdbException _ex) {
            throw new IllegalStateException(_ex.getMessage(), _ex);
        }
        // Past the last record, this throws NoSuchElementException from the page iterator.
        return _iterator.next();
    }
}
