/*
 * Computes one pixel rectangle (startX, startY, lengthX, lengthY) inside an image, which cut crops
 * out and getCutRectangle returns. Each of the three constructors derives it differently: from a
 * top-left map point and a resolution in map units per pixel, from where the image's envelope and
 * a target envelope overlap, or by centering a window with the target envelope's aspect ratio in a
 * width-by-height image. Image rows grow downward, so the larger map Y gives the smaller row.
 */
package com.garralin.screenshot.service;

import com.garralin.screenshot.dto.SimplePoint;
import com.vividsolutions.jts.geom.Envelope;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class ImageCutter {

    private SimplePoint pointLeftTop;
    private double resolution;
    private Envelope envelope;
    private Envelope imgEnv;
    public int startX = 0;
    public int startY = 0;
    public int lengthX = 0;
    public int lengthY = 0;
    public int level = -1;

    public ImageCutter(SimplePoint pointLeftTop, double resolution, Envelope envelope) {
        this.pointLeftTop = pointLeftTop;
        this.resolution = resolution;
        this.envelope = envelope;

        // Example: pointLeftTop x=100, resolution 0.5, envelope x from 101 to 103 gives startX 2
        // and lengthX 6-2=4; the int casts truncate toward zero.
        startX = toImageX(envelope.getMinX());
        lengthX = toImageX(envelope.getMaxX()) - startX;

        // The top row comes from maxY, so lengthY is measured downward from it.
        startY = toImageY(envelope.getMaxY());
        lengthY = toImageY(envelope.getMinY()) - startY;
    }

    public ImageCutter(Envelope imgEnv, double resolution, Envelope envelope) {
        this.imgEnv = imgEnv;
        this.resolution = resolution;
        this.envelope = envelope;

        //imgEnv和envelope的交集在图片中的坐标
        Envelope intersection = imgEnv.intersection(envelope);

        // Offsets are measured from imgEnv's left and top edges, in pixels of the given
        // resolution.
        startX = (int) ((intersection.getMinX() - imgEnv.getMinX()) / resolution);
        lengthX = (int) ((intersection.getMaxX() - imgEnv.getMinX()) / resolution) - startX;

        startY = (int) ((imgEnv.getMaxY() - intersection.getMaxY()) / resolution);
        lengthY = (int) ((imgEnv.getMaxY() - intersection.getMinY()) / resolution) - startY;
    }

    /**
     * 已图片中心为基准，切图的坐标
     *
     * @param width    图片原宽度
     * @param height   图片原高度
     * @param envelope 要切的窗口
     */
    public ImageCutter(int width, int height, Envelope envelope) {
        double w = envelope.getWidth();
        double h = envelope.getHeight();

        // Image 400x200 with a 100x100 envelope: 2 > 1, so ratio 2, lengthX 200, startX 100, full
        // height.
        if (width / (double) (height) > w / h) {
            //根据高度计算得到的宽度小于width，宽度需要居中
            double ratio = height / h;
            lengthX = (int) Math.ceil(ratio * w);
            startX = (width - lengthX) / 2;
            startY = 0;
            lengthY = height;
        } else {
            //根据宽度计算得到的高度不大于height，高需要居中
            double ratio = width / w;
            startX = 0;
            lengthX = width;
            lengthY = (int) Math.ceil(ratio * h);
            startY = (height - lengthY) / 2;
        }
    }


    private int toImageX(double lon) {
        return (int) ((lon - pointLeftTop.getX()) / resolution);
    }

    private int toImageY(double lat) {
        return (int) ((pointLeftTop.getY() - lat) / resolution);
    }


    public BufferedImage cut(BufferedImage image) {
        // BufferedImage.getSubimage shares pixel data with the source and throws
        // RasterFormatException if the rectangle leaves the image.
        return image.getSubimage(startX, startY, lengthX, lengthY);
    }

    public Rectangle getCutRectangle() {
        return new Rectangle(startX, startY, lengthX, lengthY);
    }
}
