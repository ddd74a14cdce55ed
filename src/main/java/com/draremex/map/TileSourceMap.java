/*
 * Chooses the osmdroid tile source for the map from the map type held in Global_vars. Types 1 to 5
 * each build a one-element base-URL array and wrap it in a source class that turns tile indexes
 * into URLs. Any other type falls back to the library's MAPNIK source. Every custom source covers
 * zoom 1 to 18 with 256-pixel tiles.
 */
package com.draremex.map;

import com.draremex.data.Global_vars;

import java.util.Locale;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

public class TileSourceMap {
    Global_vars gv;

    public TileSourceMap(Global_vars gv) {
        this.gv = gv;
    }

    public ITileSource getTileSourceMap(){
        // The MAPNIK default is overwritten by every branch below, including the final else, so
        // this value is never returned as it stands.
        OnlineTileSourceBase base = TileSourceFactory.MAPNIK;
        // Google
        if (gv.getMap_type() ==1) {
            // The device language code is embedded in the base URL as the hl parameter.
            String google_lang = Locale.getDefault().getLanguage();
            String baseUrls[] = new String[] {"http://mt1.google.com/vt/hl=" + google_lang};
            base = new XYTileGoogleSource("Google", 1, 18, 256, "", baseUrls);
            // Яндекс Схема
        } else if (gv.getMap_type() == 2){
            String baseUrls[] = new String[] {"http://vec01.maps.yandex.net/tiles?l=map"};
            base = new XYTileYandexSource("Yandex", 1, 18, 256, "", baseUrls);
            // Visicom
        } else if (gv.getMap_type() == 3){
            String lang = Locale.getDefault().getLanguage();
            String lang_file = "base";
            // Only en, ru and uk have their own label set; any other language, for example de,
            // falls through to plain base.
            if (lang.equals("en")){
                lang_file = "base_en";
            } else if (lang.equals("ru")){
                lang_file = "base_ru";
            } else if (lang.equals("uk")){
                lang_file = "base_uk";
            } else {
                lang_file = "base";
            }
            String baseUrls[] = new String[] {"http://tms1.visicom.ua/2.0.0/planet3/" + lang_file +"/"};
            base = new XYTileVisicomSource("Visicom", 1, 18, 256, ".png", baseUrls);
            // локальный сервер с тайлами OSM
        } else if (gv.getMap_type() ==4){
            // Here gv.getMapslocalTiles() is used as a host, with the osm_tiles path and a .png
            // ending added, while type 5 takes the same value as the whole base URL.
            String baseUrls[] = new String[] {"http://" + gv.getMapslocalTiles() + "/osm_tiles/"};
            base = new XYTileSource("LocalServer", 1, 18, 256, ".png", baseUrls);
            // локальный сервер
        } else if (gv.getMap_type() ==5){
            String baseUrls[] = new String[] {gv.getMapslocalTiles()};
            base = new XYTileCustomSource("LocalServer", 1, 18, 256, "", baseUrls);
        }
        // все остальное - стандартная карта OSM Mapnik
        else {
            base = TileSourceFactory.MAPNIK;
        }


        return base;
    }
}
