/*
 * Integration tests of GvisService and GvisServiceCache against the database named in the YAML
 * config that ConfigCommon reads. TestVolume.config loads a 30 x 30 x 48 porosity volume under
 * basin id "tv" on its first call in the JVM, and returns a config with every cache off. Tiles
 * come back as glTF JSON, which the tests parse and check by node-name prefix and extras. Some
 * tests replace their own tables (tw_well_*, test_tile_cache) in that database, so a writable
 * database must be reachable.
 */
package com.talrotix.gvis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.gpudb.GPUdb;
import com.gpudb.GPUdbBase;
import com.gpudb.RecordObject;
import com.talrotix.gvis.GvisService.TileInfo;
import com.talrotix.gvis.GvisService.TileType;
import com.talrotix.gvis.rect.GridRect;
import com.talrotix.gvis.rect.TileHash;
import com.talrotix.gvis.rect.WGS84Rect;
import com.talrotix.gvis.resource.AttributeMetadata;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgeo.proj4j.ProjCoordinate;

public class GvisServiceTest {
	
	/**
	 * Set once for all tests. Tests that need other settings build their own config, so this one
	 * keeps every cache off.
	 */
	private static GvisConfig _config;
	private static GvisService _service;
	
	@BeforeAll
	public static void setUp() throws Exception {
		_config = TestVolume.config();
		_service = new GvisService(_config);
	}
	
	/**
	 * The expected values show TileHash.toString as level-x-y.
	 */
	private static List<String> toStrings(List<TileHash> _hashes) {
		List<String> _result = new ArrayList<>();
		_hashes.forEach(_hash -> _result.add(_hash.toString()));
		return _result;
	}
	
	@Test
	public void getTileHashesCoversTheRectAtTheOverrideLodAndWhenFlipped() throws Exception {
		// With x, y, width and height, as TestVolume's BLOCK uses them, the rect spans x 897500 to
		// 946700 and y 514100 to 538600. The level-0 hashes step by 25600, so it touches columns
		// 896000 and 921600 and rows 512000 and 537600: four tiles, listed column by column.
		GridRect _rect = new GridRect(897500, 514100, 49200, 24500);
		List<String> _tiles = List.of("0-896000-512000", "0-896000-537600", "0-921600-512000", "0-921600-537600");
		assertEquals(_tiles, toStrings(_service.getTileHashes(_rect, null)));
		// At level 1 the hashes step by 51200. x falls in columns 870400 and 921600, but y fits in
		// the single row at 512000, so two tiles come back.
		assertEquals(List.of("1-870400-512000", "1-921600-512000"), toStrings(_service.getTileHashes(_rect, 1)));
		// Flipping both axes must leave the covered tiles and their order unchanged.
		assertEquals(_tiles, toStrings(_service.getTileHashes(_rect.flipX().flipY(), null)));
	}
	
	@Test
	public void getTileBuildsEachTypeOverTheVolume() throws Exception {
		// TILE is TileHash(0, 35, 20), which the hash assertion below shows as 0-896000-512000,
		// that is 35 × 25600 and 20 × 25600.
		JsonNode _hollow = TestVolume.parse(_service.getTile(new TileInfo(TestVolume.TILE, TileType.HOLLOW, TestVolume.BASIN_ID, TestVolume.ATTRIB)));
		// Only the two walls at the tile origin cross the volume
		assertEquals(2, TestVolume.countNodes(_hollow, "terrain:"));
		assertEquals(2, TestVolume.countNodes(_hollow, "vertical:"));
		assertEquals("0-896000-512000", _hollow.get("extras").get("hash").asText());
		assertEquals("HOLLOW", _hollow.get("extras").get("type").asText());
		
		// The same tile, given as its hash text.
		JsonNode _layersXY = TestVolume.parse(_service.getTile(new TileInfo("0-896000-512000", TileType.LAYER_XY, TestVolume.BASIN_ID, TestVolume.ATTRIB)));
		assertEquals(10, TestVolume.countNodes(_layersXY, "terrain:"));
		JsonNode _layersXZ = TestVolume.parse(_service.getTile(new TileInfo(TestVolume.TILE, TileType.LAYER_XZ, TestVolume.BASIN_ID, TestVolume.ATTRIB)));
		assertEquals(2, TestVolume.countNodes(_layersXZ, "vertical:XZ"));
		JsonNode _layersYZ = TestVolume.parse(_service.getTile(new TileInfo(TestVolume.TILE, TileType.LAYER_YZ, TestVolume.BASIN_ID, TestVolume.ATTRIB)));
		assertEquals(2, TestVolume.countNodes(_layersYZ, "vertical:YZ"));
		
		TileInfo _skipped = new TileInfo(TestVolume.TILE, TileType.HOLLOW, TestVolume.BASIN_ID, TestVolume.ATTRIB);
		// Skipping the fetch gives an empty byte array instead of a model.
		_skipped.setSkipFetch(true);
		assertEquals(0, _service.getTile(_skipped).length);
	}
	
