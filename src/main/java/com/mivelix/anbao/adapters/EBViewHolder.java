/*
 * Wraps one inflated row. The root view is tagged with its holder, so a recycled row yields the
 * same holder again. Child views are looked up once by id and cached in a SparseArray.
 */
package com.mivelix.anbao.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewHolder 这是一个适配listview的类
 */

@SuppressWarnings("unchecked")
public class EBViewHolder {

    public int mPosition;
    private View mConvertView;

    private SparseArray<View> mviews;

    public EBViewHolder(Context context, ViewGroup parent, int layoutId, int position) {

        this.mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        this.mPosition = position;
        mviews = new SparseArray<View>();
        mConvertView.setTag(this);
    }

    /**
     * A non-null convertView must carry an EBViewHolder as its tag, as rows made by this class do.
     * Only the position is updated, and the layout id is ignored.
     */
    public static EBViewHolder getViewHolder(Context context, View convertView, ViewGroup parent, int layoutId, int position) {

        if (convertView == null) {
            return new EBViewHolder(context, parent, layoutId, position);
        }
        EBViewHolder holder = (EBViewHolder) convertView.getTag();
        holder.mPosition = position;
        return holder;
    }

    public View getConvertView() {
        return mConvertView;
    }

    /**
     * The cast is unchecked, so asking for the wrong view type fails at the caller with a
     * ClassCastException.
     */
    public <T extends View> T getView(int viewId) {

        View view = mviews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);

            mviews.put(viewId, view);
        }
        return (T) view;
    }
}
