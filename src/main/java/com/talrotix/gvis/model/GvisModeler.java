/*
 * Builds a glTF scene from cached orthomosaic z buffers and well data, adding every node and
 * material to one GltfWriter until a writeGltf overload serializes it. centerAbout fixes a model
 * center, either when called directly or on the first addTile or addWells call. Every terrain,
 * plane and well mesh is offset against that center, so centerAbout must run before addTerrain or
 * addVerticalPlane are called on their own. Terrain and vertical planes first load resources into
 * the shared OrthoCache and then read its z buffer and image file. Wells are lathed from rings of
 * circles whose radius and color come from normalized attributes.
 */
package com.talrotix.gvis.model;

import static com.talrotix.mesh.MeshBuilder.interpFloat;
import static com.talrotix.mesh.MeshBuilder.interpInt;

import com.talrotix.gvis.GvisConfig;
import com.talrotix.gvis.plane.OrthoCache;
import com.talrotix.gvis.plane.OrthoResources;
import com.talrotix.gvis.plane.OrthoResources.Orientation;
import com.talrotix.gvis.rect.GridRect;
import com.talrotix.gvis.rect.WGS84Rect;
import com.talrotix.gvis.resource.GradientFactory;
import com.talrotix.gvis.resource.WellResources;
import com.talrotix.gvis.resource.WellResources.WellData;
import com.talrotix.mesh.GltfWriter;
import com.talrotix.mesh.GltfWriter.AlphaMode;
import com.talrotix.mesh.GltfWriter.GltfFormat;
import com.talrotix.mesh.MeshBuilder;
import com.talrotix.mesh.MeshVertex;

import de.javagl.jgltf.impl.v2.Material;
import de.javagl.jgltf.impl.v2.Node;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.apache.commons.io.FilenameUtils;
import org.osgeo.proj4j.ProjCoordinate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for modeling structures using an orthomosaic texture.
 * Loads data from resources to produce GLTF files. Each modeling
 * step adds geometry to an internal glTF stream. 
 */
public class GvisModeler {
	
	private static final Logger LOG = 
			LoggerFactory.getLogger(GvisModeler.class);
	
	/**
	 * Divisors from z buffer cells to mesh vertices: terrain divides both axes by 8, while
	 * vertical planes divide along the slice by 8 and down the depth by 32.
	 */
	private static final int SUBSCALE_TERRAIN = 8;
	private static final int SUBSCALE_VERTICAL = 32;
	
	/**
	 * Z scale given to every MeshBuilder and recorded as "zScale" metadata; getVerticalMesh also
	 * divides layer heights by it.
	 */
	private final float _modelScaleZ;
	/**
	 * Total height over which layer indices are spread by getZPosition.
	 */
	private final float _modelHeight;
	
	private final OrthoCache _orthoResources;
	private final WellResources _wellResources;
	
	/**
	 * Receives every node and material built here; it is created once in the constructor and never
	 * replaced in this class.
	 */
	private GltfWriter _geoWriter;
	/**
	 * Model origin in grid units with a zero height component. It is null until centerAbout runs,
	 * and the offset subtractions in addTerrain and addVerticalPlane would throw a
	 * NullPointerException while it is null.
	 */
	private Point3f _center;
	
	public GvisModeler(GvisConfig _config) throws Exception {
		_orthoResources = new OrthoCache(_config);
		_wellResources = new WellResources(_config);
		_geoWriter = new GltfWriter();
		
		_modelHeight = _config._modelHeight;
		_modelScaleZ = _config._modelScaleZ;
		
		_orthoResources.setBasePath(_config._cacheDir);
		_geoWriter.setBasePath(_config._cacheDir);
	}
	
	public OrthoResources getOrthoResources() {
		return _orthoResources;
	}
	
	public WellResources getWellResources() {
		return _wellResources;
	}
	
	public void setAlphaMode(AlphaMode _alphaMode) {
		_geoWriter.setAlphaMode(_alphaMode);
	}
	
