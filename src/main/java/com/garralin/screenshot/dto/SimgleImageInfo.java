package com.garralin.screenshot.dto;

/**
 * One encoded tile, with its column and row relative to the top left tile of the window.
 */
public class SimgleImageInfo {
    private int col;//列
    private int row;//行
    private int width;//瓦片像素宽度
    private int height;//瓦片像素高度
    private byte[] imgBytes;//瓦片图片字节

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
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

    public byte[] getImgBytes() {
        return imgBytes;
    }

    public void setImgBytes(byte[] imgBytes) {
        this.imgBytes = imgBytes;
    }
}
