// Stand-in for the Talrotix client, backed by an embedded H2 database (see README.md).
package com.gpudb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A record whose columns are its fields marked with Column, in the Column order.
 */
public abstract class RecordObject implements Record {

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Column {
        int order();

        String[] properties() default {};
    }

    /**
     * Registers the column layout of the class and returns its type id for createTable.
     */
    public static String createType(Class<? extends RecordObject> _class, GPUdb _dbc) {
        // Unlike the library, which builds a record schema and creates the type on the server,
        // this stub turns each Column field into an H2 column definition plus one PRIMARY KEY
        // clause and passes the text to registerType.
        List<String> _columns = new ArrayList<>();
        List<String> _primaryKey = new ArrayList<>();
        for (Field _field : getColumns(_class)) {
            List<String> _properties = Arrays.asList(_field.getAnnotation(Column.class).properties());
            _columns.add(_field.getName() + " " + getSqlType(_field.getType(), _properties));
            if (isPrimaryKey(_field)) {
                _primaryKey.add(_field.getName());
            }
        }
        if (!_primaryKey.isEmpty()) {
            _columns.add("PRIMARY KEY (" + String.join(", ", _primaryKey) + ")");
        }
        return _dbc.registerType(String.join(", ", _columns));
    }

    private static String getSqlType(Class<?> _type, List<String> _properties) {
        for (String _property : _properties) {
            // For example, a "char16" property gives VARCHAR(16), and any other unmatched field
            // type falls back to plain VARCHAR.
            if (_property.matches("char[0-9]+")) {
                return "VARCHAR(" + _property.substring(4) + ")";
            }
        }
        if (_properties.contains(ColumnProperty.INT8)) {
            return "TINYINT";
        } else if (_properties.contains(ColumnProperty.INT16)) {
            return "SMALLINT";
        } else if (_type == Integer.class) {
            return "INTEGER";
        } else if (_type == Long.class) {
            return "BIGINT";
        } else if (_type == Float.class) {
            return "REAL";
        } else if (_type == Double.class) {
            return "DOUBLE PRECISION";
        } else if (_type == ByteBuffer.class) {
            return "BLOB";
        }
        return "VARCHAR";
    }

    static boolean isPrimaryKey(Field _field) {
        return Arrays.asList(_field.getAnnotation(Column.class).properties()).contains(ColumnProperty.PRIMARY_KEY);
    }

    static List<Field> getColumns(Class<?> _class) {
        List<Field> _fields = new ArrayList<>();
        for (Field _field : _class.getFields()) {
            if (_field.isAnnotationPresent(Column.class)) {
                _fields.add(_field);
            }
        }
        _fields.sort(Comparator.comparingInt(_field -> _field.getAnnotation(Column.class).order()));
        return _fields;
    }

    @Override
    public Object get(int _index) {
        try {
            return getColumns(getClass()).get(_index).get(this);
        } catch (IllegalAccessException _ex) {
            throw new IllegalStateException(_ex.getMessage(), _ex);
        }
    }
}
