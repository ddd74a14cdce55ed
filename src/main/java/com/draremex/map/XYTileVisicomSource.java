/*
 * Builds tile addresses in zoom/x/y form, with the row number flipped from osmdroid's top-down
 * count.
 */
package com.draremex.map;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

public class XYTileVisicomSource extends OnlineTileSourceBase {
    XYTileVisicomSource(String aName, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels, String aImageFilenameEnding, String[] aBaseUrl) {
        super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
    }
    @Override
    public String getTileURLString(long pMapTileIndex) {
        // Visicom serves TMS tiles: y counts from the bottom.
        int zoom = MapTileIndex.getZoom(pMapTileIndex);
        // At zoom 2 there are 4 rows, so osmdroid's top row, y 0, becomes 3, and y 3 becomes 0.
        return getBaseUrl() + zoom + "/" + MapTileIndex.getX(pMapTileIndex) + "/"
                + ((1 << zoom) - 1 - MapTileIndex.getY(pMapTileIndex)) + mImageFilenameEnding;
    }
}
