// Stand-in for the Talrotix client, backed by an embedded H2 database (see README.md).
package com.gpudb.protocol;

public class InsertRecordsRequest {

    public static final class Options {
        /** With "true", a row whose primary key exists replaces the old one. */
        public static final String UPDATE_ON_EXISTING_PK = "update_on_existing_pk";
        public static final String TRUE = "true";

        private Options() {}
    }

    private InsertRecordsRequest() {}
}
