// Stand-in for the Talrotix client, backed by an embedded H2 database (see README.md).
package com.gpudb;

import com.gpudb.protocol.AggregateStatisticsRequest;
import com.gpudb.protocol.AggregateStatisticsResponse;
import com.gpudb.protocol.AlterTableMetadataRequest;
import com.gpudb.protocol.CreateJoinTableRequest;
import com.gpudb.protocol.CreateProjectionRequest;
import com.gpudb.protocol.FilterRequest;
import com.gpudb.protocol.GetRecordsByColumnRequest;
import com.gpudb.protocol.GetRecordsByColumnResponse;
import com.gpudb.protocol.GetRecordsRequest;
import com.gpudb.protocol.GetRecordsResponse;
import com.gpudb.protocol.HasTableResponse;
import com.gpudb.protocol.InsertRecordsRequest;
import com.gpudb.protocol.InsertRecordsResponse;
import com.gpudb.protocol.ShowTableMetadataResponse;
import com.gpudb.protocol.ShowTableResponse;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connection to the database. Tables are H2 tables under the exact names given; projections,
 * filters and join tables are written as tables too, so they can be read later by name.
 * Expressions are H2 SQL, except CAST(expr, type), which becomes CAST(expr AS type). Pages are
 * read in the given order, then in insertion order, so paging returns each row once.
 */
public class GPUdb extends GPUdbBase {

    private static final Logger LOG = LoggerFactory.getLogger(GPUdb.class);

    /**
     * Table metadata is kept in the database, so a later process reads what an earlier one wrote.
     */
    private static final String METADATA_TABLE = "\"__table_metadata\"";
    private static final String CAST_PATTERN = "(?i)CAST\\(([^(),]+),\\s*([A-Za-z0-9_ ]+)\\)";

    /**
     * Column definitions by type id, shared by every connection in this process.
     */
    private static final Map<String, String> TYPES = new ConcurrentHashMap<>();

    private final Connection _conn;

    /**
     * In this stub the url goes to DriverManager as a JDBC URL. The real client instead takes the
     * address of a database server and talks to it over HTTP.
     */
    public GPUdb(String _url, Options _options) throws GPUdbException {
        try {
            _conn = DriverManager.getConnection(_url, _options._username, _options._password);
            update("CREATE TABLE IF NOT EXISTS " + METADATA_TABLE
                    + " (table_name VARCHAR, meta_key VARCHAR, meta_value VARCHAR, PRIMARY KEY (table_name, meta_key))");
        } catch (SQLException _ex) {
            throw new GPUdbException(_ex.getMessage(), _ex);
        }
    }

    // ===========================================
    // Tables
    // ===========================================

    String registerType(String _columnDefs) {
        String _typeId = Integer.toHexString(_columnDefs.hashCode());
        TYPES.put(_typeId, _columnDefs);
        return _typeId;
    }

    /**
     * The options are ignored here, so no_error_if_exists has no effect and an existing table
     * fails; the real client honours that option.
     */
    public synchronized void createTable(String _tableName, String _typeId, Map<String, String> _options)
            throws GPUdbException {
        String _columnDefs = TYPES.get(_typeId);
        if (_columnDefs == null) {
            throw new GPUdbException("Unknown type id: " + _typeId);
        }
        update("CREATE TABLE " + quote(_tableName) + " (" + _columnDefs + ")");
    }

    public synchronized HasTableResponse hasTable(String _tableName, Map<String, String> _options)
            throws GPUdbException {
        List<Object[]> _rows = query("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES"
                + " WHERE TABLE_SCHEMA = SCHEMA() AND TABLE_NAME = ?", _tableName);
        return new HasTableResponse(((Number) _rows.get(0)[0]).longValue() > 0);
    }

    /**
     * Only the total size is filled in here. The real response also carries the table's types,
     * properties and sizes.
     */
    public synchronized ShowTableResponse showTable(String _tableName, Map<String, String> _options)
            throws GPUdbException {
        return new ShowTableResponse(count(quote(_tableName)));
    }

    /**
     * Drops the table and its metadata. A missing table is an error unless the option
     * no_error_if_not_exists is "true".
     */
    public synchronized void clearTable(String _tableName, String _authorization, Map<String, String> _options)
            throws GPUdbException {
        if (!hasTable(_tableName, null).getTableExists()) {
            if ("true".equals(getOption(_options, "no_error_if_not_exists"))) {
                return;
            }
            throw new GPUdbException("Table does not exist: " + _tableName);
        }
        update("DROP TABLE " + quote(_tableName));
        update("DELETE FROM " + METADATA_TABLE + " WHERE table_name = ?", _tableName);
    }

