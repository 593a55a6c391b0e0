/*
 * Checks that screenshots made through the clip web service of MapServiceStub equal, byte for
 * byte, those rendered locally. The helper screenshot fixes one job and varies only the service
 * address; an empty address renders locally. The latest-service jobs take no box or level and
 * report the chosen service id through an ObjectReference. A port that was bound and then freed
 * gives a service that never answers, which must give null and a logged failure.
 */
package com.garralin.screenshot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.garralin.cloudquery.util.ObjectReference;

import java.awt.image.BufferedImage;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * The clip handed to the stand-in clip web service gives what the local clip gives.
 */
@ExtendWith(OutputCaptureExtension.class)
class ClipServiceTest extends StubTestBase {

    byte[] screenshot(String webService) throws Exception {
        JSONArray services = services(service("wmts", "base"), service("wms", "roads"));
        // Level -1 lets the level follow the width. The 0 after the draw JSON is the format flag,
        // where 1 would give jpeg. "3" puts the logo in the top right corner.
        return mainService.doScreenShotBytesDo(webService, "t", services, MapJobsTest.BOX, -1, 800, 400,
                "LINESTRING(100 25, 110 25)", "#FF0000", 3.0, MapJobsTest.ANNOTATION, MapJobsTest.DRAW_JSON, 0, "3", null, 0);
    }

    @Test
    void postedClipEqualsLocalClip() throws Exception {
        assertArrayEquals(screenshot(""), screenshot(base + "/clip"));
    }

    @Test
    void clipByteAnswersInBothXmlFormsEqualLocalClip() throws Exception {
        byte[] local = screenshot("");
        // The ClipByte answer comes in two XML shapes, and each one must decode back to the local
        // bytes.
        assertArrayEquals(local, screenshot(base + "/clip/ClipByte"));
        assertArrayEquals(local, screenshot(base + "/clip/string/ClipByte"));
    }

    @Test
    void postedLatestClipNamesTheServiceUsed() throws Exception {
        ObjectReference ref = new ObjectReference();
        // Each service brings its own bbox and clipLevel, and the ref receives the id of the
        // service whose image was used.
        BufferedImage image = read(mainService.doScreenShotBytesDo(base + "/clip", "t", MapJobsTest.latestServices(),
                800, 400, "#0000FF", 3.0, null, null, 0, null, null, 0, ref));
        assertEquals("A", ref.getObj());
        // Service B has no tiles, so A is used. A's drawWkt line (100 25, 110 25) lands at y (30 -
        // 25) × 40 = 200, drawn in the blue passed here.
        assertColour(mapColour("wmts", 100, 30, 40, 60, 300), image, 60, 300);
        assertColour(0xFF0000FF, image, 200, 200);
    }

    @Test
    void latestClipByteAnswerEqualsLocalClip() throws Exception {
        JSONArray services = services(service("wmts", "base").fluentPut("bbox", MapJobsTest.BOX).fluentPut("clipLevel", -1).fluentPut("id", "A"),
                service("vtile", "base").fluentPut("bbox", MapJobsTest.BOX).fluentPut("clipLevel", -1).fluentPut("id", "B"));
        ObjectReference ref = new ObjectReference();
        byte[] local = mainService.doScreenShotBytesDo("", "t", services, 800, 400, "#0000FF", 3.0, null, null, 0, null, null, 0, ref);
        // When both services are complete, the last one, B, is the one chosen.
        assertEquals("B", ref.getObj());
        assertArrayEquals(local, mainService.doScreenShotBytesDo(base + "/clip/ClipByte", "t", services,
                800, 400, "#0000FF", 3.0, null, null, 0, null, null, 0, new ObjectReference()));
    }

    @Test
    void silentClipServiceGivesNullAndIsLogged(CapturedOutput output) throws Exception {
        // Binding port 0 and closing the socket at once leaves a free port with nothing listening,
        // so the clip request fails.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String webService = "http://127.0.0.1:" + port + "/clip";
        assertNull(screenshot(webService));
        // The log line holds the fixed prefix followed by the exact service address.
        assertTrue(output.getOut().contains("截图失败: " + webService));
    }
}
