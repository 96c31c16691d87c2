/*
 * Holds one dictionary entry as five read-only strings filled by deserialisation. With no setters
 * and no constructor arguments, every field stays null unless the JSON supplies it.
 */
package com.mivelix.anbao.model;

/**
 * 编码字典项 (code/read row). ParentCode links a sub-item to its parent's ItemCode; Field5 is a
 * relative icon path.
 */
public class CodeInfo {

    private String CodeId;
    private String ItemText;
    private String ItemCode;
    private String ParentCode;
    private String Field5;

    public String getCodeId() {
        return CodeId;
    }

    public String getItemText() {
        return ItemText;
    }

    public String getItemCode() {
        return ItemCode;
    }

    public String getParentCode() {
        return ParentCode;
    }

    public String getField5() {
        return Field5;
    }
}
