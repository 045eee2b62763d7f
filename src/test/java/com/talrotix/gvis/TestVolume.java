package com.talrotix.gvis;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gpudb.GPUdb;
import com.gpudb.GPUdbBase;
import com.gpudb.RecordObject;
import com.talrotix.gvis.demo.BasinLoaderRecord;
import com.talrotix.gvis.demo.ConfigCommon;
import com.talrotix.gvis.rect.GridRect;
import com.talrotix.gvis.rect.TileHash;
import com.talrotix.gvis.resource.AttributeMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A small full volume for the tests, in the demo database: every layer from 1 to LAYER_TOP at
 * 30 x 30 grid points in the corner of TILE, under the basin id BASIN_ID.
 */
public class TestVolume {
	
	public static final String BASIN_ID = "tv";
	public static final String ATTRIB = "porosity";
	public static final TileHash TILE = new TileHash(0, 35, 20);
	public static final GridRect BLOCK = new GridRect(896000, 512000, 2900, 2900);
	public static final int LAYER_TOP = 48;
	
	private static boolean _loaded = false;
	
	/**
	 * A config over the test volume, with every cache off.
	 */
	public static GvisConfig config() throws Exception {
		GvisConfig _config = new GvisConfig(ConfigCommon.getDbc(ConfigCommon.readYmlConfig().talrotixConnection));
		_config.setAllCacheEnabled(false);
		_config._volTable = "vol";
		_config._layerTop = LAYER_TOP;
		_config._layerBottom = 1;
		if (!_loaded) {
			load(_config._dbc, BASIN_ID + "_vol_lod0");
			_loaded = true;
		}
		return _config;
	}
	
	/**
	 * Writes the rows to a new table of their type, in place of any table of that name.
	 */
	public static void writeTable(GPUdb _dbc, String _table, List<? extends RecordObject> _rows) throws Exception {
		_dbc.clearTable(_table, null, GPUdbBase.options("no_error_if_not_exists", "true"));
		_dbc.createTable(_table, RecordObject.createType(_rows.get(0).getClass(), _dbc), null);
		_dbc.insertRecords(_table, _rows, null);
	}
	
	private static void load(GPUdb _dbc, String _table) throws Exception {
		List<BasinLoaderRecord> _rows = new ArrayList<>();
		for (int _x = BLOCK.getX(); _x <= BLOCK.getXEnd(); _x += 100) {
			for (int _y = BLOCK.getY(); _y <= BLOCK.getYEnd(); _y += 100) {
				for (int _layer = 1; _layer <= LAYER_TOP; _layer++) {
					BasinLoaderRecord _rec = new BasinLoaderRecord();
					_rec.lod = 0;
					_rec.hash_x = TILE._xHash;
					_rec.hash_y = TILE._yHash;
					_rec.x = (float) _x;
					_rec.y = (float) _y;
					_rec.z = (float) _layer;
					_rec.scan_x = _x;
					_rec.scan_y = _y;
					_rec.layer = _layer;
					_rec.porosity = (float) Math.sin((_x + _y) / 700.0 + _layer / 9.0);
					_rec.pointIndex = _rows.size();
					_rows.add(_rec);
				}
			}
		}
		writeTable(_dbc, _table, _rows);
		AttributeMetadata.AttribInfo _stats = AttributeMetadata.generateStats(_dbc, _table, ATTRIB);
		AttributeMetadata.setMetadata(_dbc, _table, Map.of(ATTRIB, _stats));
	}
	
	public static JsonNode parse(byte[] _gltf) throws Exception {
		return new ObjectMapper().readTree(_gltf);
	}
	
	/**
	 * The number of nodes whose name starts with the prefix.
	 */
	public static long countNodes(JsonNode _gltf, String _prefix) {
		long _count = 0;
		for (JsonNode _node : _gltf.path("nodes")) {
			if (_node.get("name").asText().startsWith(_prefix)) {
				_count++;
			}
		}
		return _count;
	}
}