	public void setMetaParam(String _key, Object _value) {
		_geoWriter.setMetaParam(_key, _value);
	}
	
	private float getScaleZ() {
		return _modelScaleZ;
	}
	
	/**
	 * Uses interpFloat with the cache's layer count and _modelHeight to turn a layer index into a
	 * height.
	 */
	private float getZPosition(int _layer)  {
		return interpFloat(_orthoResources.getLayerCount(), _modelHeight, _layer);
	}
	
	// Export //
	
	public void writeGltf(File _outFile) throws Exception {
		File _parentDir = _outFile.getParentFile();
		// mkdirs also creates missing ancestors; its result is ignored.
		if(_parentDir != null) _parentDir.mkdirs();
		_geoWriter.writeGltf(_outFile);
	}
	
	public void writeGltf(OutputStream _os, GltfFormat _format) throws Exception {
		_geoWriter.writeGltf(_os, _format);
	}
	
	public void writeGltf(ZipOutputStream _zOut, String _entryName) throws Exception {
		String _ext = FilenameUtils.getExtension(_entryName);
		// Enum valueOf is exact and case-sensitive, so the entry's extension must match a
		// GltfFormat constant name; otherwise an IllegalArgumentException is thrown before any zip
		// entry is opened.
		GltfFormat _format = GltfFormat.valueOf(_ext);
		// The model is written to memory first, so a failure during writing happens before
		// putNextEntry and leaves no partial entry in the zip.
		ByteArrayOutputStream _bos = new ByteArrayOutputStream();
		
		writeGltf(_bos, _format);
		_zOut.putNextEntry(new ZipEntry(_entryName));
		_bos.writeTo(_zOut);
		_zOut.closeEntry();
	}
	
	public void centerAbout(GridRect _rect) {
		// Center the model on the rect and record its WGS84 bounds as metadata
		GridRect _gridRect = _rect.toGrid();
		// Grid center coordinates are truncated to int; height stays 0, so vertical offsets come
		// only from layer heights.
		_center = new Point3f(
				_gridRect.getXCenter().intValue(), 
				0.0f, 
				_gridRect.getYCenter().intValue());
		
		// The WGS84 bounds are computed from the rect as passed, not from its toGrid copy.
		WGS84Rect _wgsRect = new WGS84Rect(_rect);
		setMetaParam("latMid", _wgsRect.getYCenter());
		setMetaParam("longMid", _wgsRect.getXCenter());
		setMetaParam("latMin", _wgsRect.getY());
		setMetaParam("longMin", _wgsRect.getX());
		setMetaParam("latMax", _wgsRect.getYEnd());
		setMetaParam("longMax", _wgsRect.getXEnd());
		setMetaParam("zScale", getScaleZ());
	}
	
	// Model Generation //
	
	public void addTile(GridRect _rect) throws Exception {
		// Only the first tile sets the center, so later tiles are placed relative to it.
		if(_center == null) centerAbout(_rect);
		
		// The top surface is built on the rect's flipX copy while the bottom uses the rect as is;
		// each call returns its mesh's {min, max} height.
		float[] _minMaxTop = addTerrain(_rect.flipX(), _orthoResources.getLayerTop());
		float[] _minMaxBottom = addTerrain(_rect, _orthoResources.getLayerBottom());
		
		// The four walls run XEnd→X, X→XEnd, Y→YEnd and YEnd→Y, so two of them get a negative
		// width in addVerticalPlane.
		addVerticalPlane(Orientation.XZ, _rect.getYEnd(), _rect.getXEnd(), _rect.getX());
		addVerticalPlane(Orientation.XZ, _rect.getY(), _rect.getX(), _rect.getXEnd());
		addVerticalPlane(Orientation.YZ, _rect.getXEnd(), _rect.getY(), _rect.getYEnd());
		addVerticalPlane(Orientation.YZ, _rect.getX(), _rect.getYEnd(), _rect.getY());
		
		_geoWriter.setMetaParam("zMin", _minMaxBottom[0]);
		_geoWriter.setMetaParam("zMax", _minMaxTop[1]);
	}
	