    /**
     * Only the expression option is read here. The real client also takes options such as order_by
     * and limit.
     */
    public synchronized void createProjection(CreateProjectionRequest _request) throws GPUdbException {
        createTableAs(_request.getProjectionName(), toSql(_request.getColumnNames()),
                quote(_request.getTableName()) + where(getOption(_request.getOptions(), "expression")));
    }

    /**
     * This returns nothing in the stub, unlike the real client, which returns a response with the
     * count of matching rows.
     */
    public synchronized void filter(FilterRequest _request) throws GPUdbException {
        createTableAs(_request.getViewName(), "*",
                quote(_request.getTableName()) + where(_request.getExpression()));
    }

    /**
     * Source tables are given as "name as alias"; every expression must hold.
     */
    public synchronized void createJoinTable(CreateJoinTableRequest _request) throws GPUdbException {
        List<String> _sources = new ArrayList<>();
        for (String _source : _request.getTableNames()) {
            String[] _parts = _source.trim().split("(?i)\\s+as\\s+");
            _sources.add(quote(_parts[0]) + (_parts.length > 1 ? " AS " + _parts[1] : ""));
        }
        String _expression = null;
        if (_request.getExpressions() != null && !_request.getExpressions().isEmpty()) {
            _expression = String.join(" AND ", _request.getExpressions());
        }
        createTableAs(_request.getJoinTableName(), toSql(_request.getColumnNames()),
                String.join(", ", _sources) + where(_expression));
    }

    private void createTableAs(String _tableName, String _columns, String _from) throws GPUdbException {
        update("CREATE TABLE " + quote(_tableName) + " AS SELECT " + _columns + " FROM " + _from);
    }

    // ===========================================
    // Records
    // ===========================================

    /**
     * Writes RecordObjects. With update_on_existing_pk "true", a row with the same primary key is
     * replaced and counted as updated.
     */
    public synchronized <T> InsertRecordsResponse insertRecords(String _tableName, List<T> _records,
            Map<String, String> _options) throws GPUdbException {
        if (_records.isEmpty()) {
            return new InsertRecordsResponse(0, 0);
        }
        List<Field> _fields = RecordObject.getColumns(_records.get(0).getClass());
        List<String> _names = new ArrayList<>();
        List<Field> _keyFields = new ArrayList<>();
        for (Field _field : _fields) {
            _names.add(_field.getName());
            if (RecordObject.isPrimaryKey(_field)) {
                _keyFields.add(_field);
            }
        }
        boolean _replace = InsertRecordsRequest.Options.TRUE.equals(
                getOption(_options, InsertRecordsRequest.Options.UPDATE_ON_EXISTING_PK)) && !_keyFields.isEmpty();
        List<String> _keyTerms = new ArrayList<>();
        for (Field _field : _keyFields) {
            _keyTerms.add(_field.getName() + " = ?");
        }
        String _insertSql = "INSERT INTO " + quote(_tableName) + " (" + String.join(", ", _names) + ") VALUES ("
                + String.join(", ", Collections.nCopies(_names.size(), "?")) + ")";
        String _deleteSql = "DELETE FROM " + quote(_tableName) + " WHERE " + String.join(" AND ", _keyTerms);

        int _updated = 0;
        try {
            _conn.setAutoCommit(false);
            try (PreparedStatement _insert = _conn.prepareStatement(_insertSql);
                    PreparedStatement _delete = _replace ? _conn.prepareStatement(_deleteSql) : null) {
                for (T _record : _records) {
                    if (_replace) {
                        setParams(_delete, fieldValues(_keyFields, _record));
                        _updated += _delete.executeUpdate() > 0 ? 1 : 0;
                    }
                    setParams(_insert, fieldValues(_fields, _record));
                    _insert.addBatch();
                }
                _insert.executeBatch();
                _conn.commit();
            } catch (SQLException | IllegalAccessException _ex) {
                _conn.rollback();
                throw new GPUdbException(_ex.getMessage(), _ex);
            } finally {
                _conn.setAutoCommit(true);
            }
        } catch (SQLException _ex) {
            throw new GPUdbException(_ex.getMessage(), _ex);
        }
        return new InsertRecordsResponse(_records.size() - _updated, _updated);
    }

    /**
     * Reads one page of column expressions, with the options "expression" and "order_by".
     */
    public synchronized GetRecordsByColumnResponse getRecordsByColumn(GetRecordsByColumnRequest _request)
            throws GPUdbException {
        Map<String, String> _options = _request.getOptions();
        Page _page = readPage(_request.getTableName(), toSql(_request.getColumnNames()),
                getOption(_options, "expression"), getOption(_options, "order_by"),
                _request.getLimit(), _request.getOffset());

        List<Record> _data = new ArrayList<>();
        for (Object[] _row : _page._rows()) {
            _data.add(_index -> _row[_index]);
        }
        return new GetRecordsByColumnResponse(_request.getTableName(), _data, _page._total(), _page._hasMore());
    }

