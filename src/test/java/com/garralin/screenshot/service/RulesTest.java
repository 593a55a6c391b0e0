/*
 * Unit tests on a bare MainService outside Spring. They cover resolution from a scale denominator
 * per SRID and matrix-set flag, tile index ranges on degree and metre grids, and the matrix set
 * picked from WMTS capabilities. They also cover image decoding and Param.clear. Each resolution
 * expectation is the scale times a factor, so a change of flag or SRID shows as a different
 * factor.
 */
package com.garralin.screenshot.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.garralin.screenshot.cs.Param;
import com.garralin.screenshot.cs.ServiceInfo;
import com.garralin.screenshot.cs.TileInfo;
import com.garralin.screenshot.dto.MatrixCache;
import com.garralin.screenshot.dto.MatrixDTO;
import com.garralin.screenshot.dto.ServiceDTO;
import com.vividsolutions.jts.geom.Envelope;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * The rules the jobs rest on: resolutions, tile ranges, matrix sets, decoding, clean-up.
 */
class RulesTest {

    /**
     * Built with new, so none of these checks go through the Spring context.
     */
    final MainService mainService = new MainService();

    @Test
    void resolutionFollowsFlagAndDegreesOrMetres() {
        double scale = 1e8;
        // The degree SRIDs 4326 and 4490 give tiny per-degree factors, and the metre SRIDs 3857,
        // 102100 and 900913 give metres a pixel.
        assertEquals(scale * 2.3767925225662332e-09, mainService.getResolution(scale, 4326, "guobiao"));
        assertEquals(scale * 0.0002645833333333333, mainService.getResolution(scale, 3857, "guobiao"));
        assertEquals(scale * 2.5152827955346595e-09, mainService.getResolution(scale, 4490, "guobiao028mm"));
        // The flags default and guobiao028mm share one degree factor, and default028mm and esri101
        // each differ slightly from it.
        assertEquals(scale * 2.5152827955346595e-09, mainService.getResolution(scale, 4326, "default"));
        // default028mm on a metre SRID gives exactly 0.00028, the 0.28 mm of its name.
        assertEquals(scale * 0.00028, mainService.getResolution(scale, 102100, "default028mm"));
        assertEquals(scale * 2.518101729021667e-09, mainService.getResolution(scale, 4326, "default028mm"));
        assertEquals(scale * 2.5181067652251156e-09, mainService.getResolution(scale, 4326, "esri101"));
        assertEquals(scale * 0.00028000055999999893, mainService.getResolution(scale, 900913, "esri101"));
        // An unknown flag falls back to the same factor as guobiao.
        assertEquals(scale * 2.3767925225662332e-09, mainService.getResolution(scale, 4326, "other"));
    }

    @Test
    void tileRangesInDegreesAndInMercatorMetres() {
        // 256 px tiles of 22.5 degrees
        ServiceDTO degrees = new ServiceDTO("u", "", 1f, "", "wmts",
                new MatrixDTO(3, 256, 256, 4326, "", "", "", "", 0.087890625), new Envelope(-10, 50, -20, 40));
        // 0.087890625 × 256 = 22.5 degrees a tile, counted from -180 and 90. Lon -10..50 gives
        // columns 7..10 (4), and lat 40 down to -20 gives rows 2..4 (3).
        assertEquals(Arrays.asList(7, 10, 4, 2, 4, 3), Arrays.asList(degrees.columnIndexMin, degrees.columnIndexMax,
                degrees.colCount, degrees.rowIndexMin, degrees.rowIndexMax, degrees.rowCount));
        // 256 px tiles of 5009377.09 m from -20037508.34
        ServiceDTO metres = new ServiceDTO("u", "", 1f, "", "wmts",
                new MatrixDTO(3, 256, 256, 3857, "", "", "", "", 19567.87924100512), new Envelope(-3e6, 6e6, 1e6, 4e6));
        // Columns: (-3e6 + 20037508.34) / 5009377.09 ≈ 3.4 and (6e6 + 20037508.34) / 5009377.09 ≈
        // 5.2, giving 3..5. Rows count down from the top: 3.2 and 3.8 both truncate to 3, giving
        // one row.
        assertEquals(Arrays.asList(3, 5, 3, 3, 3, 1), Arrays.asList(metres.columnIndexMin, metres.columnIndexMax,
                metres.colCount, metres.rowIndexMin, metres.rowIndexMax, metres.rowCount));
    }

