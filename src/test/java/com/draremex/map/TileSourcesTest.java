/*
 * Builds the tile source for each map type through TileSourceMap and checks its URL for tile x
 * 598, y 345 at zoom 10. Visicom's y of 678 is 1023 − 345. Map type 5 fills the {z}/{x}/{y}
 * template set in Global_vars, or appends z/x/y when the template has none.
 */
package com.draremex.map;

import static org.junit.Assert.assertEquals;

import com.draremex.data.Global_vars;

import org.junit.Test;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

import java.util.Locale;

public class TileSourcesTest {

	private final Global_vars gv = new Global_vars();

	@Test
	public void eachTileSourceBuildsItsTileUrl() {
		Locale before = Locale.getDefault();
		// The Google and Visicom URLs carry the language (hl=en, base_en), so the default locale
		// is pinned here and restored in finally.
		Locale.setDefault(Locale.ENGLISH);
		try {
			assertEquals("http://mt1.google.com/vt/hl=en&lyrs=m&x=598&y=345&z=10", url(1));
			// Visicom counts y from the bottom
			assertEquals("http://tms1.visicom.ua/2.0.0/planet3/base_en/10/598/678.png", url(3));
		} finally {
			Locale.setDefault(before);
		}
		gv.setMapslocalTiles("http://tiles.example/{z}/{x}/{y}.png");
		assertEquals("http://tiles.example/10/598/345.png", url(5));
		gv.setMapslocalTiles("http://tiles.example/");
		assertEquals("http://tiles.example/10/598/345", url(5));
	}

	private String url(int mapType) {
		gv.setMap_type(mapType);
		return ((OnlineTileSourceBase) new TileSourceMap(gv).getTileSourceMap()).getTileURLString(MapTileIndex.getTileIndex(10, 598, 345));
	}
}