    /**
     * Reads one page of whole rows into the Column fields of the class, with the options
     * "expression" and "sort_by".
     */
    public synchronized <T> GetRecordsResponse<T> getRecords(Class<T> _class, GetRecordsRequest _request)
            throws GPUdbException {
        Map<String, String> _options = _request.getOptions();
        List<Field> _fields = RecordObject.getColumns(_class);
        List<String> _names = new ArrayList<>();
        for (Field _field : _fields) {
            _names.add(_field.getName());
        }
        Page _page = readPage(_request.getTableName(), String.join(", ", _names),
                getOption(_options, "expression"), getOption(_options, "sort_by"),
                _request.getLimit(), _request.getOffset());

        List<T> _data = new ArrayList<>();
        try {
            for (Object[] _row : _page._rows()) {
                T _record = _class.getDeclaredConstructor().newInstance();
                for (int _idx = 0; _idx < _fields.size(); _idx++) {
                    _fields.get(_idx).set(_record, toFieldValue(_fields.get(_idx).getType(), _row[_idx]));
                }
                _data.add(_record);
            }
        } catch (ReflectiveOperationException _ex) {
            throw new GPUdbException(_ex.getMessage(), _ex);
        }
        return new GetRecordsResponse<>(_data, _page._total(), _page._hasMore());
    }

    /**
     * One page of rows, the count of all rows that match, and whether more follow the page.
     */
    private record Page(List<Object[]> _rows, long _total, boolean _hasMore) {}

    private Page readPage(String _tableName, String _columns, String _expression, String _order,
            long _limit, long _offset) throws GPUdbException {
        String _from = quote(_tableName) + where(_expression);
        long _total = count(_from);
        List<Object[]> _rows = query("SELECT " + _columns + " FROM " + _from + orderBy(_order) + " LIMIT ? OFFSET ?",
                _limit, _offset);
        return new Page(_rows, _total, _offset + _rows.size() < _total);
    }

    // ===========================================
    // Metadata and statistics
    // ===========================================

    public synchronized void alterTableMetadata(AlterTableMetadataRequest _request) throws GPUdbException {
        Map<String, String> _metadata = (_request.getMetadataMap() == null) ? Map.of() : _request.getMetadataMap();
        for (String _tableName : _request.getTableNames()) {
            for (Map.Entry<String, String> _entry : _metadata.entrySet()) {
                update("MERGE INTO " + METADATA_TABLE + " KEY (table_name, meta_key) VALUES (?, ?, ?)",
                        _tableName, _entry.getKey(), _entry.getValue());
            }
        }
    }

    public synchronized ShowTableMetadataResponse showTableMetadata(List<String> _tableNames,
            Map<String, String> _options) throws GPUdbException {
        List<Map<String, String>> _maps = new ArrayList<>();
        for (String _tableName : _tableNames) {
            Map<String, String> _metadata = new HashMap<>();
            for (Object[] _row : query("SELECT meta_key, meta_value FROM " + METADATA_TABLE
                    + " WHERE table_name = ?", _tableName)) {
                _metadata.put((String) _row[0], (String) _row[1]);
            }
            _maps.add(_metadata);
        }
        return new ShowTableMetadataResponse(_maps);
    }

    /**
     * Computes the requested statistics of a column; moments are population moments and
     * estimated_cardinality is the distinct count.
     */
    public synchronized AggregateStatisticsResponse aggregateStatistics(AggregateStatisticsRequest _request)
            throws GPUdbException {
        String _column = toSql(_request.getColumnName());
        String _from = quote(_request.getTableName());
        Object[] _basic = query(String.format("SELECT COUNT(%1$s), AVG(CAST(%1$s AS DOUBLE PRECISION)),"
                + " VAR_POP(%1$s), SUM(%1$s), MIN(%1$s), MAX(%1$s), COUNT(DISTINCT %1$s) FROM %2$s",
                _column, _from)).get(0);
        double _mean = toDouble(_basic[1]);
        double _variance = toDouble(_basic[2]);
        Object[] _moments = query(String.format("SELECT AVG(POWER(%1$s - ?, 3)), AVG(POWER(%1$s - ?, 4)) FROM %2$s",
                _column, _from), _mean, _mean).get(0);

        Map<String, Double> _all = new HashMap<>();
        _all.put("count", toDouble(_basic[0]));
        _all.put("mean", _mean);
        _all.put("stdv", Math.sqrt(_variance));
        _all.put("variance", _variance);
        _all.put("skew", toDouble(_moments[0]) / Math.pow(_variance, 1.5));
        _all.put("kurtosis", toDouble(_moments[1]) / (_variance * _variance));
        _all.put("sum", toDouble(_basic[3]));
        _all.put("min", toDouble(_basic[4]));
        _all.put("max", toDouble(_basic[5]));
        _all.put("estimated_cardinality", toDouble(_basic[6]));

        Map<String, Double> _stats = new LinkedHashMap<>();
        // Only the ten statistics computed above are accepted here. The real client offers more,
        // such as percentile.
        for (String _stat : _request.getStats().split(",")) {
            if (!_all.containsKey(_stat.trim())) {
                throw new GPUdbException("Unknown statistic: " + _stat);
            }
            _stats.put(_stat.trim(), _all.get(_stat.trim()));
        }
        return new AggregateStatisticsResponse(_stats);
    }

