/*
 * A fixed grid item: icon is an int resource id and type an int code, both set by the constructor
 * and only read afterwards.
 */
package com.mivelix.anbao.model;

/**
 * 工作页宫格项: icon resource, title and the type the click handler switches on.
 */
public class WarkBean {

    private int icon;
    private String name;
    private int type;

    public WarkBean(int icon, String name, int type) {
        this.icon = icon;
        this.name = name;
        this.type = type;
    }

    public int getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }
}
