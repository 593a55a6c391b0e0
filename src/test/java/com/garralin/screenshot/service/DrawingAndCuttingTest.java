/*
 * Tests ImageDrawer and ImageCutter directly, with no Spring context. With BOX at 0..20 x 0..10 on
 * 200 x 100, a point (lon, lat) maps to pixel (10 × lon, 10 × (10 - lat)), so (0, 5) lands at (0,
 * 50). The cutter checks cover three constructors: from a tile origin and resolution, from an
 * image envelope, and from an output size alone.
 */
package com.garralin.screenshot.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garralin.screenshot.dto.ImageDiyDTO;
import com.garralin.screenshot.dto.SimplePoint;
import com.vividsolutions.jts.geom.Envelope;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Drawing on a 200 x 100 image of the box 0..20 x 0..10 (10 pixels a degree), and cutting.
 */
class DrawingAndCuttingTest {

    static final Envelope BOX = new Envelope(0, 20, 0, 10);

    static BufferedImage blank() {
        return new BufferedImage(200, 100, BufferedImage.TYPE_4BYTE_ABGR);
    }

    @Test
    void wktPartsAreDrawnAsLinesAndPolygonOutlines() {
        // Parts are split on ':'. The non-WKT part "bad" must not stop the rest from being drawn.
        ImageDiyDTO dto = new ImageDiyDTO(200, 100, "bad:LINESTRING(0 5, 20 5):POLYGON((2 2, 8 2, 8 8, 2 8, 2 2))"
                + ":MULTILINESTRING((15 9, 19 9)):POINT(1 1):GEOMETRYCOLLECTION(POINT(3 3), LINESTRING(0 7, 4 7))", "#00FF00", 1.0, null, null, 0);
        BufferedImage image = blank();
        // draw paints into the given image and returns that same instance.
        assertSame(image, new ImageDrawer(image, dto, BOX).draw());
        assertEquals(0xFF00FF00, image.getRGB(100, 50));
        assertEquals(0xFF00FF00, image.getRGB(20, 30));
        // MULTILINESTRING (15 9, 19 9) lies at y 10, so (170, 10) is on it, and the collection's
        // line (0 7, 4 7) crosses (10, 30).
        assertEquals(0xFF00FF00, image.getRGB(170, 10));
        assertEquals(0xFF00FF00, image.getRGB(10, 30));
        // (50, 30) is lon 5, lat 7, inside the square, which is drawn as an outline only.
        assertEquals(0, image.getRGB(50, 30));
    }

    @Test
    void drawJsonStylesDottedLinesAndFillsAroundHoles() {
        String drawJson = "[{wkt:'LINESTRING(0 1, 20 1)', width:2, color:'#0000FF', dotted:true, transparency:1, filled:false},"
                + " {wkt:'POLYGON((12 2, 18 2, 18 8, 12 8, 12 2),(14 4, 16 4, 16 6, 14 6, 14 4))', width:1, color:'#FF0000',"
                + " dotted:false, transparency:1, filled:true, fillColor:'#FFFF00', fillTransparency:1},"
                + " {wkt:'POLYGON((1 3, 5 3, 5 7, 1 7, 1 3))', width:1, dotted:false, transparency:0.5, filled:true, fillTransparency:0.5}]";
        BufferedImage image = blank();
        new ImageDrawer(image, new ImageDiyDTO(200, 100, null, null, 1.0, null, drawJson, 0), BOX).draw();
        // The dotted line at lat 1 runs along y 90; x 5 falls in a dash and x 12 in a gap.
        assertEquals(0xFF0000FF, image.getRGB(5, 90));
        assertEquals(0, image.getRGB(12, 90));
        // (130, 30) is lon 13, lat 7, between the outer ring and the hole, so it is filled; (150,
        // 50) is lon 15, lat 5, in the hole and stays empty.
        assertEquals(0xFFFFFF00, image.getRGB(130, 30));
        assertEquals(0, image.getRGB(150, 50));
        // The third item names no colours yet fills red. With fillTransparency 0.5 the alpha lands
        // near 0x80, and the mask drops its low nibble, so any alpha from 0x80 to 0x8F passes.
        assertEquals(0x80FF0000, image.getRGB(30, 50) & 0xF0FFFFFF);
    }

    @Test
    void annotationsDrawPointsAndTextAndResizeChangesSize() {
        String annotations = "{pointColor:'#FF00FF', pointSize:6, contentColor:'#000000', contentSize:12,"
                + " annotations:[{x:10, y:3, content:'AB'}, {x:2, y:9}]}";
        BufferedImage image = blank();
        // drawAndResize draws on the original image, which the checks below read, and returns a
        // new image of the DTO's size.
        BufferedImage resized = new ImageDrawer(image, new ImageDiyDTO(100, 50, null, null, 1.0, annotations, null, 0), BOX)
                .drawAndResize();
        // (10, 3) maps to (100, 70) and (2, 9) to (20, 10). The pixels 3 right and 3 down of each
        // fall inside the 6-pixel points.
        assertEquals(0xFFFF00FF, image.getRGB(103, 73));
        assertEquals(0xFFFF00FF, image.getRGB(23, 13));
        // The text AB lands above its point, within 88..112 x 52..64.
        int[] text = image.getRGB(88, 52, 25, 13, null, 0, 25);
        assertTrue(Arrays.stream(text).filter(p -> p == 0xFF000000).count() > 5);
        assertEquals(Arrays.asList(100, 50), Arrays.asList(resized.getWidth(), resized.getHeight()));
        BufferedImage larger = new ImageDrawer(image, new ImageDiyDTO(400, 200, null, null, 1.0, null, null, 0), BOX).resize();
        assertEquals(Arrays.asList(400, 200), Arrays.asList(larger.getWidth(), larger.getHeight()));
    }

    @Test
    void cutterWindowsFromTileOriginImageEnvelopeAndCentre() {
        // At 0.5 degrees a pixel from origin (0, 10): x = 1 / 0.5 = 2, y = (10 - 9) / 0.5 = 2,
        // width 4 / 0.5 = 8, height 7 / 0.5 = 14.
        ImageCutter fromOrigin = new ImageCutter(new SimplePoint(0, 10), 0.5, new Envelope(1, 5, 2, 9));
        assertEquals(new Rectangle(2, 2, 8, 14), fromOrigin.getCutRectangle());
        assertEquals(8, fromOrigin.cut(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB)).getWidth());
        // The window is clipped to the 20 x 20 image: x = 5 / 0.5 = 10 and y = (10 - 4) / 0.5 =
        // 12, so only 10 columns and 8 rows remain.
        ImageCutter fromImage = new ImageCutter(new Envelope(0, 10, 0, 10), 0.5, new Envelope(5, 20, -5, 4));
        assertEquals(new Rectangle(10, 12, 10, 8), fromImage.getCutRectangle());
        // The box is 2:1, so a 400 x 100 image keeps a centred 200 x 100 window and a 100 x 400
        // one keeps 100 x 50 starting at (400 - 50) / 2 = 175.
        assertEquals(new Rectangle(100, 0, 200, 100), new ImageCutter(400, 100, BOX).getCutRectangle());
        assertEquals(new Rectangle(0, 175, 100, 50), new ImageCutter(100, 400, BOX).getCutRectangle());
    }
}
