/*
 * Checks that BasinResources reads one basin row and merges its layer range into a config. It
 * checks that GradientFactory turns values into levels through a logistic curve and levels into
 * HSB colours. It also checks that AttributeMetadata gives each attribute its own colour factory.
 */
package com.talrotix.gvis.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrotix.gvis.GvisConfig;
import com.talrotix.gvis.TestVolume;

import java.awt.Color;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class ResourcesTest {
	
	@Test
	public void basinResourcesMergesTheLayersOfItsBasin() throws Exception {
		GvisConfig _config = TestVolume.config();
		BasinResources.BasinRecord _basin = new BasinResources.BasinRecord();
		_basin.feature_id = 9L;
		_basin.basin = "Test basin";
		_basin.wkt = "POINT(0 0)";
		_basin.basin_id = "T9";
		_basin.layer_top = 120;
		// The table holds one row keyed T9, and layer_top is the only layer field set.
		TestVolume.writeTable(_config._dbc, "basins", List.of(_basin));
		
		_config._layerBottom = 7;
		new BasinResources(_config._dbc, "T9").mergeConfig(_config);
		assertEquals(120, _config._layerTop);
		// A null layer_bottom leaves the setting as it was
		assertEquals(7, _config._layerBottom);
		
		// An unknown key fails in the constructor, before any merge.
		Exception _ex = assertThrows(Exception.class, () -> new BasinResources(_config._dbc, "NONE"));
		assertEquals("No basin record found for key: NONE", _ex.getMessage());
	}
	
	@Test
	public void gradientFactoryNormalizesAndLooksUpColours() throws Exception {
		GradientFactory _factory = GradientFactory.create(GradientFactory.GRADIENT_HSB);
		assertEquals(0.5, _factory.getNormalize(0), 1e-9);
		
		// Offset by mean + stdv * skew and scaled by 1 / stdv
		_factory.setNormalize(14, 2, 0.5);
		// 15 - (14 + 2 x 0.5) = 0, which is the midpoint of the curve.
		assertEquals(0.5, _factory.getNormalize(15), 1e-9);
		// (17 - 15) / 2 = 1, so the result is the logistic of 1.
		assertEquals(1 / (1 + Math.exp(-1)), _factory.getNormalize(17), 1e-9);
		
		assertEquals(new Color(Color.HSBtoRGB(0.5f, 0.75f, 0.95f)), _factory.lookupColor(0.5));
		// A level that rounds to the gradient length takes the last colour
		assertEquals(new Color(Color.HSBtoRGB(255 / 256f, 0.75f, 0.95f)), _factory.lookupColor(0.999));
		
		assertThrows(Exception.class, () -> GradientFactory.create("NoSuchPalette"));
	}
	
	@Test
	public void colorFactoriesOfAttributesThatShareAColormapKeepTheirOwnStatistics() throws Exception {
		GvisConfig _config = TestVolume.config();
		AttributeMetadata.AttribInfo _low = new AttributeMetadata.AttribInfo();
		_low.stdv = 1;
		AttributeMetadata.AttribInfo _high = new AttributeMetadata.AttribInfo();
		_high.stdv = 1;
		_high.mean = 100;
		AttributeMetadata.setMetadata(_config._dbc, "shared_colormap", Map.of("low", _low, "high", _high));
		
		// Neither has a colormap, so both fall back to HSB
		AttributeMetadata _metadata = new AttributeMetadata(_config._dbc, "shared_colormap");
		// The factory for low is taken first. If the call for high overwrote shared statistics,
		// low would no longer map its mean of 0 to 0.5.
		GradientFactory _lowColors = _metadata.getColorFactory("low");
		assertEquals(0.5, _metadata.getColorFactory("high").getNormalize(100), 1e-9);
		assertEquals(0.5, _lowColors.getNormalize(0), 1e-9);
	}
}
