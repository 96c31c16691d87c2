/*
 * Base list adapter that binds each item through a subclass's setViewValue. Every row uses one
 * layout, item_list unless another is given, and EBViewHolder reuses inflated rows and their
 * cached child views.
 */
package com.mivelix.anbao.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.mivelix.anbao.R;

import java.util.List;

public abstract class EBCommonAdapter<T> extends BaseAdapter {

    private Context mContext;
    private int mLayoutID;
    private List<T> dataList;

    public EBCommonAdapter(Context context, List<T> dataList) {
        this(context, dataList, R.layout.item_list);
    }

    public EBCommonAdapter(Context context, List<T> dataList, int LayoutID) {
        mContext = context;
        this.dataList = dataList;
        mLayoutID = LayoutID;
    }

    /**
     * Called on every getView with the row's holder. That row may be a recycled one still showing
     * an earlier item, so implementations should set every field.
     */
    public abstract void setViewValue(EBViewHolder viewHolder, T t);


    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public T getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        EBViewHolder holder = EBViewHolder.getViewHolder(mContext, convertView, parent, mLayoutID, position);
        setViewValue(holder, getItem(position));
        return holder.getConvertView();
    }

    public List<T> getDataList() {
        return dataList;
    }
}
