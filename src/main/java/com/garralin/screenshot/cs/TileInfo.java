/*
 * One fetched tile: its request URL, x and y placement, and the image, which fastjson neither
 * writes nor reads.
 */
package com.garralin.screenshot.cs;

import com.alibaba.fastjson.annotation.JSONField;

import java.awt.image.BufferedImage;

public class TileInfo {
    //服务获取瓦片的地址
    public String serviceUrl;
    //x位置
    public int x;
    //y位置
    public int y;
    //获取的图片
    @JSONField(serialize = false,deserialize = false)
    public BufferedImage img;
}
