/*
 * One node of a lazily loaded tree. Nodes link to parents by id strings, not references, so
 * building the hierarchy means matching parendId against id. Only expanded and pageIndex change
 * after construction; the rest is fixed.
 */
package com.mivelix.anbao.model;

/**
 * 视频目录树节点. parendId is the id of the parent node ("-1" at the top); pageIndex is the last
 * page of children loaded under it.
 */
public class TreeNode {

    private String contentText;
    private int level;
    private String id;
    private String parendId;
    /**
     * Set once at construction, so a node keeps the value it was built with even if children
     * appear later.
     */
    private boolean hasChildren;
    private boolean expanded;
    private boolean status;
    /**
     * Starts at 0, since neither constructor sets it; setPageIndex stores any value without
     * checking.
     */
    private int pageIndex;

    public TreeNode(String contentText, int level, String id, String parendId, boolean hasChildren, boolean expanded) {
        // Shorthand that passes status false, for nodes whose online state does not matter.
        this(contentText, level, id, parendId, hasChildren, expanded, false);
    }

    /**
     * @param status 设备在线
     */
    public TreeNode(String contentText, int level, String id, String parendId, boolean hasChildren, boolean expanded, boolean status) {
        this.contentText = contentText;
        this.level = level;
        this.id = id;
        this.parendId = parendId;
        this.hasChildren = hasChildren;
        this.expanded = expanded;
        this.status = status;
    }

    public String getContentText() {
        return contentText;
    }

    public int getLevel() {
        return level;
    }

    public String getId() {
        return id;
    }

    public String getParendId() {
        return parendId;
    }

    public boolean isHasChildren() {
        return hasChildren;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isStatus() {
        return status;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }
}
