/*
 * Exercises the map-service jobs of MainService against MapServiceStub. It covers cached service
 * metadata and level choice, tile windows, service requests built from JSON, and fetched, spliced
 * and clip-structure screenshots. It also covers the latest-service fallback and raw tile calls.
 * Expected colours are not fixed numbers: mapColour asks the stub for its colour at the geographic
 * centre of a pixel, and overlaid stacks the WMS layer over a base kind. The box, polygon and
 * annotation here are reused by ClipServiceTest and FormatsAndMarksTest.
 */
package com.garralin.screenshot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.cloudquery.util.HttpClientUtil;
import com.garralin.cloudquery.util.ObjectReference;
import com.garralin.cloudquery.util.XmlUtil;
import com.garralin.screenshot.cs.CutInfo;
import com.garralin.screenshot.cs.Param;
import com.garralin.screenshot.cs.ServiceInfo;
import com.garralin.screenshot.cs.TileInfo;
import com.garralin.screenshot.dto.MatrixCache;
import com.garralin.screenshot.dto.ServiceDTO;
import com.garralin.screenshot.service.ImageCutter;
import com.garralin.screenshot.service.MainService;
import com.vividsolutions.jts.geom.Envelope;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The jobs that fetch from the map services, through the context and the stand-in. The box
 * 100..120 x 20..30 at 800 x 400 gives 40 pixels a degree.
 */
@ExtendWith(OutputCaptureExtension.class)
class MapJobsTest extends StubTestBase {

    static final String BOX = "POLYGON((100 20, 120 20, 120 30, 100 30, 100 20))";
    static final Envelope ENVELOPE = new Envelope(100, 120, 20, 30);
    /**
     * A polygon over 112..118 x 21..29, filled yellow except for the hole 114..116 x 23..27. Pixel
     * (540, 200) is lon 113.5, lat 24.99, in the fill; (620, 180) is lon 115.5, lat 25.49, in the
     * hole.
     */
    static final String DRAW_JSON = "[{wkt:'POLYGON((112 21, 118 21, 118 29, 112 29, 112 21),(114 23, 116 23, 116 27, 114 27, 114 23))',"
            + " width:2, color:'#00FF00', dotted:false, transparency:1, filled:true, fillColor:'#FFFF00', fillTransparency:1}]";
    /**
     * The point (105, 28) maps to pixel ((105 - 100) × 40, (30 - 28) × 40) = (200, 80).
     */
    static final String ANNOTATION = "{pointColor:'#0000FF', annotations:[{x:105, y:28}]}";

    /**
     * What the box shows at (x, y) with the WMS checker board laid over the given kind.
     */
    static int overlaid(String under, int x, int y) {
        int wms = mapColour("wms", 100, 30, 40, x, y);
        // A WMS colour of 0 means the checker board leaves that spot empty, so the base kind shows
        // through.
        return wms != 0 ? wms : mapColour(under, 100, 30, 40, x, y);
    }

