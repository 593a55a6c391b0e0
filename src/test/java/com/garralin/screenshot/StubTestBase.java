package com.garralin.screenshot;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.screenshot.service.MainService;
import com.garralin.stub.MapServiceStub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Boots the context from ScreenshotApplication and serves the stand-in map and clip services on a
 * free port of 127.0.0.1.
 */
@SpringBootTest(classes = ScreenshotApplication.class)
abstract class StubTestBase {

    static String base;

    @Autowired
    MainService mainService;

    @BeforeEach
    void startStub() throws IOException {
        if (base == null) {
            base = "http://127.0.0.1:" + MapServiceStub.start(0, mainService).getAddress().getPort();
        }
    }

    static JSONObject service(String kind, String name) {
        String url = "vtile".equals(kind) ? base + "/mapserver/vtile/" + name : base + "/" + kind + "/" + name;
        return JSONObject.parseObject("{serviceType:'" + kind + "', serviceName:'" + name + "', style:'default'}")
                .fluentPut("serviceUrl", url);
    }

    static JSONArray services(JSONObject... items) {
        JSONArray array = new JSONArray();
        Collections.addAll(array, items);
        return array;
    }

    static BufferedImage read(byte[] bytes) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(bytes));
    }

    /**
     * Each channel of the pixel at (x, y) lies within 24 of the expected colour's.
     */
    static void assertColour(int expected, BufferedImage image, int x, int y) {
        int actual = image.getRGB(x, y);
        for (int shift = 0; shift < 32; shift += 8) {
            int diff = Math.abs((actual >> shift & 0xFF) - (expected >> shift & 0xFF));
            assertTrue(diff <= 24, String.format("(%d,%d): %08x, expected %08x", x, y, actual, expected));
        }
    }

    /**
     * The stand-in's colour at the centre of the pixel (x, y) of an image that spans the box
     * from (lonMin, latMax) with the given pixels per degree.
     */
    static int mapColour(String kind, double lonMin, double latMax, double pxPerDegree, int x, int y) {
        return MapServiceStub.colour(kind, lonMin + (x + 0.5) / pxPerDegree, latMax - (y + 0.5) / pxPerDegree);
    }
}
