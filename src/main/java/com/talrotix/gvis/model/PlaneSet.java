/*
 * Builds a series of slices against one shared GvisModeler by calling the subclass's getModel once
 * for each index from 0 to _divisions-1. renderToFiles writes the modeler's glTF after each slice
 * as its own zip entry named base-index.gltf. renderComposite only builds the slices and leaves
 * writing to the caller. Both turn off the ortho cache's batch mode first. Each subclass
 * re-centers the modeler on the same rect for each slice and picks either a terrain layer or an
 * XZ/YZ vertical slice position.
 */
package com.talrotix.gvis.model;

import com.talrotix.gvis.plane.OrthoResources;
import com.talrotix.gvis.rect.GridRect;
import com.talrotix.mesh.GltfWriter;
import com.talrotix.mesh.MeshBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders sets of models to a zip file or into a single composite model.
 */
public abstract class PlaneSet {

	private static final Logger LOG = 
			LoggerFactory.getLogger(PlaneSet.class);
	
	/**
	 * Slice count; getModel implementations interpolate slice indices over _divisions-1 steps.
	 */
	protected final int _divisions;
	protected final GridRect _xyRect;
		
	public PlaneSet(GridRect _xyRect, int _divisions) {
		this._xyRect = _xyRect;
		this._divisions = _divisions;
	}
	
	public int getDivisions() {
		return _divisions;
	}
	
	public GridRect getRect() {
		return _xyRect;
	}
	
	public abstract void getModel(GvisModeler _modeler, int _sliceIdx) throws Exception;
	
	// Rendering //
	
	public static void logTime(long _timeMs) {
		// Integer division truncates, and seconds are not zero-padded, e.g. 125400 ms logs "2:5".
		long _totalTime = _timeMs / 1000L;
		long _minutes = _totalTime / 60;
		long _seconds = _totalTime % 60;
		LOG.info("Total time: {}:{}", _minutes, _seconds);
	}
	
	/**
	 * Renders the provided models to a single zip file of GLTF objects.
	 */
	public void renderToFiles(GvisModeler _modeler, File _outZip) throws Exception {
		LOG.info("Creating plane set: {}", getRect().formatBounds());
		_modeler.getOrthoResources().setBatchMode(false);
		
		String _baseName = FilenameUtils.getBaseName(_outZip.getName());
		// The file stream is opened outside the try; closing the ZipOutputStream closes it as
		// well.
		FileOutputStream _fOut = new FileOutputStream(_outZip);

		long _startTime = System.currentTimeMillis();
		try(ZipOutputStream _zOut = new ZipOutputStream(_fOut)) {
			for (int _sliceIdx = 0; _sliceIdx < getDivisions(); _sliceIdx++) {
				getModel(_modeler, _sliceIdx);
				
				// The "gltf" extension is what GvisModeler.writeGltf passes to GltfFormat.valueOf.
				String _fileName = String.format("%s-%d.gltf", _baseName, _sliceIdx);
				_modeler.writeGltf(_zOut, _fileName);
			}
		}
		
		logTime(System.currentTimeMillis() - _startTime);
		LOG.info("Wrote: {}", _outZip.getAbsolutePath());
	}
	
	public void renderComposite(GvisModeler _modeler) throws Exception {
		LOG.info("Creating plane set: {}", getRect().formatBounds());
		_modeler.getOrthoResources().setBatchMode(false);
		
		for(int _sliceIdx = 0; _sliceIdx < getDivisions(); _sliceIdx++) {
			LOG.info("Rendering plane: {}/{}", _sliceIdx+1, getDivisions());
			getModel(_modeler, _sliceIdx);
		}
	}
	
	/**
	 * Renders sets of planes about the x-y axis.
	 */
	public static class PlaneXYSet extends PlaneSet {

		public PlaneXYSet(GridRect _xyRect, int _posDiv) {
			super(_xyRect, _posDiv);
		}
		
		public void getModel(GvisModeler _modeler, int _sliceIdx) throws Exception {
			// filter layer
			int _layerTop = _modeler.getOrthoResources().getLayerTop();
			int _layerBottom = _modeler.getOrthoResources().getLayerBottom();
			// Like the rows of a vertical plane, slice indices are spread over the layer range and
			// shifted up by _layerBottom.
			int _layer = MeshBuilder.interpInt(_divisions-1, _layerTop-_layerBottom, _sliceIdx);
			_layer += _layerBottom; // bias to bottom
			
			// build plane
			_modeler.centerAbout(_xyRect);
			_modeler.setAlphaMode(GltfWriter.AlphaMode.OPAQUE_DS);
			_modeler.addTerrain(_xyRect, _layer);
		}
	}
		
	/**
	 * Renders sets of planes about the x-z axis.
	 */
	public static class PlaneXZSet extends PlaneSet {

		public PlaneXZSet(GridRect _xyRect, int _layerDiv) {
			super(_xyRect, _layerDiv);
		}
		
		public void getModel(GvisModeler _modeler, int _sliceIdx) throws Exception {
			// The slice position is interpolated over the rect height and offset by its y origin.
			int _yPos = MeshBuilder.interpInt(
					_divisions - 1, 
					_xyRect.getHeight().intValue(), 
					_sliceIdx) + _xyRect.getY();
			
			_modeler.centerAbout(_xyRect);
			_modeler.setAlphaMode(GltfWriter.AlphaMode.OPAQUE_DS);
			// Passing XEnd as start and X as end gives a negative width in addVerticalPlane.
			_modeler.addVerticalPlane(
					OrthoResources.Orientation.XZ, _yPos, 
					_xyRect.getXEnd(), 
					_xyRect.getX());
		}
	}
	
	/**
	 * Renders sets of planes about the y-z axis.
	 */
	public static class PlaneYZSet extends PlaneSet {

		public PlaneYZSet(GridRect _xyRect, int _layerDiv) {
			super(_xyRect, _layerDiv);
		}
		
		public void getModel(GvisModeler _modeler, int _sliceIdx) throws Exception {
			// Same interpolation as PlaneXZSet, but across the rect's width and offset by its x
			// origin.
			int _xPos = MeshBuilder.interpInt(
					_divisions - 1, 
					_xyRect.getWidth().intValue(), 
					_sliceIdx) + _xyRect.getX();
			
			_modeler.centerAbout(_xyRect);
			_modeler.setAlphaMode(GltfWriter.AlphaMode.OPAQUE_DS);
			_modeler.addVerticalPlane(
					OrthoResources.Orientation.YZ, _xPos, 
					_xyRect.getYEnd(), 
					_xyRect.getY());
		}
	}
}