    /**
     * A minimal parsed capabilities document with one layer L, style S and the given TileMatrixSet
     * value.
     */
    static JSONObject capabilities(String tileMatrixSets) {
        return JSONObject.parseObject("{'@version':'1.0.0', Contents:{Layer:{Identifier:'L', Style:{Identifier:'S'}},"
                + " TileMatrixSet:" + tileMatrixSets + "}}");
    }

    /**
     * A matrix set with two levels, scale 1e8 then 5e7, both of 256-pixel tiles.
     */
    static String set(String identifier, int srid) {
        return "{Identifier:'" + identifier + "', SupportedCRS:'urn:ogc:def:crs:EPSG::" + srid + "',"
                + " TileMatrix:[{Identifier:'0', ScaleDenominator:1e8, TileWidth:256, TileHeight:256},"
                + " {Identifier:'1', ScaleDenominator:5e7, TileWidth:256, TileHeight:256}]}";
    }

    @Test
    void matrixSetIsTheOnlyOneTheGuobiaoOneOrTheLast() {
        MatrixCache one = mainService.toMatrixCache(capabilities(set("default028mm", 3857)), "wmts");
        // A lone set is taken as it is, its identifier doubles as the flag, and both matrices are
        // kept.
        assertEquals(Arrays.asList(3857, "L", "S", "default028mm", "1.0.0", "default028mm", 2), Arrays.asList(one.getSrid(),
                one.getLayer(), one.getStyle(), one.getTileMatrixSet(), one.getVersion(), one.getFlag(), one.getTileMatrix().size()));
        MatrixCache guobiao = mainService.toMatrixCache(capabilities("[" + set("guobiao", 4490) + "," + set("last", 3857) + "]"), "wmts");
        // A guobiao set is picked even when another set follows it.
        assertEquals(Arrays.asList("guobiao", 4490, "guobiao"), Arrays.asList(guobiao.getTileMatrixSet(), guobiao.getSrid(), guobiao.getFlag()));
        MatrixCache last = mainService.toMatrixCache(capabilities("[" + set("first", 4490) + "," + set("last", 3857) + "]"), "vtile");
        // Without a guobiao set the last one is picked, and for the vtile kind the flag comes out
        // as esri101.
        assertEquals(Arrays.asList("last", 3857, "esri101"), Arrays.asList(last.getTileMatrixSet(), last.getSrid(), last.getFlag()));
    }

    @Test
    void bytesDecodeAsPngOrOtherFormatsElseNull() throws Exception {
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0xFF0000);
        for (String format : new String[]{"png", "jpg"}) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            ImageIO.write(image, format, os);
            BufferedImage decoded = mainService.toImage(os.toByteArray());
            assertEquals(3, decoded.getWidth());
            assertEquals(2, decoded.getHeight());
        }
        // Bytes that are no image give null.
        assertNull(mainService.toImage("no image at all".getBytes(StandardCharsets.US_ASCII)));
        // A valid PNG signature followed by junk also gives null rather than an exception.
        assertNull(mainService.toImage(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 1, 2, 3}));
    }

    @Test
    void clearDropsEveryReferenceOnce() {
        Param param = new Param();
        ServiceInfo info = new ServiceInfo();
        TileInfo tile = new TileInfo();
        tile.serviceUrl = "u";
        info.tiles = new ArrayList<>(Arrays.asList(tile));
        info.name = "n";
        info.control = "c";
        info.cutInfo = new com.garralin.screenshot.cs.CutInfo();
        param.serviceInfos = new ArrayList<>(Arrays.asList(info));
        param.clear();
        assertNull(param.serviceInfos);
        // clear also empties the nested objects, not only the outer list.
        assertNull(tile.serviceUrl);
        assertNull(info.tiles);
        assertNull(info.cutInfo);
        assertNull(info.name);
        // A second clear on an already cleared Param must not fail.
        param.clear();
        assertNull(param.serviceInfos);
        assertNotNull(info);
    }
}
