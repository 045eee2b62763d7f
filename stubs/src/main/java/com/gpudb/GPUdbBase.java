// Stand-in for the Talrotix client, backed by an embedded H2 database (see README.md).
package com.gpudb;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class GPUdbBase {

    /**
     * Connection options: the user name and password of the H2 database.
     */
    public static class Options {
        String _username;
        String _password;

        public void setUsername(String _username) {
            this._username = _username;
        }

        public void setPassword(String _password) {
            this._password = _password;
        }
    }

    /**
     * Builds an options map from key/value pairs: options("a", "1", "b", "2").
     */
    public static Map<String, String> options(String... _keyValues) {
        Map<String, String> _options = new LinkedHashMap<>();
        for (int _idx = 0; _idx + 1 < _keyValues.length; _idx += 2) {
            _options.put(_keyValues[_idx], _keyValues[_idx + 1]);
        }
        return _options;
    }
}
