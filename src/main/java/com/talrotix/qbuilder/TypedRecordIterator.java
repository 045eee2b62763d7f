package com.talrotix.qbuilder;

import com.gpudb.GPUdb;
import com.gpudb.GPUdbException;
import com.gpudb.Record;
import com.gpudb.protocol.GetRecordsRequest;
import com.gpudb.protocol.GetRecordsResponse;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pages through the results of a {@link GetRecordsRequest} as typed records.
 *
 * @param <T>  Type of the returned records
 */
public class TypedRecordIterator<T extends Record> implements Iterator<T> {
    
    private static final Logger LOG = LoggerFactory.getLogger(TypedRecordIterator.class);

    // Number of records to try to fetch with each call
    private static final int FETCH_SIZE = 10000;

    private final GPUdb _dbc;
    private final GetRecordsRequest _request;

    private final Class<T> _recordClass;

    // Number of records that we currently have read
    private long _totalRecords = 0;
    // Set of records from a single fetch
    private Iterator<T> _iterator = null;
    // Set once the server reports no more records
    private boolean _lastFetch = false;

    /**
     * The caller's request has its limit and offset overwritten. The first page is fetched here,
     * so a failed first call throws from the constructor.
     */
    public TypedRecordIterator(GPUdb dbc, GetRecordsRequest request, Class<T> recordClass) throws GPUdbException {
        _dbc = dbc;
        _request = request;
        _recordClass = recordClass;

        _request.setLimit(FETCH_SIZE);
        _request.setOffset(0);

        checkFetch();
    }


    /**
     * Goes to the server only when the current page is used up and the end has not been reported.
     * The next offset is the count already read, such as 10000 after one full page.
     */
    private void checkFetch() throws GPUdbException {
        if (_iterator != null && _iterator.hasNext()) {
            return;
        } else if (_lastFetch) {
            return;
        }

        _request.setOffset(_totalRecords);
        GetRecordsResponse<T> _resp = _dbc.getRecords(_recordClass, _request);
        // After the server reports no more records, no further requests are made.
        _lastFetch = !_resp.getHasMoreRecords();

        List<T> _recResults = _resp.getData();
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
    public T next() {
        try {
            checkFetch();
        } catch (GPUdbException _ex) {
            throw new IllegalStateException(_ex.getMessage(), _ex);
        }
        // Past the last record, this throws NoSuchElementException from the page iterator.
        return _iterator.next();
    }


}
