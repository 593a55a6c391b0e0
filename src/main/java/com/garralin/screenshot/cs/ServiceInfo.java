package com.garralin.screenshot.cs;

import java.util.List;

public class ServiceInfo {
    //服务编号，用于区分不同服务和排序
    public int index;
    //服务id须唯一
    public String id;
    //是否是wms服务
    public boolean wms;
    //服务名称
    public String name;
    //cs统一结构id   非wms服务的使用
    public String control;
    //服务获取不同位置瓦片的url地址  wms服务只有一个
    public List<TileInfo> tiles;
    //裁剪信息 用于wms
    public CutInfo cutInfo;
    //图片宽
    public int tileWidth;
    //图片高
    public int tileHeight;
    //列
    public int col;
    //行
    public int row;
}
