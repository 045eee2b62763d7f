/*
 * Renders one orthogonal plane into an image and a depth grid, and reuses earlier results kept on
 * disk. Each load builds two file names, a PNG and a serialized float grid, from the orientation,
 * slice position, rectangle and raster key. When file caching is on and both files exist, only the
 * grid is read back. Otherwise the inherited query path fills the rasterizer, the image is
 * written, and the grid is saved only if records were found. getImageFile and getZBuffer return
 * what the most recent load produced.
 */
package com.talrotix.gvis.plane;

import com.talrotix.gvis.GvisConfig;
import com.talrotix.gvis.rect.GridRect;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrthoCache extends OrthoResources
{
	private static final Logger LOG = LoggerFactory.getLogger(OrthoCache.class);
	private static final String IMAGE_EXTENSION = "png";
	private static final String BIN_EXTENSION = "bin";
	/**
	 * Either deserialized from the bin file or taken from the rasterizer, depending on which
	 * branch the last load took.
	 */
	private float[][] _zBuffer;
	private File _imgFile;
	/**
	 * Relative to the process working directory until setBasePath is called, and file names
	 * resolve against it at load time.
	 */
	private File _workPath = new File("out");
	private final boolean _fileCacheEnabled;

	public OrthoCache(GvisConfig _config) throws Exception
	{
		super(_config);
		_fileCacheEnabled = _config._fileCacheEnabled;
	}

	// not thread-safe
	public void setBasePath(File _workPath)
	{
		// Missing directories are created with their parents, and the path is stored in either
		// case.
		if (!_workPath.exists())
		{
			LOG.info("Creating cache directory: {}", _workPath.getAbsolutePath());
			_workPath.mkdirs();
		}
		this._workPath = _workPath;
	}
	
	public File getImageFile()
	{
		return _imgFile;
	}
	
	public float[][] getZBuffer()
	{
		return _zBuffer;
	}

	public void loadVerticalResources(Orientation _orient, int _slicePos, int _start, int _end) throws Exception
	{
		// The v range runs from the normalized top layer to the bottom layer, so a vertical slice
		// spans every layer at the current layer subsample.
		GridRect _rect = GridRect.fromBounds(_start, getLayerTop(), _end, getLayerBottom());
		loadResources(_orient, _slicePos, _rect);
	}

	public void loadTerrainResources(GridRect _rect, int _layer) throws Exception
	{
		// Terrain always uses the XY plane with the layer as slice position, and an empty result
		// becomes an exception here.
		if (!loadResources(Orientation.XY, _layer, _rect))
			throw new Exception("Bounding rectangle has no data: " + _rect.formatBounds());
	}
	
	public boolean loadResources(Orientation _orient, int _slicePos, GridRect _rect) throws Exception 
	{
		File _binFile = getPlaneFile(_orient, _slicePos, _rect, BIN_EXTENSION);
		// Set before the branch, so getImageFile points at this call's image on both the cache and
		// query paths.
		_imgFile = getPlaneFile(_orient, _slicePos, _rect, IMAGE_EXTENSION);
		// On a hit the database and rasterizer are not touched at all; both files must be present.
		if (_fileCacheEnabled && _binFile.exists() && _imgFile.exists())
		{
			loadZBuffer(_binFile);
			return true;
		}
		else
		{
			boolean _hasData = loadOrthoRaster(_orient, _slicePos, _rect);
			// The image is written even when no records came back; the label holds orientation,
			// attribute, slice position and rectangle origin.
			_rasterizer.writeImageBuffer(_imgFile,
					String.format("%s-%s %d,%d,%d", _orient, getAttribute(), _slicePos, _rect.getX(), _rect.getY()));
			_zBuffer = _rasterizer.getZBuffer();
			// Without data no z buffer file is kept, so a later call loads again and finds no data.
			if (_hasData)
				saveZBuffer(_binFile);
			return _hasData;
		}
	}
	
	/**
	 * Reads back the single float[][] object that saveZBuffer wrote.
	 */
	private void loadZBuffer(File _binFile) throws IOException, ClassNotFoundException
	{
		LOG.info("Loading {}", _binFile.getAbsolutePath());
		try (FileInputStream _fis = new FileInputStream(_binFile))
		{
			try (ObjectInputStream _ois = new ObjectInputStream(_fis))
			{
				_zBuffer = (float[][]) _ois.readObject();
			}
		}
	}

	private void saveZBuffer(File _binFile) throws IOException
	{
		LOG.debug("Saving {}", _binFile.getAbsolutePath());
		try (FileOutputStream _fos = new FileOutputStream(_binFile))
		{
			try (ObjectOutputStream _oos = new ObjectOutputStream(_fos))
			{
				_oos.writeObject(_zBuffer);
			}
		}
	}

	private File getPlaneFile(Orientation _orient, int _slicePos, GridRect _rect, String _type) throws Exception
	{
		// With raster key b1_attr_16_32 and slice 40 the name is PLANE_XY_b1_attr_16_32_40_
		// followed by the rectangle's file form, so any change in subsample or attribute yields a
		// different file.
		String _resourceName = String.format("PLANE_%s_%s_%d_%s", _orient.toString(), getRasterKey(),
				_slicePos, _rect.formatFile());
		return new File(_workPath, String.format("%s.%s", _resourceName, _type));
	}
}
