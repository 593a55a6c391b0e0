/*
 * Value object for one layer's tile-matrix settings: srid, layer, style, tile matrix set, version,
 * a flag string and the matrix entries as a fastjson JSONArray. Equality and hashing cover all
 * seven fields, so two instances built from the same settings compare equal and find each other as
 * hash keys.
 */
package com.garralin.screenshot.dto;

import com.alibaba.fastjson.JSONArray;

public class MatrixCache {
    private Integer srid;
    private String layer;
    private String style;
    private String tileMatrixSet;
    private String version;
    private String flag;
    /**
     * Takes part in equals and hashCode through JSONArray's own equals and hashCode.
     */
    private JSONArray tileMatrix;

    public Integer getSrid() {
        return srid;
    }

    public String getLayer() {
        return layer;
    }

    public String getStyle() {
        return style;
    }

    public String getTileMatrixSet() {
        return tileMatrixSet;
    }

    public String getVersion() {
        return version;
    }

    public String getFlag() {
        return flag;
    }

    public JSONArray getTileMatrix() {
        return tileMatrix;
    }

    /**
     * Every setter changes the hash, so an instance must not be modified while it is a key in a
     * HashMap or HashSet, or lookups will miss it.
     */
    public void setSrid(Integer srid) {
        this.srid = srid;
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

    public void setVersion(String version) {
        this.version = version;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setTileMatrix(JSONArray tileMatrix) {
        this.tileMatrix = tileMatrix;
    }

    /**
     * Fields are compared one by one in declaration order, returning false at the first mismatch;
     * null matches only null.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof MatrixCache)) return false;
        final MatrixCache other = (MatrixCache) o;
        // Asking the other object's canEqual keeps equality symmetric: a subclass that overrides
        // canEqual to accept only its own type is never equal to a plain MatrixCache, in either
        // direction.
        if (!other.canEqual(this)) return false;
        final Object this$srid = this.getSrid();
        final Object other$srid = other.getSrid();
        if (this$srid == null ? other$srid != null : !this$srid.equals(other$srid)) return false;
        final Object this$layer = this.getLayer();
        final Object other$layer = other.getLayer();
        if (this$layer == null ? other$layer != null : !this$layer.equals(other$layer)) return false;
        final Object this$style = this.getStyle();
        final Object other$style = other.getStyle();
        if (this$style == null ? other$style != null : !this$style.equals(other$style)) return false;
        final Object this$tileMatrixSet = this.getTileMatrixSet();
        final Object other$tileMatrixSet = other.getTileMatrixSet();
        if (this$tileMatrixSet == null ? other$tileMatrixSet != null : !this$tileMatrixSet.equals(other$tileMatrixSet))
            return false;
        final Object this$version = this.getVersion();
        final Object other$version = other.getVersion();
        if (this$version == null ? other$version != null : !this$version.equals(other$version)) return false;
        final Object this$flag = this.getFlag();
        final Object other$flag = other.getFlag();
        if (this$flag == null ? other$flag != null : !this$flag.equals(other$flag)) return false;
        final Object this$tileMatrix = this.getTileMatrix();
        final Object other$tileMatrix = other.getTileMatrix();
        if (this$tileMatrix == null ? other$tileMatrix != null : !this$tileMatrix.equals(other$tileMatrix))
            return false;
        return true;
    }

    /**
     * Subclasses adding state should override this to accept only their own type, or equals would
     * treat them as plain MatrixCache values.
     */
    protected boolean canEqual(Object other) {
        return other instanceof MatrixCache;
    }

    /**
     * Combines the same seven fields as equals in the same order, so equal objects hash alike;
     * each step multiplies by 59 and adds the field's hash, or 43 for null, wrapping on int
     * overflow. For an all-null instance the steps give 102, 6061, 357642, 21100921, 1244954382,
     * then wrap to 437864549 and end at 64204658.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $srid = this.getSrid();
        result = result * PRIME + ($srid == null ? 43 : $srid.hashCode());
        final Object $layer = this.getLayer();
        result = result * PRIME + ($layer == null ? 43 : $layer.hashCode());
        final Object $style = this.getStyle();
        result = result * PRIME + ($style == null ? 43 : $style.hashCode());
        final Object $tileMatrixSet = this.getTileMatrixSet();
        result = result * PRIME + ($tileMatrixSet == null ? 43 : $tileMatrixSet.hashCode());
        final Object $version = this.getVersion();
        result = result * PRIME + ($version == null ? 43 : $version.hashCode());
        final Object $flag = this.getFlag();
        result = result * PRIME + ($flag == null ? 43 : $flag.hashCode());
        final Object $tileMatrix = this.getTileMatrix();
        result = result * PRIME + ($tileMatrix == null ? 43 : $tileMatrix.hashCode());
        return result;
    }

    /**
     * Prints all seven fields in declaration order, with the JSONArray shown through its own
     * toString.
     */
    @Override
    public String toString() {
        return "MatrixCache(srid=" + this.getSrid() + ", layer=" + this.getLayer() + ", style=" + this.getStyle() + ", tileMatrixSet=" + this.getTileMatrixSet() + ", version=" + this.getVersion() + ", flag=" + this.getFlag() + ", tileMatrix=" + this.getTileMatrix() + ")";
    }
}