    @Test
    void serviceMetaIsCachedForTileServicesAndLevelFollowsWidth() throws Exception {
        JSONObject wmts = service("wmts", "meta");
        JSONObject vtile = service("vtile", "meta");
        JSONObject wms = service("wms", "meta");
        // Metadata is cached by serviceUrl for the tile kinds wmts and vtile only; wms gets no
        // entry.
        mainService.initServiceMeta(services(wmts, vtile, wms));
        // metaMap is static, so it is read from the class and keeps its entries across tests.
        Map<?, ?> metaMap = (Map<?, ?>) ReflectionTestUtils.getField(MainService.class, "metaMap");
        assertTrue(metaMap.containsKey(wmts.getString("serviceUrl")));
        assertTrue(metaMap.containsKey(vtile.getString("serviceUrl")));
        assertTrue(!metaMap.containsKey(wms.getString("serviceUrl")));

        MatrixCache cache = (MatrixCache) metaMap.get(wmts.getString("serviceUrl"));
        assertEquals("guobiao", cache.getFlag());
        // 20 degrees on 800 px: the first level with at most 0.05 degrees a pixel is 4
        assertEquals(4, mainService.toMatrixDTO("", cache, -1, "wmts", 20, 800, -1).getLevel());
        // A level given as the last argument, 2 here, is used as it stands, and so is a
        // non-negative clip level in the third argument.
        assertEquals(2, mainService.toMatrixDTO("", cache, -1, "wmts", 20, 800, 2).getLevel());
        assertEquals(3, mainService.toMatrixDTO("", cache, 3, "wmts", 20, 800, -1).getLevel());
        MatrixCache vtileCache = (MatrixCache) metaMap.get(vtile.getString("serviceUrl"));
        // vtile matrices use 512-pixel tiles.
        assertEquals(512, mainService.toMatrixDTO("", vtileCache, -1, "vtile", 20, 800, -1).getTileWidthPx());

        String capabilities = HttpClientUtil.doGetString(wmts.getString("serviceUrl"), Map.of("service", "wmts", "request", "GetCapabilities"), null);
        // The overload taking the parsed capabilities JSON reaches the same level 4.
        assertEquals(4, mainService.toMatrixDTO(XmlUtil.xml2Json(capabilities), -1, "wmts", 20, 800).getLevel());
    }

    @Test
    void imageCutterGivesLevelAndWindowOfTileServices() {
        ImageCutter cutter = mainService.getImageCutter(base + "/wmts/cut", "wmts", null, null, ENVELOPE, 800, -1);
        // level 4: 11.25 degrees a tile; the window starts in column 24 (from 90) and row 5 (from 33.75)
        assertEquals(4, cutter.level);
        // At 256 / 11.25 ≈ 22.76 px a degree, truncated: x = (100 - 90) × 22.76 ≈ 227, y = (33.75
        // - 30) × 22.76 ≈ 85, width 20 × 22.76 ≈ 455, height 10 × 22.76 ≈ 227.
        assertEquals(new java.awt.Rectangle(227, 85, 455, 227), cutter.getCutRectangle());
        // A WMS image is requested for exactly the box, so there is nothing to cut and no cutter
        // is returned.
        assertNull(mainService.getImageCutter(base + "/wms/cut", "wms", "cut", "default", ENVELOPE, 800, -1));
    }

    @Test
    void serviceFromJsonCompletesWmsUrlAndRefusesUnknownTypes() {
        ServiceDTO wms = mainService.toServiceDTO("t", service("wms", "roads"), -1, ENVELOPE, 800, 400);
        // The query carries version 1.3.0, CRS:84 with longitude first in the bbox, the size, the
        // style, the layer named by serviceName, and png.
        assertEquals(base + "/wms/roads?version=1.3.0&crs=CRS:84&request=getmap&width=800.0&height=400"
                + "&bbox=100.0,20.0,120.0,30.0&styles=default&layers=roads&format=png", wms.getUrl());
        assertTrue(wms.isWms);
        JSONObject wmts = service("wmts", "json").fluentPut("bbox", BOX).fluentPut("clipLevel", 4).fluentPut("id", "w");
        ServiceDTO tiles = mainService.toServiceDTO("t", wmts, 800, 400);
        // At level 4 the box spans columns 24..26 (90..123.75 degrees) and two rows (33.75 down to
        // 11.25).
        assertEquals(24, tiles.columnIndexMin);
        assertEquals(26, tiles.columnIndexMax);
        assertEquals(2, tiles.rowCount);
        assertEquals("w", tiles.getId());
        // An unknown serviceType gives null, not an error.
        assertNull(mainService.toServiceDTO("t", service("xyz", "roads"), -1, ENVELOPE, 800, 400));
    }

