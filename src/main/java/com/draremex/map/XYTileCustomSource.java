/*
 * Builds tile addresses for a configured server whose base address may or may not contain
 * placeholders.
 */
package com.draremex.map;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

public class XYTileCustomSource extends OnlineTileSourceBase {
    XYTileCustomSource(String aName, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels, String aImageFilenameEnding, String[] aBaseUrl) {
        super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
    }
    @Override
    public String getTileURLString(long pMapTileIndex) {
        // The server's base URL may hold {z}, {x} and {y}; otherwise "z/x/y" is added to it.
        String url = getBaseUrl();
        // Only {z} is looked for, so a base with {z} but no {x} or {y} is used as it is. With
        // ending ".png", zoom 5, x 17 and y 11, a plain base gets "5/17/11.png" appended.
        if (!url.contains("{z}")) url += "{z}/{x}/{y}" + mImageFilenameEnding;
        return url.replace("{z}", "" + MapTileIndex.getZoom(pMapTileIndex)).replace("{x}", "" + MapTileIndex.getX(pMapTileIndex))
                .replace("{y}", "" + MapTileIndex.getY(pMapTileIndex));
    }
}