	/**
	 * RecordObject.createType, called in TestVolume.writeTable, builds the table's columns from
	 * these fields in annotation order.
	 */
	public static class WellInfo extends RecordObject {
		@Column(order = 0) public Long api;
		@Column(order = 1) public Double lat;
		@Column(order = 2) public Double lon;
	}
	
	public static class WellDepth extends RecordObject {
		@Column(order = 0) public Long api;
		@Column(order = 1) public Integer index;
		@Column(order = 2) public Float depth;
		/**
		 * Nullable so that the row with a null porosity can be inserted.
		 */
		@Column(order = 3, properties = { "nullable" }) public Float porosity;
	}
	
	public static class WellFormation extends RecordObject {
		@Column(order = 0) public Long api;
		@Column(order = 1) public Integer elevation;
	}
	
	@Test
	public void getTileWellsGivesANodeForEachWell() throws Exception {
		List<WellInfo> _wells = new ArrayList<>();
		List<WellDepth> _depths = new ArrayList<>();
		// Two wells at grid x 905000 and 910000, y 520000, inside TILE's span of 896000–921600 by
		// 512000–537600. Their positions are stored as WGS84 longitude and latitude.
		for (long _api = 1; _api <= 2; _api++) {
			ProjCoordinate _wgs = WGS84Rect.TO_WGS84.transform(new ProjCoordinate(900000 + 5000 * _api, 520000), new ProjCoordinate());
			WellInfo _well = new WellInfo();
			_well.api = _api;
			_well.lon = _wgs.x;
			_well.lat = _wgs.y;
			_wells.add(_well);
			// Six samples per well, at index 0 to 125 in steps of 25, with depth 10 × index, so 0
			// to 1250. Porosity is null at index 50, depth 500.
			for (int _index = 0; _index <= 125; _index += 25) {
				WellDepth _depth = new WellDepth();
				_depth.api = _api;
				_depth.index = _index;
				_depth.depth = 10f * _index;
				_depth.porosity = (_index == 50) ? null : 0.1f * _index;
				_depths.add(_depth);
			}
		}
		WellFormation _formation = new WellFormation();
		_formation.api = 1L;
		// Only well 1 gets a formation row, yet the assertions below expect the same depths for
		// both wells.
		_formation.elevation = 300;
		
		GPUdb _dbc = _config._dbc;
		TestVolume.writeTable(_dbc, "tw_well_info", _wells);
		TestVolume.writeTable(_dbc, "tw_well_depth", _depths);
		TestVolume.writeTable(_dbc, "tw_well_formation", List.of(_formation));
		// The depth table's porosity stats are saved as its metadata, as TestVolume does for the
		// volume table.
		AttributeMetadata.AttribInfo _stats = AttributeMetadata.generateStats(_dbc, "tw_well_depth", "porosity");
		AttributeMetadata.setMetadata(_dbc, "tw_well_depth", Map.of("porosity", _stats));
		
		// The basin id "tw" is the prefix of the three tables written above.
		JsonNode _gltf = TestVolume.parse(_service.getTile(new TileInfo(TestVolume.TILE, TileType.WELLS, "tw", "porosity")));
		assertEquals(2, TestVolume.countNodes(_gltf, "well:"));
		// Every node in the model is read, so the tile must hold only nodes that carry these
		// extras.
		for (JsonNode _node : _gltf.get("nodes")) {
			// Every 50th index is kept: depths 0, 500 and 1000, downwards from the shallowest
			assertEquals(0.0, _node.get("extras").get("minDepth").asDouble(), 1e-9);
			assertEquals(-1000.0, _node.get("extras").get("maxDepth").asDouble(), 1e-9);
		}
	}
	
