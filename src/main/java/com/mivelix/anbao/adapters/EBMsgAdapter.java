/*
 * Chat message list adapter that picks a sent or received row layout for each kind of message, and
 * decides for each row whether to show its timestamp. Items are cast to XFMessage, so the list
 * must hold only that type. getItemViewType and createLayoutByMessage apply the same
 * type-and-direction switch. Because of this, a recycled convertView that ListView hands back for
 * a view type was built from the matching layout, and its tag holds that layout's EBViewHolder.
 * Subclasses fill the row in setViewValue once the timestamp visibility is set.
 */
package com.mivelix.anbao.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.mivelix.anbao.R;
import com.mivelix.anbao.model.XFMessage;
import com.mivelix.anbao.utils.DateUtils;

import java.util.List;

public abstract class EBMsgAdapter<T> extends BaseAdapter {

    private static final int MESSAGE_TYPE_SENT_TXT = 1;
    private static final int MESSAGE_TYPE_SENT_IMAGE = 2;
    private static final int MESSAGE_TYPE_SENT_LOCATION = 3;
    private static final int MESSAGE_TYPE_RECV_LOCATION = 4;
    private static final int MESSAGE_TYPE_RECV_IMAGE = 5;
    private static final int MESSAGE_TYPE_SENT_VOICE = 6;
    private static final int MESSAGE_TYPE_RECV_VOICE = 7;
    private static final int MESSAGE_TYPE_SENT_VIDEO = 8;
    private static final int MESSAGE_TYPE_RECV_VIDEO = 9;
    private static final int MESSAGE_TYPE_SENT_FILE = 10;
    private static final int MESSAGE_TYPE_RECV_FILE = 11;
    private static final int MESSAGE_TYPE_RECV_TXT = 0;
    /**
     * Must stay greater than the largest MESSAGE_TYPE value, 11, because ListView requires view
     * types in the range 0 to count minus one.
     */
    private final int VIEW_TYPE_COUNT = 12;

    final int VIEW_TYPE = 2;
    final int TYPE_TXT = 0;
    final int TYPE_IMAGE = 1;

    private Context mContext;
    private int mLayoutID;
    private List<T> dataList;

    /**
     * The layout id given here is replaced on every getView call by the layout chosen for that
     * message.
     */
    public EBMsgAdapter(Context context, List<T> dataList, int LayoutID) {
        mContext = context;
        this.dataList = dataList;
        mLayoutID = LayoutID;
    }

    public abstract void setViewValue(EBViewHolder viewHolder, T t);

    public EBMsgAdapter(Context context, List<T> dataList) {
        this(context, dataList, R.layout.item_list);
    }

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
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {

        XFMessage message = (XFMessage) getItem(position);
        // Maps type and direction to a value from 0 to 11. Anything not listed, plain text
        // included, falls to the text pair: 0 for received, 1 for sent. Example: a received voice
        // message returns 7.
        switch (message.getType()) {
        case LOCATION: // 位置消息
            return message.direct == XFMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_LOCATION : MESSAGE_TYPE_SENT_LOCATION;
        case IMAGE: // 图片消息
            return message.direct == XFMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_IMAGE : MESSAGE_TYPE_SENT_IMAGE;
        case VOICE: // 语音消息
            return message.direct == XFMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_VOICE : MESSAGE_TYPE_SENT_VOICE;
        case VIDEO: // 视频消息
            return message.direct == XFMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_VIDEO : MESSAGE_TYPE_SENT_VIDEO;
        case FILE: // 文件消息
            return message.direct == XFMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_FILE : MESSAGE_TYPE_SENT_FILE;
        default:
            return message.direct == XFMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_TXT : MESSAGE_TYPE_SENT_TXT;
        }
    }

    /**
     * Must match getItemViewType case by case. If the two disagree, a row recycled from one layout
     * could be reused for another, and the holder's lookups would miss child views. The position
     * argument is not read.
     */
    private int createLayoutByMessage(XFMessage message, int position) {
        switch (message.getType()) {
        case LOCATION: // 位置消息
            return message.direct == XFMessage.Direct.RECEIVE ? R.layout.row_received_location : R.layout.row_sent_location;
        case IMAGE: // 图片消息
            return message.direct == XFMessage.Direct.RECEIVE ? R.layout.row_received_picture : R.layout.row_sent_picture;
        case VOICE: // 语音消息
            return message.direct == XFMessage.Direct.RECEIVE ? R.layout.row_received_voice : R.layout.row_sent_voice;
        case VIDEO: // 视频消息
            return message.direct == XFMessage.Direct.RECEIVE ? R.layout.row_received_video : R.layout.row_sent_video;
        case FILE: // 文件消息
            return message.direct == XFMessage.Direct.RECEIVE ? R.layout.row_received_file : R.layout.row_sent_file;
        default:
            return message.direct == XFMessage.Direct.RECEIVE ? R.layout.row_received_message : R.layout.row_sent_message;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        EBViewHolder image_holder = null;
        EBViewHolder holder = null;
        XFMessage message = (XFMessage) getItem(position);

        // The layout id is stored in the field because getViewHolder takes it when it inflates a
        // new row.
        mLayoutID = createLayoutByMessage(message, position);

        // Passing null instead of convertView forces a fresh inflate. The tag set on that row is
        // what the else branch reads back when the row is reused.
        if (convertView == null) {
            switch (message.getType()) {
            case IMAGE:
                image_holder = EBViewHolder.getViewHolder(mContext, null, parent, mLayoutID, position);
                convertView = image_holder.getConvertView();
                image_holder.getConvertView().setTag(image_holder);
                break;
            default:
                holder = EBViewHolder.getViewHolder(mContext, null, parent, mLayoutID, position);
                convertView = holder.getConvertView();
                holder.getConvertView().setTag(holder);
                break;
            }
        } else {
            switch (message.getType()) {
            case IMAGE:
                image_holder = (EBViewHolder) convertView.getTag();
                break;
            default:
                holder = (EBViewHolder) convertView.getTag();
                break;
            }
        }
        // Image rows skip timestamp handling and go straight to binding.
        switch (message.getType()) {
        case IMAGE:
            setViewValue(image_holder, getItem(position));
            break;
        default:
            // 与上一条消息间隔不足一分钟时隐藏时间戳
            if (position > 0 && position < dataList.size()) {
                long time = DateUtils.compareDateMinute(((XFMessage) getItem(position)).getCreatedTime(), ((XFMessage) getItem(position - 1)).getCreatedTime());
                if (time < 1) {
                    if (holder != null) {
                        holder.getView(R.id.timestamp).setVisibility(View.GONE);
                    }
                } else {
                    if (holder != null) {
                        holder.getView(R.id.timestamp).setVisibility(View.VISIBLE);
                    }
                }
            } else if (holder != null) {
                // The first message always shows its time, also in a reused row that hid it.
                holder.getView(R.id.timestamp).setVisibility(View.VISIBLE);
            }
            setViewValue(holder, getItem(position));
            break;
        }
        return convertView;
    }

}
