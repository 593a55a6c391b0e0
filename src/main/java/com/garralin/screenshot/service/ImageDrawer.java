/*
 * Paints overlays onto the supplied image and can then rescale it, mapping map coordinates to
 * pixels by stretching the envelope linearly over the image's current size. Drawing runs in a
 * fixed order: outlines from the DTO's WKT string, then each shape in the drawJson list with
 * optional fill, then annotation labels followed by their points, so later layers cover earlier
 * ones. drawAndResize does both steps; draw and resize do each alone. Geometry types are
 * dispatched recursively through collections; only polygons are filled, and points are never drawn
 * as shapes.
 */
package com.garralin.screenshot.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.screenshot.dto.DrawDTO;
import com.garralin.screenshot.dto.ImageDiyDTO;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;

public class ImageDrawer {

    /**
     * Painted in place; draw returns this same object.
     */
    private BufferedImage bufferedImage;
    private ImageDiyDTO imageDiyDTO;
    /**
     * Its width and height are divisors in toImageX and toImageY.
     */
    private Envelope envelope;

    public ImageDrawer(BufferedImage bufferedImage, ImageDiyDTO imageDiyDTO, Envelope envelope) {
        this.bufferedImage = bufferedImage;
        this.imageDiyDTO = imageDiyDTO;
        this.envelope = envelope;
    }

    public BufferedImage drawAndResize() {
        Graphics2D g = bufferedImage.createGraphics();

        // WKT outlines go first so drawJson shapes and annotations paint over them.
        if (StringUtils.isNotBlank(imageDiyDTO.getWkt())) {
            drawWkt(g);
        }

        if (StringUtils.isNotBlank(imageDiyDTO.getDrawJson())) {
            //逐个画图形
            List<DrawDTO> list = JSON.parseArray(imageDiyDTO.getDrawJson(), DrawDTO.class);
            list.forEach(d -> drawByDto(g, d));
        }

        String annotationJson = imageDiyDTO.getAnnotationJson();
        if (StringUtils.isNotBlank(annotationJson)) {
            drawAnnotations(g);
        }
        g.dispose();

        //画完之后再改图片大小
        BufferedImage resize = bufferedImage;
        int wid = resize.getWidth();
        int hei = resize.getHeight();

        // Scaling happens only when both target sizes are positive and at least one differs;
        // otherwise the drawn image itself is returned.
        if (imageDiyDTO.getWidth() > 0 && imageDiyDTO.getHeight() > 0 &&
                (wid != imageDiyDTO.getWidth() || hei != imageDiyDTO.getHeight())) {
            resize = changeSize();

            try {
                // Opens and immediately disposes a fresh context on the source; any exception here
                // is ignored so the scaled copy is still returned.
                bufferedImage.getGraphics().dispose();
            } catch (Exception ignored) {
            }
        }

        return resize;
    }

    /**
     * Same drawing sequence as drawAndResize but without scaling.
     */
    public BufferedImage draw() {
        Graphics2D g = bufferedImage.createGraphics();

        if (StringUtils.isNotBlank(imageDiyDTO.getWkt())) {
            drawWkt(g);
        }

        if (StringUtils.isNotBlank(imageDiyDTO.getDrawJson())) {
            //逐个画图形
            List<DrawDTO> list = JSON.parseArray(imageDiyDTO.getDrawJson(), DrawDTO.class);
            list.forEach(d -> drawByDto(g, d));
        }

        String annotationJson = imageDiyDTO.getAnnotationJson();
        if (StringUtils.isNotBlank(annotationJson)) {
            drawAnnotations(g);
        }
        g.dispose();

        return bufferedImage;
    }

    /**
     * Scales only, leaving bufferedImage unchanged; may follow draw.
     */
    public BufferedImage resize() {
        //画完之后再改图片大小
        BufferedImage resize = bufferedImage;
        int wid = resize.getWidth();
        int hei = resize.getHeight();

        if (imageDiyDTO.getWidth() > 0 && imageDiyDTO.getHeight() > 0 &&
                (wid != imageDiyDTO.getWidth() || hei != imageDiyDTO.getHeight())) {
            resize = changeSize();

            try {
                bufferedImage.getGraphics().dispose();
            } catch (Exception ignored) {
            }
        }

        return resize;
    }

