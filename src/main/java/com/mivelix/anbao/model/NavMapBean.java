/*
 * Fixed after construction: the constructor sets all four values once and they are only read back,
 * so changing a place means building a new object. The address field and its getter keep the
 * spelling addtess.
 */
package com.mivelix.anbao.model;

/**
 * 导航地点: a name, its address and Baidu coordinates.
 */
public class NavMapBean {

    private String name;
    private String addtess;
    private double baiduLat;
    private double baiduLon;

    public NavMapBean(String name, String addtess, double baiduLat, double baiduLon) {
        this.name = name;
        this.addtess = addtess;
        this.baiduLat = baiduLat;
        this.baiduLon = baiduLon;
    }

    public String getName() {
        return name;
    }

    public String getAddtess() {
        return addtess;
    }

    public double getBaiduLat() {
        return baiduLat;
    }

    public double getBaiduLon() {
        return baiduLon;
    }
}
