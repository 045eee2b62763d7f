/*
 * Renders a 2 by 1 TileSet and a three-plane PlaneSet in two ways and counts terrain nodes in the
 * parsed JSON. One way writes each member as its own glTF entry in a zip; the other renders all
 * members into one GvisModeler. readZip turns each zip entry into "name:count", so one assert
 * checks entry names, order and contents together. Every render gets a fresh modeler from
 * newModeler, which first sets the test basin's attribute on its ortho resources.
 */
package com.talrotix.gvis.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.talrotix.gvis.GvisConfig;
import com.talrotix.gvis.TestVolume;
import com.talrotix.mesh.GltfWriter.GltfFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ModelSetsTest {
	
	/**
	 * The number of terrain nodes in each entry of the zip, in entry order.
	 */
	private static List<String> readZip(File _zip) throws Exception {
		List<String> _entries = new ArrayList<>();
		try (ZipFile _zipFile = new ZipFile(_zip)) {
			for (ZipEntry _entry : Collections.list(_zipFile.entries())) {
				JsonNode _gltf = TestVolume.parse(_zipFile.getInputStream(_entry).readAllBytes());
				// For instance, the first tile entry reads "tiles-0-0.gltf:2".
				_entries.add(_entry.getName() + ":" + TestVolume.countNodes(_gltf, "terrain:"));
			}
		}
		return _entries;
	}
	
	private static GvisModeler newModeler(GvisConfig _config) throws Exception {
		GvisModeler _modeler = new GvisModeler(_config);
		_modeler.getOrthoResources().setAttribute(TestVolume.BASIN_ID, TestVolume.ATTRIB);
		return _modeler;
	}
	
	private static JsonNode writeModel(GvisModeler _modeler) throws Exception {
		ByteArrayOutputStream _bos = new ByteArrayOutputStream();
		_modeler.writeGltf(_bos, GltfFormat.gltf);
		return TestVolume.parse(_bos.toByteArray());
	}
	
	@Test
	public void tileSetWritesEachTileAloneOrAllInOneModel(@TempDir Path _dir) throws Exception {
		GvisConfig _config = TestVolume.config();
		TileSet _tiles = new TileSet(TestVolume.BLOCK, 2, 1);
		File _zip = _dir.resolve("tiles.zip").toFile();
		_tiles.renderToFiles(newModeler(_config), _zip);
		// Entry names carry the tile's x and y index, and each tile holds two terrain nodes.
		assertEquals(List.of("tiles-0-0.gltf:2", "tiles-1-0.gltf:2"), readZip(_zip));
		
		GvisModeler _modeler = newModeler(_config);
		_tiles.renderComposite(_modeler);
		// The composite holds both tiles' nodes, 2 + 2 = 4.
		assertEquals(4, TestVolume.countNodes(writeModel(_modeler), "terrain:"));
	}
	
	@Test
	public void planeSetWritesEachPlaneAloneOrAllInOneModel(@TempDir Path _dir) throws Exception {
		GvisConfig _config = TestVolume.config();
		PlaneSet _planes = new PlaneSet.PlaneXYSet(TestVolume.BLOCK, 3);
		File _zip = _dir.resolve("planes.zip").toFile();
		_planes.renderToFiles(newModeler(_config), _zip);
		assertEquals(List.of("planes-0.gltf:1", "planes-1.gltf:1", "planes-2.gltf:1"), readZip(_zip));
		
		GvisModeler _modeler = newModeler(_config);
		_planes.renderComposite(_modeler);
		// There is one terrain node per plane, so the composite has three, as in the three
		// separate files.
		assertEquals(3, TestVolume.countNodes(writeModel(_modeler), "terrain:"));
	}
}
