package com.talrotix.qbuilder;

import com.gpudb.GPUdb;
import com.gpudb.GPUdbException;
import com.gpudb.Record;
import com.gpudb.protocol.CreateJoinTableRequest;
import com.gpudb.protocol.CreateProjectionRequest;
import com.gpudb.protocol.FilterRequest;
import com.gpudb.protocol.GetRecordsByColumnRequest;
import com.gpudb.protocol.GetRecordsRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class encapsulates much of the ugliness in assembling/executing queries
 * against a Talrotix instance. It can either produce streaming results or raw
 * filter/projection tables.
 *
 */
public class QueryBuilder implements Iterable<Record> {
    private static final Logger LOG = LoggerFactory.getLogger(QueryBuilder.class);

    // Defaults for temporary result tables
    private static final int DEFAULT_TTL = 5;
    /**
     * Temporary result tables go to this collection unless setCollection is called.
     */
    private static final String DEFAULT_COLLECTION = "__TEMP";

    // DB connection
    private final GPUdb _dbc;

    // Physical result table management modes
    public enum ExistingTable {
        /**
         * Reuse the table if it exists and skip creation.
         */
        USE_IF,
        /**
         * Clear any existing table, then create it anew.
         */
        CLEAR,
        /**
         * Throw if the table already exists.
         */
        FAIL_IF
    }

   	// Configuration properties for the query. Many are optional.
    private final Map<String, String> _options = new HashMap<>();
    private final List<String> _colExpressions = new ArrayList<>();
   	private final List<String> _colAliases = new ArrayList<>();
    private final List<String> _tableNames = new ArrayList<>();
    private final List<String> _predicates  = new ArrayList<>();
   	private final List<String> _orderBy  = new ArrayList<>();
    private final List<String> _shardKey = new ArrayList<>();


    // Logical table config (typically)
    private int _ttl = DEFAULT_TTL;
    private String _collection = DEFAULT_COLLECTION;


    public QueryBuilder(GPUdb dbc) {
        _dbc = dbc;
   	}


   	/**
   	 * Clear the builder state and start fresh.
   	 */
    public void reset() {
        LOG.debug("Resetting qbuilder state...");

        _options.clear();
        _colExpressions.clear();
        _colAliases.clear();
        _tableNames.clear();
        _predicates.clear();
        _orderBy.clear();
        _shardKey.clear();
    }
    

    public void setOption(String key, String val) {
        _options.put(key, val);
    }


    /**
     * Stored as the lowercase strings "true" or "false".
     */
    public void setOption(String key, boolean val) {
        String _strVal;
        if (val) {
            _strVal = "true";
        } else {
            _strVal = "false";
        }
        _options.put(key, _strVal);
    }


    /**
     * Destination logical data collection
     * @param collection  Name of the collection
     */
    public void setCollection(String collection) {
        _collection = collection;
    }


    public void setOption(String key, int val) {
        setOption(key, Integer.toString(val));
    }


    /**
     * This is for all temporary tables (filter, projections, join tables). The
     * default is 5
     * @param ttl  Time-to-live of the result tables
     */
    public void setTTL(int ttl) {
        _ttl = ttl;
    }

    
    /**
     * Add a source result table to this query. Executing an iterator on this
     * object will produce results from this table. In addition, these are
     * table(s) will be used as the input(s) when creating tables/views.
     *
     * Multiple tables can only be specified for join table reqests.
     *
     * @param tableName  Physical or logical table
     */
    public void addSourceTable(String tableName) {
        LOG.debug("Source Table: {}", tableName);
        _tableNames.add(tableName);
    }


    /**
     * Add a column expression to the results of the execution of this object.
     * This can be as simple as a column name or can be a more complex expression.
     * This has to be a valid input expression for project and jointable requests.
     *
     * @param colName  Name of the column
     */
    public void addColumn(String colName) {
        addColumn(colName, null);
    }


    /**
     * @param colName  Column name or expression
     * @param colAlias  Alias for the column, or null for none
     */
    public void addColumn(String colName, String colAlias) {
        // _colExpressions and _colAliases stay index-aligned; createResultBuilder depends on this.
        // addColumn("x+1", "y") stores the expression "x+1 as y" and the alias "y". Without an
        // alias, the name itself goes in both lists.
        String _addCol = null;
        if (colAlias == null) {
            _addCol = colName;
            _colAliases.add(colName);
        } else {
            _addCol = String.format("%s as %s", colName, colAlias);
            LOG.debug("Alias Column: <{}>", _addCol);
            _colAliases.add(colAlias);
        }
        _colExpressions.add(_addCol);
    }


    /**
     * Concaenate all predicates into a single SQL-like expression for the
     * request.
     * @return  The combined expression
     */
    public String getPredicates() {
        // Each predicate is joined as is, without added parentheses. ["a > 1", "b = 2"] becomes "a
        // > 1 and b = 2".
        String _expression = String.join(" and ", _predicates);
        LOG.debug("Predicates: <{}>", _expression);
        return _expression;
    }


