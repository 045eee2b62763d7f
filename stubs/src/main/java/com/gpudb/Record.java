// Stand-in for the Talrotix client, backed by an embedded H2 database (see README.md).
package com.gpudb;

import java.nio.ByteBuffer;

/**
 * One row, read by column index. Each getter returns null for a NULL value.
 */
public interface Record {

    Object get(int _index);

    default Integer getInt(int _index) {
        Object _value = get(_index);
        return _value == null ? null : ((Number) _value).intValue();
    }

    default Long getLong(int _index) {
        Object _value = get(_index);
        return _value == null ? null : ((Number) _value).longValue();
    }

    default Float getFloat(int _index) {
        Object _value = get(_index);
        return _value == null ? null : ((Number) _value).floatValue();
    }

    default Double getDouble(int _index) {
        Object _value = get(_index);
        return _value == null ? null : ((Number) _value).doubleValue();
    }

    default ByteBuffer getBytes(int _index) {
        Object _value = get(_index);
        if (_value instanceof ByteBuffer) {
            return ((ByteBuffer) _value).duplicate();
        }
        return _value == null ? null : ByteBuffer.wrap((byte[]) _value);
    }
}
