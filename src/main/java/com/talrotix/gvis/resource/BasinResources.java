/*
 * Loads one row of the basins table by basin_id and uses its optional layer bounds to override a
 * GvisConfig. The constructor runs the query at once, so an object exists only if exactly one
 * matching row was found. mergeConfig can then be called on a config; it copies only the bounds
 * that the row actually holds.
 */
package com.talrotix.gvis.resource;

import com.gpudb.GPUdb;
import com.gpudb.RecordObject;
import com.talrotix.gvis.GvisConfig;
import com.talrotix.qbuilder.QueryBuilder;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basin settings loaded from the basins table.
 */ 
public class BasinResources {
    
    // =================================
    // Inner Classes
    // =================================
    
    public static class BasinRecord extends RecordObject {
        /**
         * The column orders and properties describe the record layout that iteratorTyped maps each
         * row onto.
         */
        @Column(order = 0)
        public Long feature_id;
        @Column(order = 1, properties = { "char128" })
        public String basin;
        @Column(order = 2, properties = { "wkt" })
        public String wkt;
        /**
         * Nullable columns use boxed types so an absent value reads as null instead of zero.
         */
        @Column(order = 3, properties = { "char8", "nullable" })
        public String basin_id;
        @Column(order = 4, properties = { "nullable" })
        public Integer layer_top;
        @Column(order = 5, properties = { "nullable" })
        public Integer layer_bottom;
    }

    // =================================
    // Static Members
    // =================================
    
    private static final Logger LOG = LoggerFactory.getLogger(BasinResources.class);
    
    private static final String BASINS_TABLE = "basins";
    
    
    // =================================
    // Members
    // =================================
    
    private final BasinRecord _record;
    
    
    // =================================
    // Constructors
    // =================================
    
    public BasinResources(GPUdb _dbc, String _basinId) throws Exception {
        this._record = readBasin(_dbc,_basinId);
    }
    
    
    // =================================
    // Public Methods
    // =================================
    
    public void mergeConfig(GvisConfig _config) {
        // A null bound leaves the config value unchanged, so a basin can override one bound, both
        // or neither.
        if (this._record.layer_bottom != null ) {
            LOG.info("Basin[{}]: layer_bottom = {}", this._record.basin_id, this._record.layer_bottom);
            _config._layerBottom = this._record.layer_bottom;
        }
        if (this._record.layer_top != null ) {
            LOG.info("Basin[{}]: layer_top = {}", this._record.basin_id, this._record.layer_top);
            _config._layerTop = this._record.layer_top;
        }
    }
    
    
    // =================================
    // Private Methods
    // =================================
    
    private BasinRecord readBasin(GPUdb _dbc, String _basinId) throws Exception {
        QueryBuilder _qb = new QueryBuilder(_dbc);
        _qb.addSourceTable(BASINS_TABLE);
        // Double any single quotes so the id stays inside the string literal
        String _escapedId = (_basinId == null) ? null : _basinId.replace("'", "''");
        _qb.addPredicate(String.format("basin_id = '%s'", _escapedId));
        Iterator<BasinRecord> _iter = _qb.iteratorTyped(BasinRecord.class);
        // Both checks together require exactly one row: zero rows and a second row each throw.
        if (!_iter.hasNext())
            throw new Exception("No basin record found for key: " + _basinId);
        BasinRecord _record = _iter.next();
        if (_iter.hasNext())
            throw new Exception("More than one record found for basin_id: " + _basinId);
        LOG.info("Loaded Basin: {} ({})", _record.basin_id, _record.basin );
        return _record;
    }
}
