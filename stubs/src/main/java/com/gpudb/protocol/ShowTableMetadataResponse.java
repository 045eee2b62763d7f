// Stand-in for the Talrotix client, backed by an embedded H2 database (see README.md).
package com.gpudb.protocol;

import java.util.List;
import java.util.Map;

public class ShowTableMetadataResponse {
    private final List<Map<String, String>> _metadataMaps;

    public ShowTableMetadataResponse(List<Map<String, String>> _metadataMaps) { this._metadataMaps = _metadataMaps; }
    /** One map per requested table, in the order requested. */
    public List<Map<String, String>> getMetadataMaps() { return _metadataMaps; }
}