	public float[] addTerrain(GridRect _rect, int _layer) throws Exception {
		// This must come before getZBuffer and getImageFile, which read what the load placed in
		// the cache.
		_orthoResources.loadTerrainResources(_rect, _layer);
		
		float[][] _zBuffer = _orthoResources.getZBuffer();
		// The z buffer needs at least one column. The grid keeps one vertex per SUBSCALE_TERRAIN
		// buffer cells, rounded, e.g. a 1000x600 buffer gives a 125x75 grid.
		final int _xBufLength = _zBuffer.length;
		final int _yBufLength = _zBuffer[0].length;
		// Buffers shorter than 4 cells round to zero vertices on that axis, e.g. round(3/8f) = 0.
		final int _xGridLength = Math.round((float)_xBufLength / SUBSCALE_TERRAIN);
		final int _yGridLength = Math.round((float)_yBufLength / SUBSCALE_TERRAIN);
		LOG.debug("Texture grid: {}x{} -> {}x{}", 
				_xBufLength, _yBufLength, _xGridLength, _yGridLength);
		
		String _nodeName = String.format("terrain:%d", _layer);
		MeshBuilder _meshBuilder = new MeshBuilder(_nodeName);
		
		// Vertex x/z run from 0 to 1 and are stretched by the rect width and height. The offset is
		// center minus rect origin, e.g. center (5000,0,3000) and origin (4000,h,2000) give
		// (1000,-h,1000).
		Vector3f _offset = new Vector3f(
				_rect.getX(),
				getZPosition(_layer),
				_rect.getY());
		_offset.sub(_center, _offset);
		_meshBuilder.setCenter(_offset);
		_meshBuilder.setScale(new Vector3f(_rect.getWidth().intValue(), getScaleZ(), _rect.getHeight().intValue()));
		
		MeshVertex[][] _meshGrid = getTerrainMesh(
				_meshBuilder, _zBuffer,
				_xGridLength, _yGridLength);
		
		_meshBuilder.addPlane(_meshGrid, true);
		
		Material _texture = _geoWriter.addTextureMaterial(
				_orthoResources.getImageFile().getName());
		
		Node _node = _meshBuilder.build(_geoWriter, _texture);
		
		// Height is the y axis of the mesh, so y bounds give the node's zMin/zMax.
		float _zMin = _meshBuilder.getMinBounds().y;
		float _zMax = _meshBuilder.getMaxBounds().y;
		
		Map<String, Object> _extras = new HashMap<String, Object>();
		_extras.put("zMin", _zMin);
		_extras.put("zMax", _zMax);
		_extras.put("layer", _layer);
		_node.setExtras(_extras);
		
		return new float[] { _zMin, _zMax };
	}
	
	/**
	 * Grid columns and rows are scaled against the buffer with interpInt and against 1.0 with
	 * interpFloat. The raw z buffer value becomes the vertex height, and a NaN cell leaves its
	 * grid slot null.
	 */
	private static MeshVertex[][] getTerrainMesh(
			MeshBuilder _meshBuilder,
			float[][] _zBuffer,
			int _xGridLength,
			int _yGridLength
	) {
		// Layout mesh grid
		MeshVertex[][] _meshGrid = new MeshVertex[_xGridLength][_yGridLength];
		
		for(int _xGridIdx = 0; _xGridIdx < _meshGrid.length; _xGridIdx++)  {
			// equivalent Z buffer coordinates
			int _xBufIdx = interpInt(_meshGrid.length-1, _zBuffer.length-1, _xGridIdx);
			float _xVertexPos = interpFloat(_meshGrid.length-1, 1.0d, _xGridIdx);
			
			float[] _xBufferCol = _zBuffer[_xBufIdx];
			MeshVertex[] _meshGridCol = _meshGrid[_xGridIdx];
			
			for(int _yGridIdx = 0; _yGridIdx < _meshGridCol.length; _yGridIdx++) {
				int _yBufIdx = interpInt(_meshGridCol.length-1, _xBufferCol.length-1, _yGridIdx);
				
				float _zVertexPos = _xBufferCol[_yBufIdx];
				if(!Float.isNaN(_zVertexPos)) {
					float _yVertexPos = interpFloat(_meshGridCol.length-1, 1.0d, _yGridIdx);
					Point3f _vertexPos = new Point3f(_xVertexPos, _zVertexPos, _yVertexPos);
					_meshGridCol[_yGridIdx] = _meshBuilder.newVertex(_vertexPos);
				}
			}
		}
		
		return _meshGrid;
	}
	
