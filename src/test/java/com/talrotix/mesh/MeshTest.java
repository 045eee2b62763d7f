/*
 * Builds meshes with MeshBuilder, writes them through GltfWriter in the text glTF format and reads
 * the JSON back. The checks cover index counts, accessor bounds, attributes and extras. write()
 * both serialises and parses, and the writer starts over after each write, so one writer can be
 * reused. The tests cover the interpolation helpers, a grid plane with a hole, an empty builder,
 * and a lathe plus a cylinder.
 */
package com.talrotix.mesh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.javagl.jgltf.impl.v2.Node;

import java.awt.Color;
import java.io.ByteArrayOutputStream;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.junit.jupiter.api.Test;

public class MeshTest {
	
	private static JsonNode write(GltfWriter _writer) throws Exception {
		ByteArrayOutputStream _bos = new ByteArrayOutputStream();
		_writer.writeGltf(_bos, GltfWriter.GltfFormat.gltf);
		return new ObjectMapper().readTree(_bos.toByteArray());
	}
	
	@Test
	public void interpolationMapsOntoTheOutputRange() {
		assertEquals(298, MeshBuilder.interpInt(9, 298, 9));
		// The asserted values fit value x 298 / 9 cut to an integer: 4 x 298 / 9 = 132.4 gives
		// 132. interpFloat below gives 1 x 1 / 4 = 0.25.
		assertEquals(132, MeshBuilder.interpInt(9, 298, 4));
		assertEquals(0.25f, MeshBuilder.interpFloat(4, 1.0d, 1));
	}
	
	@Test
	public void planeSkipsCellsWithAMissingVertexAndWritesScaledPositions() throws Exception {
		MeshBuilder _builder = new MeshBuilder("plane");
		_builder.setScale(new Vector3f(100, 2, 50));
		// Positions are point x scale minus center, so the point (0, 0, 0) lands at (-10, 0, -5).
		_builder.setCenter(new Vector3f(10, 0, 5));
		MeshVertex[][] _grid = new MeshVertex[3][3];
		for (int _x = 0; _x < 3; _x++) {
			for (int _y = 0; _y < 3; _y++) {
				_grid[_x][_y] = _builder.newVertex(new Point3f(_x / 2f, _x + _y, _y / 2f));
			}
		}
		// Dropping the far corner leaves cell (1, 1) without a vertex, so only three of the four
		// cells are drawn.
		_grid[2][2] = null;
		_builder.addPlane(_grid, true);
		assertEquals(-10f, _builder.getMinBounds().x);
		// The dropped vertex (2, 2) had y = 4, scaled to 8, and every other vertex reaches at most
		// 6. The bounds still show 8, so they grow when newVertex is called, not when the plane is
		// added.
		assertEquals(8f, _builder.getMaxBounds().y);
		
		GltfWriter _writer = new GltfWriter();
		_writer.setMetaParam("hash", "0-0-0");
		_builder.build(_writer, _writer.addDefaultMaterial());
		JsonNode _gltf = write(_writer);
		JsonNode _attributes = _gltf.get("meshes").get(0).get("primitives").get(0).get("attributes");
		JsonNode _accessors = _gltf.get("accessors");
		// Three of the four cells, two triangles each
		assertEquals(18, _accessors.get(_gltf.get("meshes").get(0).get("primitives").get(0).get("indices").asInt()).get("count").asInt());
		assertEquals("[-10.0,0.0,-5.0]", _accessors.get(_attributes.get("POSITION").asInt()).get("min").toString());
		// Texture coordinates run from 0 to 1 across the grid.
		assertEquals("[0.0,0.0]", _accessors.get(_attributes.get("TEXCOORD_0").asInt()).get("min").toString());
		assertEquals("[1.0,1.0]", _accessors.get(_attributes.get("TEXCOORD_0").asInt()).get("max").toString());
		assertTrue(_attributes.has("NORMAL"));
		assertEquals("0-0-0", _gltf.get("extras").get("hash").asText());
		// In the text format, the binary buffer is embedded as a base64 data URI.
		assertTrue(_gltf.get("buffers").get(0).get("uri").asText().startsWith("data:application/octet-stream;base64,"));
		
		// The writer starts an empty model after each write
		JsonNode _next = write(_writer);
		assertFalse(_next.has("nodes"));
		assertFalse(_next.has("buffers"));
	}
	
	@Test
	public void emptyBuilderGivesANodeWithoutAMesh() throws Exception {
		MeshBuilder _builder = new MeshBuilder("empty");
		// A one-by-two grid has no full cell, so nothing is added.
		_builder.addPlane(new MeshVertex[][] { { _builder.newVertex(new Point3f()), null } }, true);
		assertTrue(_builder.isEmpty());
		
		GltfWriter _writer = new GltfWriter();
		Node _node = _builder.build(_writer, _writer.addDefaultMaterial());
		// The node is still written and named after the builder, only without a mesh.
		assertNull(_node.getMesh());
		JsonNode _gltf = write(_writer);
		assertEquals("empty", _gltf.get("nodes").get(0).get("name").asText());
		assertFalse(_gltf.has("meshes"));
	}
	
	@Test
	public void latheAndCylinderCloseTheirRingsInTheirColour() throws Exception {
		MeshBuilder _builder = new MeshBuilder("well");
		// These are two rings of four vertices with radius 2, at y 0 and y -5.
		MeshVertex[][] _rings = {
				_builder.addCircleVerticesXZ(new Point3f(0, 0, 0), 2, 4, Color.RED),
				_builder.addCircleVerticesXZ(new Point3f(0, -5, 0), 2, 4, Color.BLUE) };
		assertEquals(2f, _builder.getMaxBounds().x, 1e-6);
		_builder.addLathe(_rings, false);
		_builder.addCylinderMeshXZ(new Point3f(0, -10, 0), 3, 1, 4, Color.WHITE);
		
		GltfWriter _writer = new GltfWriter();
		_builder.build(_writer, _writer.addDefaultMaterial());
		JsonNode _gltf = write(_writer);
		JsonNode _primitive = _gltf.get("meshes").get(0).get("primitives").get(0);
		// Lathe: 4 sides x 2; cylinder: 4 sides x 2 and two caps of 4
		assertEquals(3 * (8 + 16), _gltf.get("accessors").get(_primitive.get("indices").asInt()).get("count").asInt());
		JsonNode _colors = _gltf.get("accessors").get(_primitive.get("attributes").get("COLOR_0").asInt());
		// Taken component by component over red, blue and white vertices, the max is (1, 1, 1) and
		// the min is (0, 0, 0).
		assertEquals("[1.0,1.0,1.0]", _colors.get("max").toString());
		assertEquals("[0.0,0.0,0.0]", _colors.get("min").toString());
		// A min of -10.5 means the cylinder reaches 0.5 below its centre y of -10.
		assertEquals(-10.5f, _builder.getMinBounds().y);
		// Unlike the plane, this mesh is expected to carry no NORMAL attribute.
		assertFalse(_primitive.get("attributes").has("NORMAL"));
	}
}
