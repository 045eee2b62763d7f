/*
 * Queries one axis-aligned plane of the volume table and loads the records into the shared
 * rasterizer. setParams maps the orientation to u, v and slice columns, puts the rectangle in
 * ascending order, scales it by the subsample, and fills both the query builder's parameters and
 * the rasterizer's size, colors and flip flags. Then either two steps (a whole-slice projection,
 * then a bounded filter on it) or a single filtered projection produce the records. Batch mode
 * moves the subsample filter into the slice projection and puts B instead of N in that
 * projection's name. loadOrthoRaster reports whether any record was loaded.
 */
package com.talrotix.gvis.plane;

import com.talrotix.gvis.GvisConfig;
import com.talrotix.gvis.rect.GridRect;
import com.talrotix.qbuilder.GenericRecordResults;
import com.talrotix.qbuilder.QueryBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrthoResources extends PlaneResourcesBase
{
	public enum Orientation
	{
		YZ, XZ, XY
	}

	private static final Logger LOG = LoggerFactory.getLogger(OrthoResources.class);
	/**
	 * In the projection path this picks which of the two steps applies the subsample filter.
	 */
	private boolean _batchMode = false;
	/**
	 * Passed to each new query builder before it builds tables.
	 */
	private final int _defaultTTL;
	/**
	 * Chooses the two-step projection path over the single filtered projection.
	 */
	private final boolean _useProjection;

	public OrthoResources(GvisConfig _config) throws Exception
	{
		super(_config);
		_rasterizer.setShowLabel(_config._showOrthoLabel);
		_defaultTTL = _config._orthoTTL;
		_useProjection = _config._enableOrthoProjections;
	}

	// not thread-safe
	public void setBatchMode(boolean _batchMode)
	{
		LOG.debug("Batch mode: {}", _batchMode);
		this._batchMode = _batchMode;
	}

	public boolean loadOrthoRaster(Orientation _orient, int _slicePos, GridRect _rect) throws Exception
	{
		LOG.info("loadOrthoRaster-{}@{}: {} {}", _orient, _slicePos, _rect, _rect.formatBounds());
		
		PlaneQueryBuilder _qb = new PlaneQueryBuilder(_dbc); 
		_qb.setTTL(_defaultTTL);
		// Must run before any table name is built, since the names use the ${...} values it
		// stores.
		setParams(_qb, _orient, _slicePos, _rect);
		long _startTime = System.currentTimeMillis();
		GenericRecordResults _rasterResults;
		if (_useProjection)
		{
			String _planeTable = createPlaneProj(_qb);
			_rasterResults = createRangeProj(_planeTable, _qb);
		}
		else
		{
			_rasterResults = createOrthoFilter(_qb);
		}
		// Execution time covers building the tables, and fetch time covers reading the results
		// into the rasterizer.
		float _execSeconds = (System.currentTimeMillis() - _startTime) / 1000.0f;
		_startTime = System.currentTimeMillis();
		long _recordCount = _rasterizer.loadImageBuffer(_rasterResults);
		float _fetchSeconds = (System.currentTimeMillis() - _startTime) / 1000.0f;

		LOG.info("Total Records: {} (fetch/exec/total {}/{}/{} sec)", _recordCount, 
				_fetchSeconds, _execSeconds, _fetchSeconds+_execSeconds);

		// Zero records means the plane has no data, which OrthoCache uses to decide whether to
		// keep a depth file.
		if (_recordCount==0)
			return false;
		
		return true;
	}

	private void setParams(PlaneQueryBuilder _qb, Orientation _orient, int _slicePos, GridRect _rect) 
			throws Exception
	{
		GridRect _normRect = _rect;
		boolean _uFlip = false;
		boolean _vFlip = false;
		boolean _showContour = false;
		// A rectangle given with a start past its end is turned around for the query, and the flag
		// is passed to the rasterizer's setFlip.
		if (_rect.getX() > _rect.getXEnd())
		{
			_normRect = _normRect.flipX();
			_uFlip = !_uFlip;
		}
		if (_rect.getY() > _rect.getYEnd())
		{
			_normRect = _normRect.flipY();
			_vFlip = !_vFlip;
		}

		// The slice column is the axis perpendicular to the plane; only the horizontal XY plane
		// turns on contours.
		String _uCol, _vCol, _sliceCol;
		if (_orient == Orientation.YZ)
		{
			_uCol = PlaneQueryBuilder.COL_SCAN_Y;
			_vCol = PlaneQueryBuilder.COL_LAYER;
			_sliceCol = PlaneQueryBuilder.COL_SCAN_X;
		}
		else if (_orient == Orientation.XZ)
		{
			_uCol = PlaneQueryBuilder.COL_SCAN_X;
			_vCol = PlaneQueryBuilder.COL_LAYER;
			_sliceCol = PlaneQueryBuilder.COL_SCAN_Y;
		}
		else
		{
			_uCol = PlaneQueryBuilder.COL_SCAN_X;
			_vCol = PlaneQueryBuilder.COL_SCAN_Y;
			_sliceCol = PlaneQueryBuilder.COL_LAYER;
			_showContour = true;
		}

		int _subSampleU = getSubSample(_uCol);
		int _subSampleV = getSubSample(_vCol);
		int _subSampleSlice = getSubSample(_sliceCol);
		// The slice position uses the slice column's own scale, which is the layer scale for XY
		// but the xy scale for YZ and XZ.
		int _slicePosNorm = GridRect.calcNorm(_slicePos, _subSampleSlice);

		// Scaled after flipping, so its bounds are already ascending.
		_normRect = _normRect.normScale(_subSampleU, _subSampleV);
		
		LOG.debug("normalized rect: {} {}", _normRect, _normRect.formatBounds());
		_qb.addParam("orient", _orient.toString());
		_qb.addParam("batch", _batchMode ? "B" : "N");
		_qb.addParam("sliceCol", _sliceCol);
		_qb.addParam("slicePos", _slicePosNorm);

		initRasterizer(_qb, _uCol, _vCol, _normRect);
		// Set after initRasterizer because that call installs a new color factory, which would not
		// carry a contour setting made earlier.
		_rasterizer.getColorFactory().setShowContour(_showContour);
		_rasterizer.setFlip(_uFlip, _vFlip);
	}

	private GenericRecordResults createOrthoFilter(PlaneQueryBuilder _qb) throws Exception
	{
		// The name includes the bounds, so each rectangle gets its own table. The parameter map
		// belongs to PlaneQueryBuilder and survives the reset that follows.
		String _planeTable = _qb.replace("PLANEF_${rasterKey}_${orient}_${slicePos}_${uStart}_${uEnd}_${vStart}_${vEnd}");

		_qb.reset();
		_qb.addSourceTable(getVolTable());
		_qb.addRasterColumns();
		_qb.addFilterSubsample();
		_qb.addFilterBounds("uCol", "uStart", "uEnd");
		_qb.addFilterBounds("vCol", "vStart", "vEnd");
		_qb.addFilterEquals("sliceCol", "slicePos");

		// _existingTable decides whether an existing table of that name is reused or cleared.
		QueryBuilder _qbResult = _qb.createProjection(_planeTable, _existingTable);
		return _qbResult.getResults();
	}
	
	private String createPlaneProj(PlaneQueryBuilder _qb) throws Exception
	{
		// The name has no bounds, so one projection per slice serves any rectangle in it; the
		// batch flag keeps the subsampled and full variants apart.
		String _planeTable = _qb.replace("PLANE_${rasterKey}_${orient}_${batch}_${slicePos}");
		
		_qb.reset();
		_qb.addSourceTable(getVolTable());
		_qb.addColumn("z");
		_qb.addColumn("${attribCol}");
		_qb.addColumn("${uCol}");
		_qb.addColumn("${vCol}");
		_qb.addFilterEquals("sliceCol", "slicePos");

		// In batch mode the whole slice is thinned once here, instead of once per rectangle.
		if (_batchMode)
			_qb.addFilterSubsample();
		
		_qb.createProjection(_planeTable, _existingTable);
		return _planeTable;
	}

	private GenericRecordResults createRangeProj(String _inTable, PlaneQueryBuilder _qb) throws Exception
	{
		_qb.reset();
		_qb.addSourceTable(_inTable);

		_qb.addRasterColumns();
		_qb.addFilterBounds("uCol", "uStart", "uEnd");
		_qb.addFilterBounds("vCol", "vStart", "vEnd");

		// Exactly one of the two steps applies the subsample filter, depending on batch mode.
		if (!_batchMode)
			_qb.addFilterSubsample();

		// For input PLANE_k_XY_N_40 with u 0..2000 and v 0..1000 this gives
		// PLANE_k_XY_N_40_0_2000_0_1000.
		String _rasterTable = _qb.replace(_inTable + "_${uStart}_${uEnd}_${vStart}_${vEnd}");
		
		QueryBuilder _qbResult = _qb.createFilter(_rasterTable, _existingTable);
		return _qbResult.getResults();
	}
}
