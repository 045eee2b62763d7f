// Stand-in for the Talrotix client, backed by an embedded H2 database (see README.md).
package com.gpudb.protocol;

import java.util.List;
import java.util.Map;

public class AlterTableMetadataRequest {
    private List<String> _tableNames;
    private Map<String, String> _metadataMap;

    public List<String> getTableNames() { return _tableNames; }
    public void setTableNames(List<String> _tableNames) { this._tableNames = _tableNames; }
    public Map<String, String> getMetadataMap() { return _metadataMap; }
    public void setMetadataMap(Map<String, String> _metadataMap) { this._metadataMap = _metadataMap; }
}
