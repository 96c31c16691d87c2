/*
 * Generic RecyclerView adapter: onCreateViewHolder inflates mLayoutId for every row, and
 * onBindViewHolder passes the row's item and position to the subclass's convert. The count always
 * follows the live size of the caller's list.
 */
package com.mivelix.anbao.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mivelix.anbao.adapters.base.ViewHolder;

import java.util.List;

/**
 * RecyclerView adapter with one row layout for every item; subclasses fill a row in convert.
 * The list is the caller's own: change it and call notifyDataSetChanged.
 */
public abstract class CommonAdapter<T> extends RecyclerView.Adapter<ViewHolder> {

    protected Context mContext;
    protected int mLayoutId;
    protected List<T> mDatas;

    public CommonAdapter(Context context, int layoutId, List<T> datas) {
        mContext = context;
        mLayoutId = layoutId;
        mDatas = datas;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the row's layout params are read.
        return new ViewHolder(LayoutInflater.from(mContext).inflate(mLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        convert(holder, mDatas.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    /**
     * Called on every bind, recycled holders included, so it must set every view it touches.
     */
    protected abstract void convert(ViewHolder holder, T t, int position);
}
