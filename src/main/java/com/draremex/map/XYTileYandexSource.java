/*
 * Builds tile URLs for map type 2 by appending z, x and y query parameters to the base URL, with
 * the zoom lowered by one, so osmdroid zoom 5 requests z=4.
 */
package com.draremex.map;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

public class XYTileYandexSource extends OnlineTileSourceBase {
    XYTileYandexSource(String aName, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels, String aImageFilenameEnding, String[] aBaseUrl) {
        super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
    }
    @Override
    public String getTileURLString(long pMapTileIndex) {
        return getBaseUrl() + "&" + "z=" + (MapTileIndex.getZoom(pMapTileIndex)-1) + "&x=" + MapTileIndex.getX(pMapTileIndex)
                + "&y=" + MapTileIndex.getY(pMapTileIndex) +
                mImageFilenameEnding;
    }
}
