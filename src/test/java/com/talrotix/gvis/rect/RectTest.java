/*
 * Checks how TileHash turns coordinates and strings into tile indices and origins. It also checks
 * how GridRect rounds to a grid, splits into cells and measures its diagonal.
 */
package com.talrotix.gvis.rect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

public class RectTest {
	
	@Test
	public void tileHashFromCoordsPutsATileEdgeInTheTileBelow() {
		// Tiles at lod 0 are 25600 wide. x = 25600 lies on an edge and maps to index 0, while y =
		// 25601 maps to 1.
		TileHash _hash = TileHash.fromCoords(0, 25600, 25601);
		assertEquals(0, _hash._xHash);
		assertEquals(1, _hash._yHash);
		assertEquals(0, TileHash.fromCoords(0, 0, 0)._xHash);
		// Tiles at lod 1 are 51200 wide, so x = 102400 maps to index 1, printed as its origin
		// 51200.
		assertEquals("1-51200-0", TileHash.fromCoords(1, 102400, 1).toString());
	}
	
	@Test
	public void tileHashFromStringTakesOnlyTileOrigins() throws Exception {
		TileHash _hash = TileHash.fromString("1-51200-102400");
		assertEquals(1, _hash._lod);
		assertEquals(1, _hash._xHash);
		assertEquals(2, _hash._yHash);
		assertEquals("1-51200-102400", _hash.toString());
		assertEquals(new GridRect(51200, 102400, 51200, 51200).formatBounds(), _hash.getRect().formatBounds());
		
		// Too few parts, an origin off the tile grid and a negative origin are all rejected.
		assertThrows(Exception.class, () -> TileHash.fromString("1-51200"));
		assertThrows(Exception.class, () -> TileHash.fromString("1-51201-0"));
		assertThrows(Exception.class, () -> TileHash.fromString("0--25600-0"));
	}
	
	@Test
	public void gridRectNormScaleAndSubRectTruncate() {
		// Each value is cut toward zero to a multiple of 100: 257 to 200, -257 to -200, 1050 to
		// 1000 and 99 to 0.
		assertEquals("[1000x0]@(200,-200)", new GridRect(257, -257, 1050, 99).normScale(100, 100).toString());
		// Width 10 in 3 cells gives cells of 3, the remainder left out
		assertEquals("[3x3]@(3,6)", new GridRect(0, 0, 10, 10).getSubRect(1, 2, 3, 3).toString());
	}
	
	@Test
	public void gridRectDiagSizeOfATileAtLodOne() {
		// 51200 x sqrt(2) = 72407.7, which rounds to 72408.
		assertEquals(72408, new GridRect(51200, 51200).getDiagSize());
	}
}
