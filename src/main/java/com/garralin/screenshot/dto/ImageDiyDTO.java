/*
 * Bean for a custom map image request: output pixel size, map extent as WKT, annotation color and
 * line width, annotation and drawing JSON strings, a format code, and the id of the finished
 * image.
 */
package com.garralin.screenshot.dto;

public class ImageDiyDTO {
    private int width;//图片像素宽度
    private int height;//图片像素高度
    private String wkt;//地图范围
    private String color;//标注颜色
    private Double drawWidth;//标注宽度
    private String annotationJson;//标注of
    private String drawJson;//绘制of
    private Integer format;

    /**
     * Sets every field except id, which stays null until setId is called, so a freshly built
     * request has no result id yet.
     */
    public ImageDiyDTO(int width, int height, String wkt, String color, Double drawWidth, String annotationJson, String drawJson, Integer format) {
        this.width = width;
        this.height = height;
        this.wkt = wkt;
        this.color = color;
        this.drawWidth = drawWidth;
        this.annotationJson = annotationJson;
        this.drawJson = drawJson;
        this.format = format;
    }

    public Integer getFormat() {
        return format;
    }

    public void setFormat(Integer format) {
        this.format = format;
    }

    public String getAnnotationJson() {
        return annotationJson;
    }

    public void setAnnotationJson(String annotationJson) {
        this.annotationJson = annotationJson;
    }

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

    public Double getDrawWidth() {
        return drawWidth;
    }

    /**
     * Takes a primitive double, so it can never reset drawWidth to null; a null Double passed here
     * fails with a NullPointerException on unboxing, and only the constructor can store null.
     */
    public void setDrawWidth(double drawWidth) {
        this.drawWidth = drawWidth;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getDrawJson() {
        return drawJson;
    }

    public void setDrawJson(String drawJson) {
        this.drawJson = drawJson;
    }

    public void setId(String imageId) {
        id=imageId;
    }
    private String id; //结果id

    public String getId() {
        return id;
    }
}
