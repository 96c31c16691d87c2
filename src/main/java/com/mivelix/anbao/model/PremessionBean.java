/*
 * Bundles a list of strings with a hint text and an integer code. The list starts as an empty
 * ArrayList, but the three-argument constructor and setList store whatever reference they get,
 * null included, without copying.
 */
package com.mivelix.anbao.model;

import java.util.ArrayList;
import java.util.List;

public class PremessionBean {
    private List<String> list = new ArrayList<>();
    private String hintText;
    /**
     * code is 0 and hintText null after the no-argument constructor.
     */
    private int code;

    public PremessionBean() {
    }

    public PremessionBean(List<String> list, String hintText, int code) {
        this.list = list;
        this.hintText = hintText;
        this.code = code;
    }

    public List<String> getList() {
        return list;
    }

    public void setList(List<String> list) {
        this.list = list;
    }

    public String getHintText() {
        return hintText;
    }

    public void setHintText(String hintText) {
        this.hintText = hintText;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
