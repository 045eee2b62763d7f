/*
 * Hands out colour gradients for table columns, building per-table column statistics lazily and
 * keeping them for reuse. getColorGradient asks getAttributes for the table's AttributeMetadata,
 * which is read from the database on first use and then held in the cache map. It then asks that
 * metadata for a gradient normalized to the column. Both the cache and its map live for the life
 * of the process.
 */
package com.talrotix.gvis.resource;

import com.gpudb.GPUdb;

import java.util.HashMap;
import java.util.Map;

public class AttributeCache {
    
    
    // =================================
    // Static Members
    // =================================
    
    private static AttributeCache SINGLETON = null;
    /**
     * Lazily creates the one instance; the connection given on the first call is kept, and
     * arguments on later calls are not used.
     */
    public static AttributeCache getInstance(GPUdb _dbc)  throws Exception {
        if (SINGLETON == null)
            SINGLETON = new AttributeCache(_dbc);
        return SINGLETON;
    }
    
    
    // =================================
    // Members
    // =================================
    
    private final Map<String,AttributeMetadata> _tableCache = new HashMap<>();
    private final GPUdb _dbc;
    
    
    // =================================
    // Constructors
    // =================================
    
    private AttributeCache(GPUdb _dbc) throws Exception {
        this._dbc = _dbc;
    }
    
    
    // =================================
    // Public Methods
    // =================================
    
    public GradientFactory getColorGradient(String _tableName, String _attribName) throws Exception {
        AttributeMetadata _colAttribs = getAttributes(_tableName);
        return _colAttribs.getColorFactory(_attribName);
    }
    
    
    // =================================
    // Private Methods
    // =================================
    
    private AttributeMetadata getAttributes(String _tableName) throws Exception {
        // A miss builds AttributeMetadata, which loads from the database. If that throws, nothing
        // is stored, so the next call tries again.
        AttributeMetadata _colAttribs = _tableCache.get(_tableName);
        if (_colAttribs == null) {
            _colAttribs = new AttributeMetadata(_dbc, _tableName);
            _tableCache.put(_tableName, _colAttribs);
        }
        return _colAttribs;
    }

}