    /**
     * @param filter  Predicate expression to add
     */
    public void addPredicate(String filter) {
        _predicates.add(filter);
    }


    /**
     * @return  The order by columns joined into a single clause
     */
    public String getOrderBy() {
        String _orderBy = String.join(", ", this._orderBy);
        LOG.debug("OrderBy: <{}>", _orderBy);
        return _orderBy;
    }


    /**
     * Add a column/expression to the order by clause of a query
     * @param columnName  Column or expression to order by
     */
    public void addOrderBy(String columnName) {
        _orderBy.add(columnName);
    }


    /**
     * Add a column to the shard key and to the result columns
     * @param colName  Name of the column
     */
    public void addShardColumn(String colName) {
        // Also becomes an unaliased result column.
        _shardKey.add(colName);
        addColumn(colName);
    }


    /**
     * @return  The shard key columns joined into a single list
     */
    public String getShardCols() {
        String _shardCols = String.join(", ",_shardKey);
        LOG.debug("Shard Columns: <{}>", _shardCols);
        return _shardCols;
    }


    /**
     * Returns an iterator for the query, all columns as generic {@link Record} types
     * @return  Iterable records for the specified table and columns
     */
    @Override
    public Iterator<Record> iterator() {
        // Each call builds a fresh request and fetches the first page immediately. Errors are
        // rethrown unchecked because Iterable.iterator() cannot throw checked exceptions.
        GetRecordsByColumnRequest _request = createGetRecordsByColReq();

        try {
            return new GenericRecordIterator(_dbc, _request);
        } catch (GPUdbException _ex) {
            throw new IllegalStateException(_ex.getMessage(), _ex);
        }
    }


    /**
     * Returns a paged result fetcher for the query, all columns as generic
     * {@link Record} types
     * @return  Results for the specified table and columns
     */
    public GenericRecordResults getResults() {
        GetRecordsByColumnRequest _request = createGetRecordsByColReq();
        return new GenericRecordResults(_dbc, _request);
    }

    
    /**
     * Creates a request for by-column record requests per the QB config
     */
     private GetRecordsByColumnRequest createGetRecordsByColReq() {
        // Reads only the first source table. With no source table added, get(0) throws
        // IndexOutOfBoundsException.
        GetRecordsByColumnRequest _request = new GetRecordsByColumnRequest();
        _request.setTableName(_tableNames.get(0));
        _request.setColumnNames(_colExpressions);

        if (_orderBy.size() > 0) {
            // Written into the builder's own options map, so these entries stay for later requests
            // from this builder until reset().
            _options.put("order_by", getOrderBy());
        }

        if (_predicates.size() > 0) {
            _options.put("expression", getPredicates());
        }

        _request.setOptions(_options);
        
        LOG.debug("/get/records/bycolumn: {}", _tableNames.get(0));
        return _request;
    }


    /**
     * Returns an iterator for the query with records of the given type
     * @param recordClass  Class of the returned records
     * @return  Iterator over the typed records
     * @throws GPUdbException  If the first fetch fails
     */
    public <T extends Record> Iterator<T> iteratorTyped(Class<T> recordClass) throws GPUdbException {
        GetRecordsRequest _request = new GetRecordsRequest();
        _request.setTableName(_tableNames.get(0));
                
        if (_orderBy.size() > 0) {
            // This request carries the order under "sort_by", whereas the by-column request uses
            // "order_by".
            _options.put("sort_by", getOrderBy());
        }

        if (_predicates.size() > 0) {
            _options.put("expression", getPredicates());
        }
        _request.setOptions(_options);
        
        TypedRecordIterator<T> _iter = new TypedRecordIterator<T>(_dbc, _request, recordClass);

        LOG.debug("/get/records: {}", _tableNames.get(0));
        return _iter;
    }


    /**
     * @param outputTable  Name of the projection to create
     * @param existMode  How to handle an already existing table
     * @return  A builder for the result table
     */
    public QueryBuilder createProjection(String outputTable, ExistingTable existMode) throws Exception {
        // The existing-table mode is applied first. A reused table skips creation but still gets a
        // builder over the aliased columns.
        if (checkIsHandled(outputTable, existMode)) {
            return createResultBuilder(outputTable, true);
        }

        // We will have previously verified if the table exists if needed
        CreateProjectionRequest _req = new CreateProjectionRequest();
        _req.setProjectionName(outputTable);
        // Set the defaults
        setOption("ttl", _ttl);
        setOption("collection_name", _collection);

        if (_tableNames.size() != 1) {
            throw new GPUdbException("Projecton can have only one input table.");
        }
        _req.setTableName(_tableNames.get(0));
        _req.setColumnNames(_colExpressions);
        
        // Order by is ignored
        _req.setOptions(_options);

        if (_predicates.size() > 0) {
            _options.put("expression", getPredicates());
        }

        if (_shardKey.size() > 0) {
            _options.put("shard_key", getShardCols());
        }

        long _startTime = System.currentTimeMillis();
        _dbc.createProjection(_req);
        // Elapsed time in fractional seconds, so 1500 ms logs as 1.5.
        float _execSeconds = (System.currentTimeMillis() - _startTime)/1000f;

        LOG.info("/create/projection: {} (ttl={}, {} sec)", outputTable, _ttl, _execSeconds);
        return createResultBuilder(outputTable, true);
    }


