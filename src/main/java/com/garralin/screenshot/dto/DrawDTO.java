/*
 * Mutable bean describing how a WKT geometry is drawn: stroke width, color, dashed flag and
 * transparency, plus an optional fill with its own color and transparency.
 */
package com.garralin.screenshot.dto;

public class DrawDTO {
    /**
     * Every field is a wrapper type, so any value never set reads back as null rather than 0 or
     * false.
     */
    private String wkt;
    private Integer width;
    private String color;
    //是否是虚线
    private Boolean dotted;
    /**
     * Stroke and fill opacity are kept apart, so a filled shape can use one transparency for its
     * outline and another for its interior.
     */
    private Float transparency;
    private Boolean filled;//是否填充
    private String fillColor;//填充颜色
    private Float fillTransparency;

    public String getWkt() {
        return wkt;
    }

    public void setWkt(String wkt) {
        this.wkt = wkt;
    }



    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }



    public Float getTransparency() {
        return transparency;
    }

    public void setTransparency(Float transparency) {
        this.transparency = transparency;
    }

    public Boolean getFilled() {
        return filled;
    }

    public void setFilled(Boolean filled) {
        this.filled = filled;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Boolean getDotted() {
        return dotted;
    }

    public void setDotted(Boolean dotted) {
        this.dotted = dotted;
    }


    public String getFillColor() {
        return fillColor;
    }

    public void setFillColor(String fillColor) {
        this.fillColor = fillColor;
    }

    public Float getFillTransparency() {
        return fillTransparency;
    }

    public void setFillTransparency(Float fillTransparency) {
        this.fillTransparency = fillTransparency;
    }
}
