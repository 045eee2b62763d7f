/*
 * Runs the two demo programs against the database named in the YAML config and checks what they
 * leave behind. It checks the basin loader's row count and attribute statistics in the lod0 table,
 * then the glTF tile's nodes, embedded images and extras. OrderAnnotation runs the load first and
 * the tile generation second; the config test has no Order, so JUnit places it after both. The
 * last test gives ConfigCommon.readYmlConfig a missing file and a file without a URL and checks
 * the error text.
 */
package com.talrotix.gvis.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gpudb.GPUdb;
import com.talrotix.gvis.TestVolume;
import com.talrotix.gvis.rect.GridRect;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.validation.ValidationException;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class DemoProgramsTest {
	
	@Test
	@Order(1)
	public void basinLoaderLoadsTheLayersAndEdgeSlices() throws Exception {
		new BasinLoader(42).startLoad();
		
		ConfigSchemaYml _yml = ConfigCommon.readYmlConfig();
		GPUdb _dbc = ConfigCommon.getDbc(_yml.talrotixConnection);
		String _table = _yml.table + "_lod0";
		GridRect _rect = ConfigCommon.getRect();
		// Points lie every 100 units along each side with both ends included, so a width of 1000
		// gives 11 columns.
		long _xCount = _rect.getWidth() / 100 + 1;
		long _yCount = _rect.getHeight() / 100 + 1;
		long _layers = ConfigCommon.LAYER_TOP - ConfigCommon.LAYER_BOTTOM + 1;
		// The count is two full x-by-y grids plus, on each layer, the points along the four edges:
		// two sides of x points and two of y points. For example x = 11, y = 6 and 10 layers give
		// 2 x 66 + 2 x 17 x 10 = 472 rows.
		long _rows = 2 * _xCount * _yCount + 2 * (_xCount + _yCount) * _layers;
		assertEquals(_rows, _dbc.showTable(_table, null).getTotalSize());
		
		Map<String, String> _metadata = _dbc.showTableMetadata(List.of(_table), null).getMetadataMaps().get(0);
		// column_info holds JSON keyed by column name. The attribute's entry must show the HSB
		// colormap and a count equal to the table size.
		JsonNode _stats = new ObjectMapper().readTree(_metadata.get("column_info")).get(_yml.attribColumn);
		assertEquals("HSB", _stats.get("colormap").asText());
		assertEquals(_rows, _stats.get("count").asLong());
	}
	
	@Test
	@Order(2)
	public void gltfTileGeneratorWritesTheDemoTile() throws Exception {
		new GltfTileGenerator().generateTile();
		
		JsonNode _gltf = new ObjectMapper().readTree(GltfTileGenerator.getFile("demo_tile"));
		assertEquals(2, TestVolume.countNodes(_gltf, "terrain:"));
		assertEquals(4, TestVolume.countNodes(_gltf, "vertical:"));
		assertEquals(6, _gltf.get("images").size());
		for (JsonNode _image : _gltf.get("images")) {
			assertTrue(_image.get("uri").asText().startsWith("data:image/png;base64,"));
		}
		for (String _key : List.of("latMid", "longMid", "latMin", "longMin", "latMax", "longMax", "zScale", "zMin", "zMax")) {
			assertTrue(_gltf.get("extras").has(_key), _key);
		}
	}
	
	@Test
	public void readYmlConfigNamesAMissingFileAndField(@TempDir Path _dir) throws Exception {
		File _missing = _dir.resolve("missing.yml").toFile();
		Exception _ex = assertThrows(Exception.class, () -> ConfigCommon.readYmlConfig(_missing));
		// The message carries the absolute path of the missing file.
		assertEquals("Config file not found: " + _missing.getAbsolutePath(), _ex.getMessage());
		
		Path _noUrl = Files.writeString(_dir.resolve("demo.yml"), "talrotixConnection:\n  user: demo\n  password: demo\n");
		ValidationException _invalid = assertThrows(ValidationException.class, () -> ConfigCommon.readYmlConfig(_noUrl.toFile()));
		// The error names the file by its bare name and the missing field by its dotted path.
		assertTrue(_invalid.getMessage().startsWith("Error in file=<demo.yml>, field=<talrotixConnection.url>"), _invalid.getMessage());
	}
}