	public void addVerticalPlane(
			Orientation _orient,
			int _slicePos,
			int _start, int _end
	) throws Exception {
		// The load must precede getZBuffer and getImageFile below.
		_orthoResources.loadVerticalResources(_orient, _slicePos, _start, _end);
		
		String _nodeName = String.format("vertical:%s:%d", _orient.toString(), _slicePos);
		MeshBuilder _meshBuilder = new MeshBuilder(_nodeName);
		
		int _width = _end - _start;
		// Width is applied to both horizontal axes because each orientation uses only one of them;
		// a reversed start/end yields a negative scale.
		_meshBuilder.setScale(new Vector3f(_width, getScaleZ(), _width));
		
		Vector3f _pOffset;
		// XZ planes start at _start along x at depth _slicePos in z; YZ planes swap the two.
		if(_orient == Orientation.XZ) {
			_pOffset = new Vector3f(_start, 0, _slicePos);
		} else {
			_pOffset = new Vector3f(_slicePos, 0, _start);
		}
		_pOffset.sub(_center, _pOffset);
		_meshBuilder.setCenter(_pOffset);
		
		float[][] _zBuffer = _orthoResources.getZBuffer();
		// Columns are subsampled by SUBSCALE_TERRAIN and rows by SUBSCALE_VERTICAL, e.g. a
		// 1024x512 buffer gives a 128x16 grid.
		int _xGridLength = Math.round((float)_zBuffer.length / SUBSCALE_TERRAIN);
		int _yGridLength = Math.round((float)_zBuffer[0].length / SUBSCALE_VERTICAL);
		
		MeshVertex[][] _meshGrid = getVerticalMesh(
				_meshBuilder, _zBuffer,
				_xGridLength, _yGridLength,
				_orient);
		
		_meshBuilder.addPlane(_meshGrid, true);
		
		// This check runs after addPlane, so a plane whose sampled cells are all NaN adds no
		// material or node.
		if(_meshBuilder.isEmpty()) {
			// do not add the whole plane if empty
			LOG.warn("Vertical has no data <{}>", _nodeName);
			return;
		}
		
		// Write
		Material _texture = _geoWriter.addTextureMaterial(
				_orthoResources.getImageFile().getName());
		
		Node _node = _meshBuilder.build(_geoWriter, _texture);
		
		// Metadata
		float _zMin = _meshBuilder.getMinBounds().y;
		float _zMax = _meshBuilder.getMaxBounds().y;
		// The plane's horizontal midpoint, converted to WGS84, becomes the node's latMid/longMid.
		ProjCoordinate _pMer = getMidpoint(_orient, _slicePos, _start, _end);
		
		Map<String, Object> _extras = new HashMap<String, Object>();
		_extras.put("zMin", _zMin);
		_extras.put("zMax", _zMax);
		_extras.put("orient", _orient.toString());
		_extras.put("latMid", _pMer.y);
		_extras.put("longMid", _pMer.x);
		_node.setExtras(_extras);
	}
	
