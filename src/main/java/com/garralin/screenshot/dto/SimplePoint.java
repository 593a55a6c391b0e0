package com.garralin.screenshot.dto;

/**
 * A point given by x (longitude or easting) and y (latitude or northing).
 */
public class SimplePoint {
    private double x;
    private double y;

    public SimplePoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
