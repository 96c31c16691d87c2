/*
 * rows stays null, not empty, when the key is missing, so callers check it before iterating.
 */
package com.mivelix.anbao.model;

import java.util.List;

/**
 * 分页数据 "data": {"rows": [...]}.
 */
public class RowsBean<T> {

    private List<T> rows;

    public List<T> getRows() {
        return rows;
    }
}