	/**
	 * Each column samples one buffer column. Rows are spread over the layers from top to bottom,
	 * and each layer's height is added to the sampled value.
	 */
	private MeshVertex[][] getVerticalMesh(
			MeshBuilder _meshBuilder, float[][] _zBuffer,
			int _xGridLength, int _yGridLength,
			Orientation _orient
	) {
		MeshVertex[][] _meshGrid = 
				new MeshVertex[_xGridLength][_yGridLength];
		
		int _layerTop = _orthoResources.getLayerTop();
		int _layerBottom = _orthoResources.getLayerBottom();
		
		// Poulate layout
		for(int _xGridIdx = 0; _xGridIdx < _meshGrid.length; _xGridIdx++)  {
			// equivalent Z buffer coordinates
			int _xZBufferIdx = interpInt(_meshGrid.length-1, _zBuffer.length-1, _xGridIdx);
			float _xyVertexPos = interpFloat(_meshGrid.length-1, 1.0d, _xGridIdx);
			
			float[] _zBufferCol = _zBuffer[_xZBufferIdx];
			MeshVertex[] _meshGridCol = _meshGrid[_xGridIdx];
			
			for(int _yGridIdx = 0; _yGridIdx < _meshGridCol.length; _yGridIdx++) {
				// equivalent Z buffer coordinates
				int _yZBufferIdx = interpInt(_meshGridCol.length-1, _zBufferCol.length-1, _yGridIdx);
				
				float _zVertexPos = _zBufferCol[_yZBufferIdx];
				if(!Float.isNaN(_zVertexPos)) {
					// Reversing the row index makes row 0 use the last index of the layer range,
					// so the first row maps toward _layerTop and the last toward _layerBottom.
					int _yGridIdxReverse = _meshGridCol.length - _yGridIdx - 1; // flip
					int _layer = interpInt(_meshGridCol.length-1, _layerTop-_layerBottom, _yGridIdxReverse);
					_layer += _layerBottom; // bias to bottom
					
					// TERRAIN POSITION
					_zVertexPos += getZPosition(_layer) / _modelScaleZ;
					
					Point3f _vertexPos;
					// The slice's own axis coordinate is 0; its position comes from the center
					// offset set in addVerticalPlane.
					if(_orient == Orientation.XZ) {
						_vertexPos = new Point3f(_xyVertexPos, _zVertexPos, 0);
					} else {
						_vertexPos = new Point3f(0, _zVertexPos, _xyVertexPos);
					}
					_meshGridCol[_yGridIdx] = _meshBuilder.newVertex(_vertexPos);
				}
			}
		}
		
		return _meshGrid;
	}
	
	private static ProjCoordinate getMidpoint(Orientation _orient, int _slicePos, int _start, int _end) {
		double _midPoint = (_start + _end) / 2d;
		ProjCoordinate _pNad = null;
		if(_orient == Orientation.XZ) {
			_pNad = new ProjCoordinate(_midPoint, _slicePos);
		} else {
			_pNad = new ProjCoordinate(_slicePos, _midPoint);
		}
		// The transform writes into a fresh ProjCoordinate and returns it.
		return WGS84Rect.TO_WGS84.transform(_pNad, new ProjCoordinate()); // new holder
	}
	
	// Wells Rendering //
	
	private static final int RADIUS_MAX = 2000;
	private static final int RADIUS_MIN = 500;
	private static final int RADIUS_NULL = 200;
	private static final int WELL_SIDES = 16;
	
	public void addWells(GridRect _rect) throws Exception {
		if(_center == null) centerAbout(_rect);
		
		// All wells from this call share one default material, added once per addWells call.
		Material _defaultMaterial = _geoWriter.addDefaultMaterial();
		List<WellData> _apiList = _wellResources.getWells(_rect);
		
		int _wellsRendered = 0;
		for(WellData _well : _apiList) {
			if(addWell(_well, _defaultMaterial)) {
				_wellsRendered++;
			}
		}
		
		LOG.info("Finished rendering wells: {}/{}", _wellsRendered, _apiList.size());
	}
	
