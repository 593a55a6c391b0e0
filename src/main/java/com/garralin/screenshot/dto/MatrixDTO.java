/*
 * Describes one level of a tile matrix: level number, tile size in pixels, srid, layer, style,
 * tile matrix set, version and resolution. ServiceDTO turns a coordinate into a tile index by
 * dividing its offset from the world edge by resolution and then by tileWidthPx.
 */
package com.garralin.screenshot.dto;

public class MatrixDTO {
    private Integer level;
    private Integer tileWidthPx;
    private Integer tileHeightPx;
    private Integer srid;
    private String layer;
    private String style;
    private String tileMatrixSet;
    private String version;
    /**
     * Map units per pixel; being a primitive, the no-argument constructor leaves it 0.0 until
     * setResolution is called.
     */
    private double resolution;

    /**
     * Parameter order differs from field order: version comes right after srid and before layer,
     * style and tileMatrixSet, with resolution last.
     */
    public MatrixDTO(Integer level, Integer tileWidthPx, Integer tileHeightPx, Integer srid, String version, String layer,
                     String style, String tileMatrixSet, double resolution) {
        this.level = level;
        this.tileWidthPx = tileWidthPx;
        this.tileHeightPx = tileHeightPx;
        this.srid = srid;
        this.resolution = resolution;
        this.version = version;
        this.layer = layer;
        this.style = style;
        this.tileMatrixSet = tileMatrixSet;
    }

    /**
     * Leaves every field unset, so the Integer fields read null until filled through the setters.
     */
    public MatrixDTO() {
    }

    public double getResolution() {
        return resolution;
    }

    public void setResolution(double resolution) {
        this.resolution = resolution;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public Integer getTileWidthPx() {
        return tileWidthPx;
    }

    public void setTileWidthPx(Integer tileWidthPx) {
        this.tileWidthPx = tileWidthPx;
    }

    public Integer getTileHeightPx() {
        return tileHeightPx;
    }

    public void setTileHeightPx(Integer tileHeightPx) {
        this.tileHeightPx = tileHeightPx;
    }

    public Integer getSrid() {
        return srid;
    }

    public void setSrid(Integer srid) {
        this.srid = srid;
    }

    public String getVersion() {
        return version;
    }

    public String getTileMatrixSet() {
        return tileMatrixSet;
    }

    public String getLayer() {
        return layer;
    }

    public String getStyle() {
        return style;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setLayer(String layer) {
        this.layer = layer;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public void setTileMatrixSet(String tileMatrixSet) {
        this.tileMatrixSet = tileMatrixSet;
    }
}
