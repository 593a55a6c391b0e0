/*
 * Checks the output encodings and the watermarks of the screenshot jobs on a single WMTS base
 * layer. Format flag 1 gives a jpeg for the fetched, spliced and clip-structure jobs unless the
 * webp field is switched on. The last argument 1 compresses a png without changing its 800 x 400
 * size. Watermark positions are strings: "3" top right, "7" bottom left, "0" centre. A text mark
 * is placed by its own x and y.
 */
package com.garralin.screenshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Encodings (jpg, webp, compressed png) and watermarks of the screenshot jobs.
 */
class FormatsAndMarksTest extends StubTestBase {

    JSONArray wmts() {
        return services(service("wmts", "base"));
    }

    /**
     * Jpeg streams begin with the bytes FF D8, and the width shows the requested 800 pixels were
     * kept.
     */
    static void assertJpeg(byte[] bytes) throws Exception {
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        assertEquals(800, read(bytes).getWidth());
    }

    @Test
    void jpgHasNoAlphaAndCompressedPngKeepsItsSize() throws Exception {
        assertJpeg(mainService.doScreenShotBytes("t", wmts(), MapJobsTest.BOX, -1, 800, 400,
                null, null, 3.0, null, null, 1, null, null, 0));
        assertJpeg(mainService.doScreenShotBytesCp("t", wmts(), MapJobsTest.BOX, -1, 800, 400,
                null, null, 3.0, null, null, 1, null, null, 0));
        BufferedImage compressed = read(mainService.doScreenShotBytes("t", wmts(), MapJobsTest.BOX, -1, 800, 400,
                null, null, 3.0, null, null, 0, null, null, 1));
        assertEquals(800, compressed.getWidth());
        assertEquals(400, compressed.getHeight());
    }

    @Test
    void webpWhenSwitchedOnElseJpg() throws Exception {
        assertJpeg(mainService.doScreenShotBytesDo("", "t", wmts(), MapJobsTest.BOX, -1, 800, 400,
                null, null, 3.0, null, null, 1, null, null, 0));
        // The webp switch is a field set by reflection. The finally resets it because mainService
        // belongs to the context shared with other test classes.
        ReflectionTestUtils.setField(mainService, "webp", true);
        try {
            byte[] webp = mainService.doScreenShotBytesDo("", "t", wmts(), MapJobsTest.BOX, -1, 800, 400,
                    null, null, 3.0, null, null, 1, null, null, 0);
            // WebP files are RIFF containers with WEBP at byte offset 8.
            assertEquals("RIFF", new String(webp, 0, 4, StandardCharsets.US_ASCII));
            assertEquals("WEBP", new String(webp, 8, 4, StandardCharsets.US_ASCII));
        } finally {
            ReflectionTestUtils.setField(mainService, "webp", false);
        }
    }

    @Test
    void marksLandOnTheResizedImage() throws Exception {
        // A 40-pixel magenta MARK, with x and y given as strings.
        JSONObject txt = JSONObject.parseObject("{txt:'MARK', size:40, color:'#FF00FF', x:'300', y:'200'}");
        BufferedImage topRight = mainService.doScreenShotImgDo("", "t", wmts(), MapJobsTest.BOX, -1, 800, 400,
                null, null, 3.0, null, null, 0, "3", txt, 0);
        // config/logo.png is 40 x 20 of blue
        assertColour(0xFF0000FF, topRight, 761, 1);
        assertColour(0xFF0000FF, topRight, 798, 18);
        // (758, 22) lies just outside the 760..799 x 0..19 corner the 40 x 20 logo fills, so the
        // map shows through there.
        assertColour(mapColour("wmts", 100, 30, 40, 758, 22), topRight, 758, 22);
        // y acts as the text baseline: rows 170..199 hold many magenta pixels and rows 202..231
        // hold none.
        int[] text = topRight.getRGB(300, 170, 100, 30, null, 0, 100);
        assertTrue(Arrays.stream(text).filter(p -> p == 0xFFFF00FF).count() > 50);
        assertEquals(0, Arrays.stream(topRight.getRGB(300, 202, 100, 30, null, 0, 100)).filter(p -> p == 0xFFFF00FF).count());

        BufferedImage bottomLeft = mainService.doScreenShotImgDo("", "t", wmts(), MapJobsTest.BOX, -1, 800, 400,
                null, null, 3.0, null, null, 0, "7", null, 0);
        // Bottom left, the logo covers 0..39 x 380..399, so at x 42 the map shows again.
        assertColour(0xFF0000FF, bottomLeft, 1, 381);
        assertColour(mapColour("wmts", 100, 30, 40, 42, 381), bottomLeft, 42, 381);
        BufferedImage centre = mainService.doScreenShotImgDo("", "t", wmts(), MapJobsTest.BOX, -1, 800, 400,
                null, null, 3.0, null, null, 0, "0", null, 0);
        // Centred on 400, 200, the logo spans 380..419 x 190..209.
        assertColour(0xFF0000FF, centre, 380, 190);
    }
}