    /**
     * 根据dto画图
     */
    private void drawByDto(Graphics2D g, DrawDTO drawDTO) {
        //geometry
        Geometry geometry;
        // An unreadable WKT skips just this shape, before any color or stroke changes.
        try {
            geometry = new WKTReader().read(drawDTO.getWkt());
        } catch (ParseException e) {
            return;
        }

        //边线画法
        AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, drawDTO.getTransparency().floatValue());
        g.setComposite(ac);

        Color color = Color.RED;
        if (StringUtils.isNotBlank(drawDTO.getColor())) {
            color = determineColor(drawDTO.getColor());
        }
        g.setColor(color);

        //线型设置
        //1.是否虚线
        //2.线宽
        BasicStroke stroke;
        // Dashed lines alternate 10 pixels drawn and 5 skipped; the width is truncated to whole
        // pixels.
        if (drawDTO.getDotted()) {
            stroke = new BasicStroke(drawDTO.getWidth().intValue(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 0, new float[]{10, 5}, 0);
        } else {
            stroke = new BasicStroke(drawDTO.getWidth().intValue());
        }
        g.setStroke(stroke);

        //边线
        drawGeometry(g, geometry);

        //填充
        if (drawDTO.getFilled()) {
            // Without a fill transparency the fill is fully opaque.
            float fillTransparency = 1;
            if (drawDTO.getFillTransparency() != null) {
                fillTransparency = drawDTO.getFillTransparency();
            }
            AlphaComposite fillAc = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fillTransparency);
            g.setComposite(fillAc);

            Color fillColor = Color.RED;
            if (StringUtils.isNotBlank(drawDTO.getFillColor())) {
                fillColor = determineColor(drawDTO.getFillColor());
            }
            g.setColor(fillColor);

            //填充
            fillGeometry(g, geometry);
        }
    }

    /**
     * 标注
     */
    private void drawAnnotations(Graphics2D g) {
        String annotationJson = imageDiyDTO.getAnnotationJson();
        // Reads font, contentSize, contentColor, pointColor, pointSize and the annotations array;
        // each annotation carries x, y and an optional content string.
        JSONObject jsonObject = JSONObject.parseObject(annotationJson);

        //默认参数
        String font = "微软雅黑";
        int contentSize = 20,
                pointSize = 10;

        //使用传入参数
        if (jsonObject.containsKey("font")) {
            font = jsonObject.getString("font");
        }

        if (jsonObject.containsKey("contentSize")) {
            contentSize = jsonObject.getInteger("contentSize");
        }

        //标注文字
        Color contentColor = jsonObject.containsKey("contentColor") ?
                determineColor(jsonObject.getString("contentColor")) : Color.BLACK;
        Font contentFont = new Font(font, Font.BOLD, contentSize);

        //标注点
        Color pointColor = jsonObject.containsKey("pointColor") ?
                determineColor(jsonObject.getString("pointColor")) : Color.RED;
        if (jsonObject.containsKey("pointSize")) {
            pointSize = jsonObject.getInteger("pointSize");
        }

        //画内容
        JSONArray annotations = jsonObject.getJSONArray("annotations");

        // All labels are drawn before any point, so no label covers a point.
        g.setColor(contentColor);
        g.setFont(contentFont);
        // Copied into effectively final locals so the lambdas can use them.
        int finalContentSize = contentSize;
        annotations.forEach(obj -> {
            JSONObject annotation = (JSONObject) obj;
            drawContent(g, annotation, finalContentSize);
        });

        //画点
        g.setColor(pointColor);
        int finalPointSize = pointSize;
        annotations.forEach(obj -> {
            JSONObject annotation = (JSONObject) obj;
            drawPoint(g, annotation, finalPointSize);
        });
    }

    /**
     * 画标注点
     */
    private void drawPoint(Graphics2D g, JSONObject annotation, int pointSize) {
        int imageX = toImageX(annotation.getDouble("x"));
        int imageY = toImageY(annotation.getDouble("y"));

        // fillOval puts the circle's top-left corner at the mapped point, so the dot extends right
        // and down by pointSize.
        g.fillOval(imageX, imageY, pointSize, pointSize);
    }

    /**
     * wkt方式绘图
     * 1.绘制线型：线宽，颜色
     */
    private void drawWkt(Graphics2D g) {
        //边线画法
        AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
        g.setComposite(ac);

        //画线型
        g.setStroke(new BasicStroke(imageDiyDTO.getDrawWidth().floatValue()));

        Color color = Color.RED;
        if (StringUtils.isNotBlank(imageDiyDTO.getColor())) {
            color = determineColor(imageDiyDTO.getColor());
        }
        g.setColor(color);

        //拆分参数，拆成多个geometry分别画图
        String split = ":";
        WKTReader wktReader = new WKTReader();
        // For example "LINESTRING(0 0,1 1):POLYGON((0 0,1 0,1 1,0 0))" is read as two geometries;
        // an unreadable part is skipped and the rest still drawn.
        for (String wkt : imageDiyDTO.getWkt().split(split)) {

            Geometry geometry;
            try {
                geometry = wktReader.read(wkt);
            } catch (ParseException e) {
                continue;
            }

            drawGeometry(g, geometry);
        }
    }

    /**
     * 仅画图形的线条
     */
    private void drawGeometry(Graphics2D g, Geometry geometry) {
        // In JTS MultiPolygon and MultiLineString are GeometryCollection subtypes, so they must be
        // tested before the generic collection branch; points match no branch and draw nothing.
        if (geometry instanceof MultiPolygon) {
            MultiPolygon multiPolygon = (MultiPolygon) geometry;
            IntStream.range(0, multiPolygon.getNumGeometries())
                    .mapToObj(multiPolygon::getGeometryN)
                    .forEach(geo -> drawPolygon(g, geo));
        } else if (geometry instanceof LineString) {
            drawPolyline(g, geometry);
        } else if (geometry instanceof MultiLineString) {
            MultiLineString multiLineString = (MultiLineString) geometry;
            IntStream.range(0, multiLineString.getNumGeometries())
                    .mapToObj(multiLineString::getGeometryN)
                    .forEach(geo -> drawPolyline(g, geo));
        } else if (geometry instanceof GeometryCollection) {
            GeometryCollection collection = (GeometryCollection) geometry;
            IntStream.range(0, collection.getNumGeometries())
                    .mapToObj(collection::getGeometryN)
                    .forEach(geo -> drawGeometry(g, geo));
        } else if (geometry instanceof Polygon) {
            //多边形
            drawPolygon(g, geometry);
        }
    }

    /**
     * 以JSON方式绘图时，如果是实心的方式，则会填充色彩
     */
    private void fillGeometry(Graphics2D g, Geometry geometry) {
        // Same subtype order as drawGeometry; lines and points match no branch and get no fill.
        if (geometry instanceof MultiPolygon) {
            MultiPolygon multiPolygon = (MultiPolygon) geometry;
            IntStream.range(0, multiPolygon.getNumGeometries())
                    .mapToObj(multiPolygon::getGeometryN)
                    .forEach(geo -> fillPolygon(g, geo));
        } else if (geometry instanceof GeometryCollection) {
            GeometryCollection collection = (GeometryCollection) geometry;
            IntStream.range(0, collection.getNumGeometries())
                    .mapToObj(collection::getGeometryN)
                    .forEach(geo -> fillGeometry(g, geo));
        } else if (geometry instanceof Polygon) {
            //多边形，线和点不填充
            fillPolygon(g, geometry);
        }
    }

    /**
     * 填充多边形
     */
    private void fillPolygon(Graphics2D g, Geometry geometry) {
        Polygon polygon = (Polygon) geometry;
        Coordinate[] coordinates = polygon.getExteriorRing().getCoordinates();
        // Each interior ring is combined by exclusive-or, so a hole inside the shell is cut out of
        // the filled area.
        Area area = new Area(toAwtPolygon(coordinates));
        int numInteriorRing = polygon.getNumInteriorRing();
        for (int i = 0; i < numInteriorRing; i++) {
            LineString lineString = polygon.getInteriorRingN(i);
            Coordinate[] inCoordinates = lineString.getCoordinates();
            area.exclusiveOr(new Area(toAwtPolygon(inCoordinates)));
        }
        g.fill(area);
    }

    private java.awt.Polygon toAwtPolygon(Coordinate[] coordinates) {
        // Coordinates are mapped one by one with the same toImageX and toImageY used for outlines,
        // so fills line up with edges.
        int[] xs = Arrays.stream(coordinates).mapToInt(coordinate -> toImageX(coordinate.x)).toArray();
        int[] ys = Arrays.stream(coordinates).mapToInt(coordinate -> toImageY(coordinate.y)).toArray();
        java.awt.Polygon jPolygon = new java.awt.Polygon();
        for (int i = 0; i < xs.length; i++) {
            jPolygon.addPoint(xs[i], ys[i]);
        }
        return jPolygon;
    }

    /**
     * 画线
     */
    private void drawPolyline(Graphics2D g, Geometry geometry) {
        Coordinate[] coordinates = geometry.getCoordinates();
        int[] xs = Arrays.stream(coordinates).mapToInt(coordinate -> toImageX(coordinate.x)).toArray();
        int[] ys = Arrays.stream(coordinates).mapToInt(coordinate -> toImageY(coordinate.y)).toArray();

        // Drawn as an open path; a ring whose last coordinate repeats the first still looks
        // closed.
        g.drawPolyline(xs, ys, coordinates.length);
    }

    /**
     * 画多边形
     * 处理空心面，内环也画出边线
     */
    private void drawPolygon(Graphics2D g, Geometry geometry) {
        Polygon polygon = (Polygon) geometry;
        Coordinate[] coordinates = polygon.getExteriorRing().getCoordinates();

        // Outer ring first, then each hole's outline, all with the current stroke and color.
        drawCoordinates(g, coordinates);

        IntStream.range(0, polygon.getNumInteriorRing())
                .mapToObj(polygon::getInteriorRingN)
                .forEach(c -> drawCoordinates(g, c.getCoordinates()));
    }

    private void drawCoordinates(Graphics2D g, Coordinate[] coordinates) {
        int[] xs = Arrays.stream(coordinates).mapToInt(coordinate -> toImageX(coordinate.x)).toArray();
        int[] ys = Arrays.stream(coordinates).mapToInt(coordinate -> toImageY(coordinate.y)).toArray();

        // Graphics.drawPolygon closes the path from the last point back to the first.
        g.drawPolygon(xs, ys, coordinates.length);
    }

    /**
     * 调整图片大小
     */
    private BufferedImage changeSize() {
        // Stretched to exactly the DTO width and height, so the aspect ratio is not kept; the ABGR
        // target keeps transparency.
        Image scaleImage = bufferedImage.getScaledInstance(imageDiyDTO.getWidth(), imageDiyDTO.getHeight(), Image.SCALE_SMOOTH);
        BufferedImage resizeImg = new BufferedImage(imageDiyDTO.getWidth(), imageDiyDTO.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
        Graphics g = resizeImg.getGraphics();
        g.drawImage(scaleImage, 0, 0, imageDiyDTO.getWidth(), imageDiyDTO.getHeight(), null);

        g.dispose();
        return resizeImg;
    }

    private Color determineColor(String colorString) {
        //去掉首字符前缀，其余按十六进制RGB解析
        return new Color(Integer.parseInt(colorString.substring(1), 16));
    }

    private void drawContent(Graphics2D g, JSONObject annotation, int size) {
        String contentKey = "content";
        if (!annotation.containsKey(contentKey)) {
            return;
        }

        String content = annotation.getString(contentKey);

        if (StringUtils.isBlank(content)) {
            return;
        }

        int imageX = toImageX(annotation.getDouble("x"));
        int imageY = toImageY(annotation.getDouble("y"));

        int length = content.length();
        //默认占的像素
        int cWidth = size * length;

        // A point within 1.5 sizes of the top pushes the text down two sizes: size 20, imageY 10
        // becomes 50, baseline 40.
        if (imageY < size * 3 / 2) {
            imageY += size * 2;
        }

        // Keeps the text inside the image: with cWidth 60, imageX 10 becomes 31 and the text
        // starts at x 1; near the right edge the point shifts left by half the width plus one.
        if (imageX < cWidth / 2 + 1) {
            imageX = cWidth / 2 + 1;
        } else if (imageX + cWidth / 2 + 1 > bufferedImage.getWidth()) {
            imageX -= cWidth / 2 + 1;
        }

        //文字显示在点上方，水平方向以点为中心
        g.drawString(content, imageX - cWidth / 2, imageY - size / 2);
    }

    private int toImageX(double lon) {
        // Envelope minX maps to column 0 and maxX to the image width: x from 100 to 110 on 500
        // pixels gives ratio 50, so lon 102 maps to 100.
        double ratioX = bufferedImage.getWidth() / (envelope.getMaxX() - envelope.getMinX());
        return (int) ((lon - envelope.getMinX()) * ratioX);
    }

    private int toImageY(double lat) {
        double ratioY = bufferedImage.getHeight() / (envelope.getMaxY() - envelope.getMinY());
        // Inverted: maxY maps to row 0 and minY to the image height.
        return (int) ((envelope.getMaxY() - lat) * ratioY);
    }
}
