package com.talrotix.gvis;

import com.gpudb.GPUdb;

import java.io.File;

/**
 * Public settings read by GvisService and its subclasses. GvisServiceCache copies _dbc,
 * _serviceCacheEnabled and _tileCacheTable when it is built, so later changes to those fields do
 * not reach an existing instance.
 */
public class GvisConfig {
	public GPUdb _dbc;

	//////////////////////////////////////////////////////////////////////////////////////
	// Options for local file and disk cache usage. Disabling all cache should be 
	// considered only for testing and debug purposes.
	//////////////////////////////////////////////////////////////////////////////////////
	public File 	_cacheDir = new File("gltf_cache"); 	// directory for file cache
	public boolean 	_fileCacheEnabled = true; 			// cache gltf files locally	
	public boolean 	_projectionCacheEnabled = true; 	// cache projection results in local memory
	public boolean 	_serviceCacheEnabled = true; 		// use a remote cache DB table	
	public boolean  _diagCacheLod = true;   			// cache diag plane at higher LOD

	//////////////////////////////////////////////////////////////////////////////////////
	// Options for model layout and sizing
	//////////////////////////////////////////////////////////////////////////////////////
	public int      _layerBottom = 1;               	// bottom (lowest elevation) layer for model
	public int      _layerTop = 299;                   	// top (highest elevation) layer for model
	public float 	_modelHeight = 0;    // scale of the box (0 = dynamic)
	public float 	_modelScaleZ = 20;        			// Z axis scaling (all layers == 1.0)
	
	//////////////////////////////////////////////////////////////////////////////////////
	// Other Options
	//////////////////////////////////////////////////////////////////////////////////////
	public int      _orthoTTL = 5;           		 	// time to live for ortho cache
	public String   _volTable = "basin_volume"; 		// table name contains Gvis model info
	public String   _tileCacheTable = "Point3D_tile_cache";      	// table name for cached gltf files

	public boolean  _enableOrthoProjections = true;   	// enable ortho projection models for tiles
	public boolean  _showDiagLabel = false;           	// show the text area on diagonal cross sections
	public boolean  _showOrthoLabel = true;            	// show the text area on ortho projections

	/**
	 * _dbc stays null here and must be set before a GvisServiceCache is built from this config.
	 */
	public GvisConfig() {}
	
	public GvisConfig(GPUdb dbc) {
		_dbc = dbc;
	}
	
	/**
	 * Sets the four cache flags together; _cacheDir and _orthoTTL keep their values. Call this
	 * before constructing GvisServiceCache, which reads _serviceCacheEnabled only once.
	 */
	public void setAllCacheEnabled(boolean val) {
		_fileCacheEnabled = val;
		_projectionCacheEnabled = val;
		_serviceCacheEnabled = val;
		_diagCacheLod = val;
	}
}