	/**
	 * Adds geometry for the provided well API. 
	 * All vertices are relative to _center.
	 * @return if the well was rendered
	 */
	public boolean addWell(
			WellData _well,
			Material _material
	) throws Exception {
		LOG.info("Rendering well: {}", _well.toString());
		
		int _gridLength = _well._depths.length;
		// A lathe needs at least two rings, so wells with zero or one depth are skipped and
		// counted as not rendered.
		if(_gridLength <= 1) {
			LOG.warn("Skipping well because it has <= 1 data point: {}", _well._api);
			return false;
		}
		
		// %d requires _api to be an integral type; any other type throws
		// IllegalFormatConversionException.
		String _nodeName = String.format("well:%d", _well._api);
		MeshBuilder _meshBuilder = new MeshBuilder(_nodeName);
		
		// The offset is the center alone, not center minus an origin, because ring and disc
		// positions use the well's own _x/_y grid coordinates. The X/Z scale stays 1.
		Vector3f _offset = new Vector3f(_center);
		_meshBuilder.setCenter(_offset);
		_meshBuilder.setScale(new Vector3f(1, getScaleZ(), 1));
		MeshVertex[][] _meshGrid = getWellMesh(_meshBuilder, _well, _gridLength);
		_meshBuilder.addLathe(_meshGrid, true);

		// Add formation discs
		double[] _fDepths = _well._formations;
		// Each formation depth adds a white disc at the well's x/y, in the same builder and node
		// as the lathe.
		for (int _fIdx = 0; _fIdx < _fDepths.length; _fIdx++) {
			Point3f _discPos = new Point3f(_well._x, (float) _fDepths[_fIdx], _well._y);

			_meshBuilder.addCylinderMeshXZ(_discPos, 4000, 25, 32, Color.WHITE);
		}
		
		Node _node = _meshBuilder.build(_geoWriter, _material);
		
		Map<String, Object> _extras = new HashMap<String, Object>();
		_extras.put("api", _well._api);
		_extras.put("lat", _well._yWgs84);
		_extras.put("lon", _well._xWgs84);
		_extras.put("minDepth", _well.getMinDepth());
		_extras.put("maxDepth", _well.getMaxDepth());
		_node.setExtras(_extras);
		
		return true;
	}
	
	private MeshVertex[][] getWellMesh(MeshBuilder _meshBuilder, WellData _well, int _gridLength) {
		MeshVertex[][] _meshGrid = new MeshVertex[_gridLength][];
		
		GradientFactory _wellColors = _wellResources.getColorFactory();
		
		// One ring per depth sample. _attributes must be at least as long as _depths, or indexing
		// throws ArrayIndexOutOfBoundsException.
		for (int _zIdx = 0; _zIdx < _meshGrid.length; _zIdx++) {
			float _zPos = (float) _well._depths[_zIdx];
			Point3f _circlePos = new Point3f(_well._x, _zPos, _well._y);
			
			float _attribute = (float)_well._attributes[_zIdx];
			float _radius;
			Color _color;
			if(!Float.isNaN(_attribute)) {
				// The same normalized value drives both the radius and the color lookup.
				double _normAttribute = _wellColors.getNormalize(_attribute);
				_radius = getWellRadius(_normAttribute);
				_color = _wellColors.lookupColor(_normAttribute);
			} else {
				_radius = RADIUS_NULL; // constant when no data
				_color = Color.DARK_GRAY;
			}
			
			MeshVertex[] _circle = _meshBuilder.addCircleVerticesXZ(_circlePos, _radius, WELL_SIDES, _color);
			_meshGrid[_zIdx] = _circle;
		}
		
		return _meshGrid;
	}
	
	private static float getWellRadius(double _attribute) {
		double _radius = ((RADIUS_MAX - RADIUS_MIN) * _attribute) + RADIUS_MIN;
		return (float)_radius;
	}
	
}