    @Test
    void screenshotOverlaysCutsDrawsAndResizes() throws Exception {
        JSONArray services = services(service("wmts", "base"), service("wms", "roads"));
        BufferedImage image = read(mainService.doScreenShotBytes("t", services, BOX, -1, 800, 400,
                "LINESTRING(100 25, 110 25)", "#FF0000", 3.0, ANNOTATION, DRAW_JSON, 0, null, null, 0));
        assertEquals(800, image.getWidth());
        assertEquals(400, image.getHeight());
        // (60, 300) and (100, 300) lie below the red line at y 200 and west of the polygon, so
        // they show WMS over WMTS.
        assertColour(overlaid("wmts", 60, 300), image, 60, 300);
        assertColour(overlaid("wmts", 100, 300), image, 100, 300);
        assertColour(0xFFFF0000, image, 200, 200);
        // (540, 200) is in the yellow fill, and (620, 180) is in the hole, where the map shows.
        assertColour(0xFFFFFF00, image, 540, 200);
        assertColour(overlaid("wmts", 620, 180), image, 620, 180);
        // The blue annotation point drawn around (200, 80) covers (208, 88).
        assertColour(0xFF0000FF, image, 208, 88);

        BufferedImage direct = mainService.doScreenShotImg("t", services, BOX, -1, 800, 400,
                null, null, 3.0, null, null, 0, null, null, 0);
        // Without drawJson, the fill spot (540, 220) shows only the map.
        assertColour(overlaid("wmts", 540, 220), direct, 540, 220);
    }

    @Test
    void splicedScreenshotEqualsFetchedOne() throws Exception {
        JSONArray services = services(service("wmts", "base"), service("wms", "roads"));
        BufferedImage fetched = read(mainService.doScreenShotBytes("t", services, BOX, -1, 800, 400,
                "LINESTRING(100 25, 110 25)", "#FF0000", 3.0, ANNOTATION, DRAW_JSON, 0, null, null, 0));
        BufferedImage spliced = read(mainService.doScreenShotBytesCp("t", services, BOX, -1, 800, 400,
                "LINESTRING(100 25, 110 25)", "#FF0000", 3.0, ANNOTATION, DRAW_JSON, 0, null, null, 0));
        // Fetched and spliced paths must agree on every one of the 800 x 400 pixels.
        assertArrayEquals(fetched.getRGB(0, 0, 800, 400, null, 0, 800), spliced.getRGB(0, 0, 800, 400, null, 0, 800));
        BufferedImage image = mainService.doScreenShotImgCp("t", services(service("vtile", "base")), BOX, -1, 800, 400,
                null, null, 3.0, null, null, 0, null, null, 0);
        assertColour(mapColour("vtile", 100, 30, 40, 60, 300), image, 60, 300);
    }

    @Test
    void clipStructureScreenshotOverlaysLocally() throws Exception {
        JSONArray services = services(service("vtile", "base"), service("wms", "roads"));
        // An empty web service address makes the clip-structure job run and overlay the layers in
        // this process.
        BufferedImage image = read(mainService.doScreenShotBytesDo("", "t", services, BOX, -1, 800, 400,
                null, null, 3.0, null, null, 0, null, null, 0));
        assertEquals(800, image.getWidth());
        assertColour(overlaid("vtile", 60, 300), image, 60, 300);
        assertColour(overlaid("vtile", 100, 300), image, 100, 300);
        BufferedImage direct = mainService.doScreenShotImgDo("", "t", services, BOX, -1, 800, 400,
                "LINESTRING(100 25, 110 25)", "#FF0000", 3.0, null, null, 0, null, null, 0);
        assertColour(0xFFFF0000, direct, 200, 200);
    }

