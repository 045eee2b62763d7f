/*
 * Collects vertices and triangles for one mesh and turns them into glTF data. newVertex transforms
 * each point with the scale and centre in effect at that call, widens the bounds and numbers the
 * vertex by its position in the list. addPlane, addLathe and addCylinderMeshXZ only append index
 * triples over vertices that already exist. build asks the writer for accessors in a fixed order —
 * positions, optional normals, texture coordinates, colours, then indices — and then adds the mesh
 * and a node. Normals are computed only at build time, from all triangles, and only if an addPlane
 * or addLathe call asked for them.
 */
package com.talrotix.mesh;

import de.javagl.jgltf.impl.v2.Material;
import de.javagl.jgltf.impl.v2.Mesh;
import de.javagl.jgltf.impl.v2.MeshPrimitive;
import de.javagl.jgltf.impl.v2.Node;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

/**
 * Builds the triangles of one mesh and adds it, with its node, to a GltfWriter. A vertex given at
 * p is written at p*scale - center, component by component.
 */
public class MeshBuilder {
	
	private final String _name;
	/**
	 * A vertex's _index equals its position in this list; getPositions, getNormals and the index
	 * triples depend on that.
	 */
	private final List<MeshVertex> _vertices = new ArrayList<>();
	/**
	 * Flat list holding three entries per triangle, in winding order.
	 */
	private final List<Integer> _indices = new ArrayList<>();
	/**
	 * The bounds start at opposite infinities so the first vertex sets both. With no vertex, min
	 * stays at +infinity and max at -infinity.
	 */
	private final Point3f _minBounds = new Point3f(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
	private final Point3f _maxBounds = new Point3f(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
	/**
	 * Only newVertex reads these, so setting them affects only vertices made afterwards.
	 */
	private Vector3f _center = new Vector3f();
	private Vector3f _scale = new Vector3f(1, 1, 1);
	/**
	 * addPlane and addLathe OR their flag into this one. Once true, it stays true and normals
	 * cover the whole mesh.
	 */
	private boolean _computeNormals = false;
	
	public MeshBuilder(String _name) {
		this._name = _name;
	}
	
	/**
	 * Maps _in from 0.._inMax linearly onto 0.._outMax, rounded: interpInt(9, 298, 9) = 298.
	 */
	public static int interpInt(int _inMax, int _outMax, int _in) {
		return Math.round((float) _outMax * _in / _inMax);
	}
	
	public static float interpFloat(int _inMax, double _outMax, int _in) {
		// The product is taken in double before the division: interpFloat(4, 1.0, 1) = 0.25.
		return (float) (_outMax * _in / _inMax);
	}
	
	public void setCenter(Vector3f _center) {
		this._center = _center;
	}
	
	public void setScale(Vector3f _scale) {
		this._scale = _scale;
	}
	
	public MeshVertex newVertex(Point3f _point) {
		// Scale first, then subtract the centre: the point (10,0,0) with scale (2,1,1) and centre
		// (5,0,0) becomes (15,0,0).
		Point3f _position = new Point3f(
				_point.x * _scale.x - _center.x,
				_point.y * _scale.y - _center.y,
				_point.z * _scale.z - _center.z);
		_minBounds.set(Math.min(_minBounds.x, _position.x), Math.min(_minBounds.y, _position.y), Math.min(_minBounds.z, _position.z));
		_maxBounds.set(Math.max(_maxBounds.x, _position.x), Math.max(_maxBounds.y, _position.y), Math.max(_maxBounds.z, _position.z));
		// The index is the list size before adding, so the first vertex gets 0.
		MeshVertex _vertex = new MeshVertex(_vertices.size(), _position);
		_vertices.add(_vertex);
		return _vertex;
	}
	
	/**
	 * Adds two triangles for each grid cell whose four vertices are not null. Texture coordinates
	 * run from 0 to 1 along the two grid indices.
	 */
	public void addPlane(MeshVertex[][] _grid, boolean _computeNormals) {
		this._computeNormals |= _computeNormals;
		for (int _xIdx = 0; _xIdx < _grid.length; _xIdx++) {
			for (int _yIdx = 0; _yIdx < _grid[_xIdx].length; _yIdx++) {
				MeshVertex _vertex = _grid[_xIdx][_yIdx];
				if (_vertex != null) {
					// Overwrites any earlier coordinates on that vertex. u follows the first index
					// and v the second, and each row is scaled by its own length: in a row of 3,
					// indices 0, 1 and 2 give 0, 0.5 and 1.
					_vertex._texCoord = new TexCoord2f(
							interpFloat(_grid.length - 1, 1.0d, _xIdx),
							interpFloat(_grid[_xIdx].length - 1, 1.0d, _yIdx));
				}
			}
		}
		
		for (int _xIdx = 0; _xIdx + 1 < _grid.length; _xIdx++) {
			for (int _yIdx = 0; _yIdx + 1 < _grid[_xIdx].length; _yIdx++) {
				MeshVertex _v00 = _grid[_xIdx][_yIdx];
				MeshVertex _v10 = _grid[_xIdx + 1][_yIdx];
				MeshVertex _v01 = _grid[_xIdx][_yIdx + 1];
				MeshVertex _v11 = _grid[_xIdx + 1][_yIdx + 1];
				// A cell missing any corner is skipped whole, which leaves a hole rather than a
				// single triangle.
				if (_v00 != null && _v10 != null && _v01 != null && _v11 != null) {
					// The two triangles share the diagonal v01–v10 and wind the same way, so
					// getNormals gives both the same facing.
					addTriangle(_v00, _v01, _v10);
					addTriangle(_v10, _v01, _v11);
				}
			}
		}
	}
	
	/**
	 * Adds a ring of _sides vertices about _center in the X-Z plane.
	 */
	public MeshVertex[] addCircleVerticesXZ(Point3f _center, float _radius, int _sides, Color _color) {
		// The _center parameter hides the field. The ring is placed about this point in input
		// space, and newVertex then applies the field's scale and centre to each vertex.
		MeshVertex[] _ring = new MeshVertex[_sides];
		for (int _idx = 0; _idx < _sides; _idx++) {
			// Angles step by 2π/_sides from +X towards +Z. With 4 sides the (x, z) offsets are
			// (r,0), (0,r), (-r,0) and (0,-r).
			double _angle = 2.0 * Math.PI * _idx / _sides;
			_ring[_idx] = newVertex(new Point3f(
					_center.x + (float) (_radius * Math.cos(_angle)),
					_center.y,
					_center.z + (float) (_radius * Math.sin(_angle))));
			_ring[_idx]._color = _color;
		}
		return _ring;
	}
	
	/**
	 * Joins each ring to the next into a tube.
	 */
	public void addLathe(MeshVertex[][] _rings, boolean _computeNormals) {
		this._computeNormals |= _computeNormals;
		// n rings give n-1 bands and no end caps. Each band adds twice the ring size in triangles,
		// and joinRings indexes the lower ring by the upper ring's positions, so the rings must
		// match in size.
		for (int _ringIdx = 0; _ringIdx + 1 < _rings.length; _ringIdx++) {
			joinRings(_rings[_ringIdx], _rings[_ringIdx + 1]);
		}
	}
	
	/**
	 * Adds a closed disc of the given height, centred on _center.
	 */
	public void addCylinderMeshXZ(Point3f _center, float _radius, float _height, int _sides, Color _color) {
		// The rings sit half the height above and below the centre: centre y 0 with height 2 gives
		// rings at y 1 and -1.
		Point3f _topCenter = new Point3f(_center.x, _center.y + _height / 2, _center.z);
		Point3f _bottomCenter = new Point3f(_center.x, _center.y - _height / 2, _center.z);
		MeshVertex[] _top = addCircleVerticesXZ(_topCenter, _radius, _sides, _color);
		MeshVertex[] _bottom = addCircleVerticesXZ(_bottomCenter, _radius, _sides, _color);
		// Checked against getNormals' cross product, the side triangles face outward.
		joinRings(_top, _bottom);
		
		// The two centres are extra vertices made after both rings, so n sides give 2n+2 vertices
		// and 4n triangles.
		MeshVertex _topVertex = newVertex(_topCenter);
		MeshVertex _bottomVertex = newVertex(_bottomCenter);
		_topVertex._color = _color;
		_bottomVertex._color = _color;
		for (int _idx = 0; _idx < _sides; _idx++) {
			int _next = (_idx + 1) % _sides;
			// The top cap winds (centre, next, current) and the bottom cap (centre, current,
			// next), so in input space the top faces +Y and the bottom faces -Y. Cap and side
			// share the rim vertices, so computed normals there blend both. This method leaves the
			// normals flag as it is.
			addTriangle(_topVertex, _top[_next], _top[_idx]);
			addTriangle(_bottomVertex, _bottom[_idx], _bottom[_next]);
		}
	}
	
	public boolean isEmpty() {
		// Counts triangles, not vertices: a builder with vertices but no triangle is empty.
		return _indices.isEmpty();
	}
	
	public Point3f getMinBounds() {
		// Returns the live field, not a copy.
		return _minBounds;
	}
	
	public Point3f getMaxBounds() {
		return _maxBounds;
	}
	
	/**
	 * Adds the mesh and its node to the writer's model and returns the node. A builder with no
	 * triangle gives a node without a mesh.
	 */
	public Node build(GltfWriter _writer, Material _material) {
		Node _node = new Node();
		_node.setName(_name);
		// With no triangle, no accessor, mesh or buffer data is added; only the named node is
		// added.
		if (!isEmpty()) {
			Map<String, Integer> _attributes = new LinkedHashMap<>();
			_attributes.put("POSITION", _writer.addAccessor(getPositions(), 3));
			if (_computeNormals) {
				_attributes.put("NORMAL", _writer.addAccessor(getNormals(), 3));
			}
			// If any vertex has coordinates, the accessor covers every vertex, and vertices
			// without coordinates get (0,0) from getTexCoords.
			if (_vertices.stream().anyMatch(_vertex -> _vertex._texCoord != null)) {
				_attributes.put("TEXCOORD_0", _writer.addAccessor(getTexCoords(), 2));
			}
			if (_vertices.stream().anyMatch(_vertex -> _vertex._color != null)) {
				// Colours are RGB without alpha, hence VEC3; getColors makes vertices without a
				// colour white.
				_attributes.put("COLOR_0", _writer.addAccessor(getColors(), 3));
			}
			
			MeshPrimitive _primitive = new MeshPrimitive();
			_primitive.setAttributes(_attributes);
			_primitive.setIndices(_writer.addIndices(_indices.stream().mapToInt(Integer::intValue).toArray()));
			// The material must be in the writer's current model, or the primitive stores -1.
			_primitive.setMaterial(_writer.getMaterialIndex(_material));
			
			Mesh _mesh = new Mesh();
			_mesh.setName(_name);
			_mesh.addPrimitives(_primitive);
			_node.setMesh(_writer.addMesh(_mesh));
		}
		// Added even when empty. Calling build again adds the same data again as new accessors, a
		// new mesh and a new node.
		_writer.addNode(_node);
		return _node;
	}
	
	// =================================
	// Private Methods
	// =================================
	
	private void addTriangle(MeshVertex _v0, MeshVertex _v1, MeshVertex _v2) {
		// The order of the three indices sets the facing that getNormals gives: counter-clockwise
		// when seen from the front.
		_indices.add(_v0._index);
		_indices.add(_v1._index);
		_indices.add(_v2._index);
	}
	
	/**
	 * Joins two rings of the same size with two triangles for each side.
	 */
	private void joinRings(MeshVertex[] _upper, MeshVertex[] _lower) {
		for (int _idx = 0; _idx < _upper.length; _idx++) {
			// The last side wraps to position 0, which closes the ring. Each quad is split along
			// the edge from upper next to lower current.
			int _next = (_idx + 1) % _upper.length;
			addTriangle(_upper[_idx], _upper[_next], _lower[_idx]);
			addTriangle(_upper[_next], _lower[_next], _lower[_idx]);
		}
	}
	
	private float[] getPositions() {
		float[] _result = new float[_vertices.size() * 3];
		for (MeshVertex _vertex : _vertices) {
			_result[_vertex._index * 3] = _vertex._position.x;
			_result[_vertex._index * 3 + 1] = _vertex._position.y;
			_result[_vertex._index * 3 + 2] = _vertex._position.z;
		}
		return _result;
	}
	
	/**
	 * Each vertex normal is the area-weighted sum of the normals of its triangles; a vertex in no
	 * triangle points up.
	 */
	private float[] getNormals() {
		Vector3f[] _sums = new Vector3f[_vertices.size()];
		for (int _idx = 0; _idx < _sums.length; _idx++) {
			_sums[_idx] = new Vector3f();
		}
		Vector3f _edge1 = new Vector3f();
		Vector3f _edge2 = new Vector3f();
		Vector3f _faceNormal = new Vector3f();
		// The cross product of the two edges from corner 0 is twice the triangle's area long, so
		// adding it unnormalised weights each face by its area. The triangle
		// (0,0,0),(1,0,0),(0,1,0) adds (0,0,1) for an area of 0.5, and a degenerate triangle adds
		// zero.
		for (int _idx = 0; _idx < _indices.size(); _idx += 3) {
			Point3f _p0 = _vertices.get(_indices.get(_idx))._position;
			_edge1.sub(_vertices.get(_indices.get(_idx + 1))._position, _p0);
			_edge2.sub(_vertices.get(_indices.get(_idx + 2))._position, _p0);
			_faceNormal.cross(_edge1, _edge2);
			for (int _corner = 0; _corner < 3; _corner++) {
				_sums[_indices.get(_idx + _corner)].add(_faceNormal);
			}
		}
		
		float[] _result = new float[_sums.length * 3];
		for (int _idx = 0; _idx < _sums.length; _idx++) {
			// Vertices in no triangle and sums that cancel to zero both fall back to (0,1,0).
			if (_sums[_idx].lengthSquared() > 0) {
				_sums[_idx].normalize();
			} else {
				_sums[_idx].set(0, 1, 0);
			}
			_result[_idx * 3] = _sums[_idx].x;
			_result[_idx * 3 + 1] = _sums[_idx].y;
			_result[_idx * 3 + 2] = _sums[_idx].z;
		}
		return _result;
	}
	
	private float[] getTexCoords() {
		float[] _result = new float[_vertices.size() * 2];
		for (MeshVertex _vertex : _vertices) {
			if (_vertex._texCoord != null) {
				// Vertices without coordinates keep the array's zeros.
				_result[_vertex._index * 2] = _vertex._texCoord.x;
				_result[_vertex._index * 2 + 1] = _vertex._texCoord.y;
			}
		}
		return _result;
	}
	
	private float[] getColors() {
		float[] _result = new float[_vertices.size() * 3];
		for (MeshVertex _vertex : _vertices) {
			Color _color = (_vertex._color == null) ? Color.WHITE : _vertex._color;
			// getRGBColorComponents gives floats from 0 to 1 and drops alpha, so white is (1,1,1).
			System.arraycopy(_color.getRGBColorComponents(null), 0, _result, _vertex._index * 3, 3);
		}
		return _result;
	}
}
