/*
 * Describes one map service in a screenshot request and, for tiled services, works out which tiles
 * cover the requested area. The full constructor stores the inputs and calls init, which picks
 * world bounds from the matrix srid and converts the envelope's corners into inclusive column and
 * row ranges and their counts. Services typed wms skip that step, and the no-argument constructor
 * computes nothing, leaving every grid field 0.
 */
package com.garralin.screenshot.dto;

import com.vividsolutions.jts.geom.Envelope;

public class ServiceDTO {
    private String id;
    private String url;
    private Float alpha;
    private String style;
    private String type;
    private String control;
    public MatrixDTO matrixDTO;
    public Envelope envelope;

    private String drawWkt;

    /**
     * x坐标轴最小值
     */
    public double X_MIN;
    /**
     * y轴最小值
     */
    private double Y_MIN;
    /**
     * x轴最大值
     */
    private double X_MAX;
    /**
     * Top edge of the world extent; row indices count downward from here.
     */
    public double Y_MAX;

    public double lonMin;
    public double lonMax;
    public double latMin;
    public double latMax;

    public int columnIndexMin;
    public int columnIndexMax;

    public int rowIndexMin;
    public int rowIndexMax;

    public int colCount;
    public int rowCount;

    /**
     * Set only by the full constructor, and only for the exact lowercase type wms.
     */
    public boolean isWms = false;

    public ServiceDTO(String url,String control,  Float alpha, String style, String type, MatrixDTO matrixDTO, Envelope envelope) {
        this.url = url;
        this.alpha = alpha;
        this.style = style;
        this.type = type;
        this.matrixDTO = matrixDTO;
        this.envelope = envelope;
        this.control = control;
        // Runs last because it reads type, matrixDTO and envelope.
        init();
    }

    public ServiceDTO() {
    }

    private void init() {
        // For wms services matrixDTO and envelope are never read, so they may be null.
        if("wms".equals(type)){
            isWms = true;
            return;
        }
        // Unboxing requires a non-null srid; the three listed codes share one square extent, and
        // every other code falls back to longitude and latitude degrees.
        int srid = matrixDTO.getSrid();
        switch (srid) {
            case 3857:
            case 900913:
            case 102100:
                X_MIN = -20037508.3427892;
                Y_MIN = -20037508.3427892;
                X_MAX = 20037508.3427892;
                Y_MAX = 20037508.3427892;
                break;
            default:
                X_MIN = -180;
                Y_MIN = -90;
                X_MAX = 180;
                Y_MAX = 90;
                break;
        }
        // The envelope's west and north edges give the lowest column and row, since rows grow
        // southward from Y_MAX.
        this.lonMin = envelope.getMinX();
        this.columnIndexMin = getColumnIndex(this.matrixDTO, lonMin);
        this.latMax = envelope.getMaxY();
        this.rowIndexMin = getRowIndex(this.matrixDTO, latMax);
        this.lonMax = envelope.getMaxX();
        this.columnIndexMax = getColumnIndex(this.matrixDTO, lonMax);
        this.latMin = envelope.getMinY();
        this.rowIndexMax = getRowIndex(this.matrixDTO, latMin);

        // Index ranges are inclusive: with srid 4326, resolution 0.01 and 256-pixel tiles each
        // column spans 2.56 degrees, so longitudes 10 to 15 map to columns 74 to 76 and colCount
        // is 3.
        this.colCount =  columnIndexMax - columnIndexMin+1;
        this.rowCount= rowIndexMax- rowIndexMin+1;
    }

    private int getColumnIndex(MatrixDTO matrixDTO, double lon) {
        return (int) ((lon - X_MIN) / matrixDTO.getResolution() / matrixDTO.getTileWidthPx());
    }

    private int getRowIndex(MatrixDTO matrixDTO, double lat) {
        return (int) ((Y_MAX - lat) / matrixDTO.getResolution() / matrixDTO.getTileWidthPx());
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public MatrixDTO getMatrixDTO() {
        return matrixDTO;
    }

    public void setMatrixDTO(MatrixDTO matrixDTO) {
        this.matrixDTO = matrixDTO;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Float getAlpha() {
        return alpha;
    }

    public void setAlpha(Float alpha) {
        this.alpha = alpha;
    }

    public Envelope getEnvelope() {
        return envelope;
    }

    public void setEnvelope(Envelope envelope) {
        this.envelope = envelope;
    }

    public String getControl() {
        return control;
    }

    public void setControl(String control) {
        this.control = control;
    }

    public String getDrawWkt() {
        return drawWkt;
    }

    public void setDrawWkt(String drawWkt) {
        this.drawWkt = drawWkt;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
