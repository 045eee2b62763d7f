/*
 * Holds the state that plane loaders share: the database connection, one rasterizer, the chosen
 * basin and attribute, and the subsample scales with their level of detail. setSubSample picks a
 * level-of-detail table and the modulus for the scan and layer columns. These feed the volume
 * table name, the raster key used in table and file names, the layer bounds and the rasterizer
 * size. setAttribute must be called before any load, as getAttribute throws until an attribute is
 * set.
 */
package com.talrotix.gvis.plane;

import com.gpudb.GPUdb;
import com.talrotix.gvis.GvisConfig;
import com.talrotix.gvis.rect.GridRect;
import com.talrotix.gvis.rect.TileHash;
import com.talrotix.gvis.resource.AttributeCache;
import com.talrotix.gvis.resource.GradientFactory;
import com.talrotix.qbuilder.QueryBuilder;

import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaneResourcesBase
{
	private static final Logger LOG = LoggerFactory.getLogger(PlaneResourcesBase.class);
	
	/**
	 * The xy scale is multiplied by this factor, and getRasterKey divides it back out.
	 */
	public static final int MAP_SCALE_XY = 100;
	public static final int MAX_LOD = 3;
	protected final GPUdb _dbc;
	protected final GridRasterizer _rasterizer;
	/**
	 * USE_IF when the projection cache is on in the config, CLEAR otherwise.
	 */
	protected final QueryBuilder.ExistingTable _existingTable;
	private String _basinId = null;
	private String _attribName = null;
	private int _lod;
	private int _scaleXY;  		    // modulo for scan_x and scan_y
	private int _scaleLayer;  		// modulo for layer
	private final int _layerMax;
	private final int _layerMin;
	private final String _volTable;
	private final AttributeCache _attribCache;
	
	public PlaneResourcesBase(GvisConfig _config) throws Exception
	{
		_dbc = _config._dbc;
		_rasterizer = new GridRasterizer(_config);
		_volTable = _config._volTable;
		setSubSample(1, 1);
		_layerMin = _config._layerBottom;
		_layerMax = _config._layerTop;
		_attribCache = AttributeCache.getInstance(_dbc);
		if (_config._projectionCacheEnabled)
			_existingTable = QueryBuilder.ExistingTable.USE_IF;
		else
			_existingTable = QueryBuilder.ExistingTable.CLEAR;
	}

	public int getLayerTop()
	{
		return GridRect.calcNorm(_layerMax, _scaleLayer);
	}

	public int getLayerBottom()
	{
		int _layerNorm = GridRect.calcNorm(_layerMin, _scaleLayer);
		// If normalization lands below the lowest layer, it moves up one scale step to stay inside
		// the range.
		if (_layerNorm < _layerMin)
			_layerNorm += _scaleLayer;
		return _layerNorm;
	}

	public int getLayerCount()
	{
		// A span in raw layer units that counts both ends: top 20, bottom 8 and scale 4 give 16,
		// which is four layer slices.
		return getLayerTop() - getLayerBottom() + _scaleLayer;
	}

	private String getVolTable(int _lod)
	{
		// Volume vol at lod 2 gives vol_lod2, or b1_vol_lod2 with basin b1.
		String _table = String.format("%s_lod%d", _volTable, _lod);
		if (_basinId != null)	
			_table = String.format("%s_%s", _basinId, _table);
		return _table;
	}
	
	protected String getVolTable()
	{
		return getVolTable(_lod);
	}

	public int getLod()
	{
		return _lod;
	}
	
	protected String getAttribute() throws Exception
	{
		if (_attribName == null)
			throw new Exception("Attribute must be set");
		return _attribName;
	}
	
	public void setAttribute(String _basinId, String _attribName) throws Exception
	{
		// Stored without checks, and a null attribute makes later loads throw.
		this._attribName = _attribName;
		this._basinId = _basinId;
	}

	// The LOD is the smaller log2 of both subsamples, capped at MAX_LOD;
	// each scale is then rounded down to a multiple of 2^lod.
	public void setSubSample(int _xySub, int _layerSub)
	{
		// For xySub 16 and layerSub 32 the logs are 4 and 5, the minimum 4 is capped to lod 3, and
		// the step is 8, so the layer scale is 32 and the xy scale 1600.
		int _layerLod = TileHash.log2(_layerSub);
		int _xyLod = TileHash.log2(_xySub);
		int _minLod = Math.min(_layerLod, _xyLod);
		_lod = Math.min(_minLod, MAX_LOD);
		int _minScale = TileHash.pow2(_lod);
		_scaleLayer = (_layerSub / _minScale * _minScale);
		_scaleXY = (_xySub/_minScale*_minScale) * MAP_SCALE_XY;
		LOG.info("setSubSample: (xy={} layer={}) => (xy={}, layer={}, lod={})", _xySub, _layerSub, _scaleXY,
				_scaleLayer, _lod);
	}

	protected int getSubSample(String _col) throws Exception
	{
		if (_col.equals(PlaneQueryBuilder.COL_SCAN_X))
			return _scaleXY;
		if (_col.equals(PlaneQueryBuilder.COL_SCAN_Y))
			return _scaleXY;
		if (_col.equals(PlaneQueryBuilder.COL_LAYER))
			return _scaleLayer;
		// Any column other than scan_x, scan_y or layer is rejected.
		throw new Exception("Not a valid coordinate column: " + _col);
	}

	protected String getRasterKey() throws Exception
	{
		// Divides the xy factor back out, so xy scale 1600 and layer scale 32 give b1_attr_16_32.
		return String.format("%s_%s_%d_%d", _basinId, _attribName,
				_scaleXY/MAP_SCALE_XY, _scaleLayer);
	}

	public void writeImageBuffer(OutputStream _os, GridRasterizer.ImageFormat _format, String _desc) throws IOException
	{
		_rasterizer.writeImageBuffer(_os, _format, _desc);
	}

	protected void initRasterizer(PlaneQueryBuilder _qb, String _uCol, String _vCol, 
			GridRect _normRect) throws Exception
	{
		int _uScale = getSubSample(_uCol);
		int _vScale = getSubSample(_vCol);
		_qb.setColParams("u", _uCol, _normRect.getX(), _normRect.getXEnd(), _uScale);
		_qb.setColParams("v", _vCol, _normRect.getY(), _normRect.getYEnd(), _vScale);
		_qb.addParam("attribCol", getAttribute());
		_qb.addParam("rasterKey", getRasterKey());
		// A normalized width of 2000 at scale 200 gives 11 pixels, one more than the number of
		// steps.
		int _bufWidth = _normRect.getWidth()/_uScale+1;
		int _bufHeight = _normRect.getHeight()/_vScale+1;
		// Reset before resizing, so nothing from the previous plane stays in the buffer settings.
		_rasterizer.reset();
		_rasterizer.setSize(_bufWidth, _bufHeight);
		// attribute color config stored for base table
		GradientFactory _colorFactory = _attribCache.getColorGradient(getVolTable(0), _attribName);
		_rasterizer.setColorFactory(_colorFactory);
		LOG.info("Init rasterizer: attrib={} color={} size=({}x{})", 
				getAttribute(), _colorFactory.getName(), _bufWidth, _bufHeight);
	}
}
