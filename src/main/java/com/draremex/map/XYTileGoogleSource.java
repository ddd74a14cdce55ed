/*
 * Builds tile addresses by appending layer, x, y and zoom as query parameters to the base address.
 */
package com.draremex.map;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

public class XYTileGoogleSource extends OnlineTileSourceBase {
    XYTileGoogleSource(String aName, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels, String aImageFilenameEnding, String[] aBaseUrl) {
        super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
    }
    /**
     * For x 17, y 11 and zoom 5, the address ends with "&lyrs=m&x=17&y=11&z=5", followed by the
     * image ending.
     */
    @Override
    public String getTileURLString(long pMapTileIndex) {
        // The base URL already holds the language query; lyrs=m is the road map.
        return getBaseUrl() + "&lyrs=m&x=" + MapTileIndex.getX(pMapTileIndex) + "&y=" + MapTileIndex.getY(pMapTileIndex)
                + "&z=" + MapTileIndex.getZoom(pMapTileIndex) + mImageFilenameEnding;
    }
}