    /**
     * @param outputTable  Name of the join table to create
     * @param existMode  How to handle an already existing table
     * @return  A builder for the result table
     * @throws Exception
     */
    public QueryBuilder createJoinTable(String outputTable, ExistingTable existMode) throws Exception {
        // Accepts any number of source tables, unlike a projection or filter.
        if (checkIsHandled(outputTable, existMode)) {
            return createResultBuilder(outputTable, true);
        }
        
        CreateJoinTableRequest _req = new CreateJoinTableRequest();
        _req.setJoinTableName(outputTable);
        // Set the defaults
        setOption("ttl", _ttl);
        setOption("collection_name", _collection);
        
        _req.setTableNames(_tableNames);

        // Order by is ignored
        _req.setOptions(_options);

        _req.setColumnNames(_colExpressions);

        if (_predicates.size() > 0) {
            // The joined string is only logged; the request receives the predicate list itself.
            getPredicates();
            _req.setExpressions(_predicates);
        }

        long _startTime = System.currentTimeMillis();
        _dbc.createJoinTable(_req);
        float _execSeconds = (System.currentTimeMillis() - _startTime)/1000f;
        LOG.info("/create/jointable: {} (ttl={}, {} sec)", outputTable, _ttl, _execSeconds);
        return createResultBuilder(outputTable, true);
    }


    /**
     * @param outputTable  Name of the filter view to create
     * @param existMode  How to handle an already existing table
     * @return  A builder for the result table
     * @throws Exception
     */
    public QueryBuilder createFilter(String outputTable, ExistingTable existMode) throws Exception {
        // The result builder uses the raw expressions, not the aliases, since a filter view is
        // given no column list.
        if (checkIsHandled(outputTable, existMode)) {
            return createResultBuilder(outputTable, false);
        }

        FilterRequest _req = new FilterRequest();
        _req.setViewName(outputTable);
        setOption("ttl", _ttl);
        setOption("collection_name", _collection);

        if (_tableNames.size() != 1) {
            throw new GPUdbException("Filter can have only one input table.");
        }
        _req.setTableName(_tableNames.get(0));

        // Order by is ignored
        _req.setOptions(_options);

        if (_predicates.size() > 0) {
            _req.setExpression(getPredicates());
        }

        long _startTime = System.currentTimeMillis();
        _dbc.filter(_req);
        float _execSeconds = (System.currentTimeMillis() - _startTime)/1000f;

        LOG.info("/filter: {} (ttl={}, {} sec)", outputTable, _ttl, _execSeconds);
        return createResultBuilder(outputTable, false);
    }


    ///////////////////////////////////////////////////////////////////////////
    // Internal functions

    /**
     * Build a new QB that can be used on a new results table.
     */
    private QueryBuilder createResultBuilder(String sourceTable, boolean useAliases) {
        // The new builder carries over only the source table and the columns. Predicates,
        // ordering, shard key and options start empty, and ttl and collection start at their
        // defaults.
        QueryBuilder _result = new QueryBuilder(_dbc);
        _result.addSourceTable(sourceTable);

        // Re-add the columns for the new table
        for (int _idx = 0; _idx < _colAliases.size(); _idx++) {
            String _alias = _colAliases.get(_idx);
            String _col = _colExpressions.get(_idx);
            if (useAliases) {
                // Projections and join tables expose the aliased column names
                _result.addColumn(_alias);
            } else {
                // Otherwise we use the raw expression
                _result.addColumn(_col);
            }
        }

        return _result;
    }


    /**
     * Apply the existing-table mode to the result table
     * @return  true if an existing table should be used as is
     */
    private boolean checkIsHandled(String tableName, ExistingTable existMode) throws Exception {
        // USE_IF returns true only when the table exists; otherwise creation goes ahead. CLEAR and
        // FAIL_IF always return false when they do not throw, as does a null mode.
        if (existMode == ExistingTable.USE_IF) {
            if (_dbc.hasTable(tableName, null).getTableExists()) {
                LOG.info("Found existing table: {}", tableName);
                return true;
            }
        } else if (existMode == ExistingTable.CLEAR) {
            Map<String, String> _opts = new HashMap<>();
            // Clearing a missing table is not an error, so CLEAR also works for a first run.
            _opts.put("no_error_if_not_exists", "true");
            _dbc.clearTable(tableName, null, _opts);
            LOG.info("Clearing table: {}", tableName);
        } else if (existMode == ExistingTable.FAIL_IF) {
            if (_dbc.hasTable(tableName, null).getTableExists()) {
                throw new Exception("Table should not exist: " + tableName);
            }
        }

        return false;
    }
}