	@Test
	public void getPlaneDrawsADiagonalSection() throws Exception {
		// Runs from BLOCK's lower-left corner to its upper-right corner, across the 30 x 30 grid.
		GridRect _diagonal = GridRect.fromBounds(896000, 512000, 898900, 514900);
		BufferedImage _image = ImageIO.read(new ByteArrayInputStream(
				_service.getPlane(_diagonal, TestVolume.BASIN_ID, TestVolume.ATTRIB, null)._imageBytes));
		// One column per grid point along the diagonal at a spacing of 100 (2900 / 100 + 1 = 30),
		// and one row per layer from 1 to 48.
		assertEquals(30, _image.getWidth());
		assertEquals(TestVolume.LAYER_TOP, _image.getHeight());
		
		GvisConfig _lodConfig = TestVolume.config();
		// With this flag on, getPlane with a view name creates a table named after the view,
		// "_lod0_" and the attribute, as the assertion below checks.
		_lodConfig._diagCacheLod = true;
		GvisService.DiagResult _viaView = new GvisService(_lodConfig).getPlane(_diagonal, TestVolume.BASIN_ID, TestVolume.ATTRIB, "tv_vol_lod0");
		assertNotNull(ImageIO.read(new ByteArrayInputStream(_viaView._imageBytes)));
		assertTrue(_lodConfig._dbc.hasTable("tv_vol_lod0_lod0_porosity", null).getTableExists());
		
		// This square starts past BLOCK's end at 898900, so it holds no volume point.
		Exception _ex = assertThrows(Exception.class, () -> _service.getPlane(
				GridRect.fromBounds(905000, 520000, 907000, 522000), TestVolume.BASIN_ID, TestVolume.ATTRIB, null));
		assertTrue(_ex.getMessage().startsWith("No points found"));
	}
	
	@Test
	public void serviceCacheCreatesItsTableAndReturnsTheStoredTile() throws Exception {
		GvisConfig _cacheConfig = TestVolume.config();
		_cacheConfig._serviceCacheEnabled = true;
		_cacheConfig._tileCacheTable = "test_tile_cache";
		// Removed so the cache starts with no rows.
		_cacheConfig._dbc.clearTable("test_tile_cache", null, GPUdbBase.options("no_error_if_not_exists", "true"));
		GvisServiceCache _cache = new GvisServiceCache(_cacheConfig);
		
		TileInfo _tile = new TileInfo(TestVolume.TILE, TileType.HOLLOW, TestVolume.BASIN_ID, TestVolume.ATTRIB);
		byte[] _first = _cache.getTile(_tile);
		// The first call builds the tile and stores exactly one row.
		assertEquals(1, _cacheConfig._dbc.showTable("test_tile_cache", null).getTotalSize());
		// The created time inside the model shows that the tile was not made again
		assertArrayEquals(_first, _cache.getTile(_tile));
		
		// With a null basin id the test volume is found through the volume table's name alone
		_cacheConfig._volTable = TestVolume.BASIN_ID + "_vol";
		TileInfo _defaultBasinTile = new TileInfo(TestVolume.TILE, TileType.HOLLOW, null, TestVolume.ATTRIB);
		byte[] _stored = _cache.getTile(_defaultBasinTile);
		// The count stays at one, so the request with a null basin id adds no row.
		assertEquals(1, _cacheConfig._dbc.showTable("test_tile_cache", null).getTotalSize());
		assertArrayEquals(_stored, _cache.getTile(_defaultBasinTile));
	}
}