    /**
     * The last service's tiles are missing, so the one before is used, with its own box and drawWkt.
     */
    static JSONArray latestServices() {
        return services(
                service("wmts", "base").fluentPut("bbox", BOX).fluentPut("clipLevel", -1).fluentPut("id", "A")
                        .fluentPut("drawWkt", "LINESTRING(100 25, 110 25)"),
                service("vtile", "missing").fluentPut("bbox", "POLYGON((0 0, 20 0, 20 10, 0 10, 0 0))")
                        .fluentPut("clipLevel", -1).fluentPut("id", "B").fluentPut("drawWkt", "LINESTRING(0 5, 20 5)"));
    }

    @Test
    void latestScreenshotFallsBackToTheLastCompleteService() throws Exception {
        ObjectReference ref = new ObjectReference();
        BufferedImage image = read(mainService.doScreenShotBytesDo("", "t", latestServices(), 800, 400,
                "#0000FF", 3.0, null, null, 0, null, null, 0, ref));
        assertEquals("A", ref.getObj());
        // The message in the ref records how long the tiles took to fetch.
        assertTrue(ref.getMsg().contains("获取瓦片耗时"), ref.getMsg());
        assertColour(mapColour("wmts", 100, 30, 40, 60, 300), image, 60, 300);
        // A's own drawWkt is drawn in the colour passed to the call, crossing (200, 200).
        assertColour(0xFF0000FF, image, 200, 200);
    }

    @Test
    void clipFetchesStitchesCutsAndResizes() {
        // A Param built by hand: one WMS tile of 200 x 100 over 100..120 x 20..30, to be cut at
        // 200 x 100 and resized to 400 x 200.
        Param param = new Param();
        param.width = 400;
        param.height = 200;
        param.resize = true;
        param.serviceInfos = new ArrayList<>();
        ServiceInfo info = new ServiceInfo();
        info.wms = true;
        info.id = "wms";
        info.cutInfo = new CutInfo();
        info.cutInfo.lengthX = 200;
        info.cutInfo.lengthY = 100;
        TileInfo tile = new TileInfo();
        tile.serviceUrl = base + "/wms/roads?request=getmap&width=200&height=100&bbox=100,20,120,30&layers=roads";
        info.tiles = new ArrayList<>(Collections.singletonList(tile));
        param.serviceInfos.add(info);
        ObjectReference ref = new ObjectReference();
        BufferedImage image = mainService.doScreenShotImg(param, ref);
        assertEquals(400, image.getWidth());
        assertEquals(200, image.getHeight());
        // At 400 px over 20 degrees, 20 px a degree, the WMS colour at (50, 150) survives the
        // stitching and resizing, while (30, 150) stays transparent 0.
        assertColour(mapColour("wms", 100, 30, 20, 50, 150), image, 50, 150);
        assertColour(0, image, 30, 150);
        // The job clears its Param after use, so the service list is gone afterwards.
        assertNull(param.serviceInfos);
        // The message counts the services the job handled.
        assertTrue(ref.getMsg().contains("服务数量1"));
    }

    @Test
    void tileRequestsGiveBytesAndVtileCallsAreLogged(CapturedOutput output) throws Exception {
        ServiceDTO vtile = mainService.toServiceDTO("t", service("vtile", "base"), 3, ENVELOPE, 800, 400);
        // Tile (0, 0) of the vtile service at level 3 is 512 wide, and each vtile call writes a
        // call count to the log.
        BufferedImage tile = read(mainService.fromUrl("t", vtile, 0, 0));
        assertEquals(512, tile.getWidth());
        assertTrue(output.getOut().contains("次调用"));
        ServiceDTO wmts = mainService.toServiceDTO("t", service("wmts", "base"), 3, ENVELOPE, 800, 400);
        assertEquals(256, read(mainService.getImageBytes("t", new MainService.Position(0, 0), wmts)).getWidth());
        // A service whose tiles the stub lacks gives null bytes, not an exception.
        assertNull(mainService.getImageBytes("t", new MainService.Position(0, 0),
                mainService.toServiceDTO("t", service("wmts", "missing"), 3, ENVELOPE, 800, 400)));
    }
}