    // ===========================================
    // SQL helpers
    // ===========================================

    private static String quote(String _tableName) {
        return "\"" + _tableName.replace("\"", "\"\"") + "\"";
    }

    private static String getOption(Map<String, String> _options, String _key) {
        return _options == null ? null : _options.get(_key);
    }

    private static String toSql(String _expression) {
        return _expression.replaceAll(CAST_PATTERN, "CAST($1 AS $2)");
    }

    private static String toSql(List<String> _expressions) {
        List<String> _result = new ArrayList<>();
        for (String _expression : _expressions) {
            _result.add(toSql(_expression));
        }
        return String.join(", ", _result);
    }

    private static String where(String _expression) {
        return (_expression == null || _expression.isBlank()) ? "" : " WHERE " + toSql(_expression);
    }

    private static String orderBy(String _order) {
        return " ORDER BY " + ((_order == null || _order.isBlank()) ? "" : toSql(_order) + ", ") + "_ROWID_";
    }

    private static double toDouble(Object _value) {
        return _value == null ? Double.NaN : ((Number) _value).doubleValue();
    }

    private static Object toFieldValue(Class<?> _type, Object _value) {
        if (_value == null) {
            return null;
        } else if (_type == Integer.class) {
            return ((Number) _value).intValue();
        } else if (_type == Long.class) {
            return ((Number) _value).longValue();
        } else if (_type == Float.class) {
            return ((Number) _value).floatValue();
        } else if (_type == Double.class) {
            return ((Number) _value).doubleValue();
        } else if (_type == ByteBuffer.class) {
            return ByteBuffer.wrap((byte[]) _value);
        }
        return _value;
    }

    private static Object[] fieldValues(List<Field> _fields, Object _record) throws IllegalAccessException {
        Object[] _values = new Object[_fields.size()];
        for (int _idx = 0; _idx < _values.length; _idx++) {
            Object _value = _fields.get(_idx).get(_record);
            if (_value instanceof ByteBuffer) {
                ByteBuffer _buffer = ((ByteBuffer) _value).duplicate();
                _value = new byte[_buffer.remaining()];
                _buffer.get((byte[]) _value);
            }
            _values[_idx] = _value;
        }
        return _values;
    }

    private static void setParams(PreparedStatement _stmt, Object... _params) throws SQLException {
        for (int _idx = 0; _idx < _params.length; _idx++) {
            _stmt.setObject(_idx + 1, _params[_idx]);
        }
    }

    private long count(String _from) throws GPUdbException {
        return ((Number) query("SELECT COUNT(*) FROM " + _from).get(0)[0]).longValue();
    }

    private int update(String _sql, Object... _params) throws GPUdbException {
        LOG.debug("SQL: {}", _sql);
        try (PreparedStatement _stmt = _conn.prepareStatement(_sql)) {
            setParams(_stmt, _params);
            return _stmt.executeUpdate();
        } catch (SQLException _ex) {
            throw new GPUdbException(_ex.getMessage(), _ex);
        }
    }

    /**
     * Returns every row as an array of column values; BLOB values become byte arrays.
     */
    private List<Object[]> query(String _sql, Object... _params) throws GPUdbException {
        LOG.debug("SQL: {}", _sql);
        List<Object[]> _rows = new ArrayList<>();
        try (PreparedStatement _stmt = _conn.prepareStatement(_sql)) {
            setParams(_stmt, _params);
            try (ResultSet _rs = _stmt.executeQuery()) {
                int _columnCount = _rs.getMetaData().getColumnCount();
                while (_rs.next()) {
                    Object[] _row = new Object[_columnCount];
                    for (int _idx = 0; _idx < _columnCount; _idx++) {
                        _row[_idx] = _rs.getObject(_idx + 1);
                        if (_row[_idx] instanceof Blob) {
                            Blob _blob = (Blob) _row[_idx];
                            _row[_idx] = _blob.getBytes(1, (int) _blob.length());
                        }
                    }
                    _rows.add(_row);
                }
            }
        } catch (SQLException _ex) {
            throw new GPUdbException(_ex.getMessage(), _ex);
        }
        return _rows;
    }
}
