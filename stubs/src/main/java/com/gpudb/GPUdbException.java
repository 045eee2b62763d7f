// Stand-in for the Talrotix client, backed by an embedded H2 database (see README.md).
package com.gpudb;

public class GPUdbException extends Exception {

    public GPUdbException(String _message) {
        super(_message);
    }

    public GPUdbException(String _message, Throwable _cause) {
        super(_message, _cause);
    }
}
