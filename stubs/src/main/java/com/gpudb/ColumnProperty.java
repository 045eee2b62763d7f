// Stand-in for the Talrotix client, backed by an embedded H2 database (see README.md).
package com.gpudb;

/**
 * Column property names for RecordObject.Column. Only charN, int8, int16, timestamp and
 * primary_key change the H2 column; the others are accepted and ignored.
 */
public final class ColumnProperty {
    public static final String CHAR16 = "char16";
    public static final String CHAR32 = "char32";
    public static final String DICT = "dict";
    public static final String INT8 = "int8";
    public static final String INT16 = "int16";
    public static final String PRIMARY_KEY = "primary_key";
    public static final String SHARD_KEY = "shard_key";
    public static final String STORE_ONLY = "store_only";
    public static final String TIMESTAMP = "timestamp";

    private ColumnProperty() {}
}
