/*
 * Exercises the subsampling rules of PlaneResourcesBase, the JPEG output of GridRasterizer to a
 * file and to a stream, and the error OrthoCache gives for a rectangle without terrain data. Each
 * test builds its own config from TestVolume and changes only the fields it needs.
 */
package com.talrotix.gvis.plane;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrotix.gvis.GvisConfig;
import com.talrotix.gvis.TestVolume;
import com.talrotix.gvis.rect.GridRect;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PlaneTest {
	
	@Test
	public void setSubSampleRoundsScalesToTheLodAndBoundsTheLayers() throws Exception {
		GvisConfig _config = TestVolume.config();
		// A top of 299 is odd, so the layer step of 2 chosen below must round it down to 298.
		_config._layerTop = 299;
		PlaneResourcesBase _resources = new PlaneResourcesBase(_config);
		
		// Scales 4 and 3 are expected to give lod 1, an x step of 400 and a layer step of 2.
		_resources.setSubSample(4, 3);
		assertEquals(1, _resources.getLod());
		assertEquals(400, _resources.getSubSample(PlaneQueryBuilder.COL_SCAN_X));
		assertEquals(2, _resources.getSubSample(PlaneQueryBuilder.COL_LAYER));
		assertEquals(298, _resources.getLayerTop());
		// Layer 1 rounds down to 0, below the bottom, so the next multiple is taken
		assertEquals(2, _resources.getLayerBottom());
		assertEquals(298, _resources.getLayerCount());
		
		_resources.setSubSample(16, 16);
		// A scale of 16 goes past the highest lod, so the lod is capped at MAX_LOD while the layer
		// step stays 16.
		assertEquals(PlaneResourcesBase.MAX_LOD, _resources.getLod());
		assertEquals(16, _resources.getSubSample(PlaneQueryBuilder.COL_LAYER));
		// Only known columns have a step, so "z" raises an exception.
		assertThrows(Exception.class, () -> _resources.getSubSample("z"));
	}
	
	@Test
	public void gridRasterizerWritesJpegImages(@TempDir Path _dir) throws Exception {
		GridRasterizer _rasterizer = new GridRasterizer(TestVolume.config());
		_rasterizer.setSize(40, 20);
		
		File _jpgFile = _dir.resolve("plane.jpg").toFile();
		_rasterizer.writeImageBuffer(_jpgFile, "label");
		assertEquals(40, ImageIO.read(_jpgFile).getWidth());
		
		ByteArrayOutputStream _bos = new ByteArrayOutputStream();
		_rasterizer.writeImageBuffer(_bos, GridRasterizer.ImageFormat.JPEG, null);
		assertEquals(20, ImageIO.read(new ByteArrayInputStream(_bos.toByteArray())).getHeight());
		
		// A .gif target must fail with IOException, while the .jpg target above is written as a
		// readable 40-pixel-wide image.
		assertThrows(IOException.class, () -> _rasterizer.writeImageBuffer(_dir.resolve("plane.gif").toFile(), null));
	}
	
	@Test
	public void orthoCacheFindsNoDataInAnEmptyTerrainRectEachTime(@TempDir Path _dir) throws Exception {
		GvisConfig _config = TestVolume.config();
		// With the file cache on, the second call can be answered from what the first call stored.
		_config._fileCacheEnabled = true;
		OrthoCache _cache = new OrthoCache(_config);
		_cache.setBasePath(_dir.resolve("cache").toFile());
		_cache.setAttribute(TestVolume.BASIN_ID, TestVolume.ATTRIB);
		
		GridRect _empty = new GridRect(0, 0, 1000, 1000);
		assertThrows(Exception.class, () -> _cache.loadTerrainResources(_empty, 10));
		// The repeated call must still fail, with a message naming the rectangle's bounds.
		Exception _ex = assertThrows(Exception.class, () -> _cache.loadTerrainResources(_empty, 10));
		assertEquals("Bounding rectangle has no data: " + _empty.formatBounds(), _ex.getMessage());
	}
}
