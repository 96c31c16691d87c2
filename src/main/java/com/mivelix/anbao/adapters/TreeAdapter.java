/*
 * ListView adapter over a caller-owned flat list of visible tree nodes. getView reuses convertView
 * and indents the row by the node's level. It then picks icon and colours by whether the node has
 * children, is the "更多..." row, or is a camera with an online flag.
 */
package com.mivelix.anbao.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivelix.anbao.R;
import com.mivelix.anbao.model.TreeNode;

import java.util.ArrayList;

/**
 * Rows of the video device tree, given as the flat list of visible nodes. Each row is indented
 * by its level; a node with children shows the organisation icon, a camera shows the camera
 * icon, greyed while offline; the "更多..." paging row has no icon.
 */
public class TreeAdapter extends BaseAdapter {

    private static final String MORE = "更多...";

    private final ArrayList<TreeNode> mNodes;
    private final LayoutInflater mInflater;

    public TreeAdapter(ArrayList<TreeNode> nodes, LayoutInflater inflater) {
        mNodes = nodes;
        mInflater = inflater;
    }

    @Override
    public int getCount() {
        return mNodes.size();
    }

    @Override
    public TreeNode getItem(int position) {
        return mNodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id does not stay with its node when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_gb, parent, false);
        }
        TreeNode node = mNodes.get(position);
        ImageView head = convertView.findViewById(R.id.node_head);
        TextView text = convertView.findViewById(R.id.treeText);
        // The indent is 12 dp plus 20 dp per level: a level-2 node on a density-3 screen gets (12
        // + 40) × 3 = 156 px of left padding, and the other paddings are kept.
        float density = convertView.getResources().getDisplayMetrics().density;
        convertView.setPadding((int) ((12 + 20 * node.getLevel()) * density), convertView.getPaddingTop(),
                convertView.getPaddingRight(), convertView.getPaddingBottom());
        text.setText(node.getContentText());
        // The checks run in this order, so a node with children is always drawn as an organisation
        // even if its text is "更多...". Every branch sets visibility and text colour because a
        // recycled row keeps the previous node's state.
        if (node.isHasChildren()) {
            head.setVisibility(View.VISIBLE);
            head.setImageResource(R.mipmap.organization_jg);
            head.setAlpha(1f);
            text.setTextColor(Color.BLACK);
        } else if (MORE.equals(node.getContentText())) {
            // The row that loads the next page of its parent's children.
            head.setVisibility(View.INVISIBLE);
            text.setTextColor(Color.GRAY);
        } else {
            head.setVisibility(View.VISIBLE);
            head.setImageResource(R.mipmap.voip_camerachat);
            head.setAlpha(node.isStatus() ? 1f : 0.4f);
            text.setTextColor(node.isStatus() ? Color.BLACK : Color.GRAY);
        }
        return convertView;
    }
}
