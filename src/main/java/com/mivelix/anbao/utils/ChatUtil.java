/*
 * Keeps each user's conversation list as one JSON array in preferences, with the newest activity
 * first. An incoming message goes through addChatRecord(Context, XFMessage, int), which finds or
 * creates its entry. It then passes to the overload that copies type and text, and then to the one
 * that sets the chat type, removes the stored copy and reinserts the entry at the head. Every
 * change reads the whole list, edits a copy and writes it all back.
 */
package com.mivelix.anbao.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivelix.anbao.base.BaseApplication;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.model.ChatInfo;
import com.mivelix.anbao.model.MessageHistoryBean;
import com.mivelix.anbao.model.TextMessageBody;
import com.mivelix.anbao.model.XFMessage;
import com.mivelix.anbao.preferences.PreferencesManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 聊天相关的辅助类
 */
public class ChatUtil {
    /**
     * Holds the last entry removed by delectChatRecord, so addChatRecord can refill a blank nick,
     * icon and short number from it before resetting it to null. A removal that finds nothing
     * leaves an older value here, which is why each refill also compares ids.
     */
    private static MessageHistoryBean delectMessageHistoryBean;

    /**
     * 保存聊天记录列表
     */
    public static void saveChatRecord(Context mContext, List<MessageHistoryBean> list) {
        // One key holds the whole list, so each save replaces every stored record; storage is
        // opened per user id.
        Gson gson = new Gson();
        String json = gson.toJson(list);
        //存入json串到PreferencesManager中
        PreferencesManager.getInstance(mContext, BaseApplication.getInstance().getUserInfo().getUserId())
                .put("chatRecordList", json);
    }


    /**
     * 根据消息内容更新并增加聊天记录
     */
    public static void addChatRecord(Context mContext, MessageHistoryBean messageHistoryBean, XFMessage xfMessage) {

        if (xfMessage != null) {
            if (xfMessage.getType() != null) {
                messageHistoryBean.setXfmessageType(xfMessage.getType());
                //只有文本类型才更新内容
                if(xfMessage.getType()== XFMessage.Type.TXT) {
                    // Relies on TXT messages carrying a TextMessageBody; other types keep the
                    // previous text as the preview.
                    messageHistoryBean.setContext(((TextMessageBody) xfMessage.getMessageBody()).getMessage());
                }
            }
        }
        addChatRecord(mContext, messageHistoryBean);

    }

    /**
     * 增加聊天记录
     */
    public static void addChatRecord(Context mContext, XFMessage message, int type) {
        // Each readChatRecord call parses the JSON anew, so a found entry is a copy. Its edits
        // persist because the stored original is removed later and this copy is saved in its
        // place.
        boolean isHave = false;
        MessageHistoryBean messageHistoryBean = new MessageHistoryBean();
        if (readChatRecord(mContext) != null) {

            for (MessageHistoryBean msgh : readChatRecord(mContext)) {
                // The first entry with this topic id is reused: an entry showing 3 unread becomes
                // 4, and its time moves to the message's time.
                if (msgh.getId().equals(message.getTopicId())) {
                    messageHistoryBean = msgh;
                    isHave = true;
                    messageHistoryBean.setUnRedMessageCount(messageHistoryBean.getUnRedMessageCount() + 1);
                    //增加最后一次交流时间
                    messageHistoryBean.setTime(message.getCreatedTime());
                    break;
                }
            }


        }
        // New topic: start at one unread message, named after the sender.
        if (!isHave) {
            messageHistoryBean.setId(message.getTopicId());
            messageHistoryBean.setUserNick(message.getFrom().getNick());
            messageHistoryBean.setType(type);
            messageHistoryBean.setUnRedMessageCount(1);
            messageHistoryBean.setTime(message.getCreatedTime());
        }

        addChatRecord(mContext, messageHistoryBean, message);

    }

    /**
     * 增加聊天记录
     */
    public static void addChatRecord(Context mContext, MessageHistoryBean messageHistoryBean) {
        List<MessageHistoryBean> list;
        if (messageHistoryBean != null) {
            // Type 2 means a personal chat. Other types become task chats only when the id matches
            // a case id in SysInfo.listZaiQingInfos, and that case name then replaces the nick.
            if (messageHistoryBean.getType() != 2) {
                for (ChatInfo chatInfo : SysInfo.listZaiQingInfos) {
                    if (messageHistoryBean.getId().equals(chatInfo.getCaseId())) {
                        messageHistoryBean.setChatType(XFMessage.ChatType.TaskChat);
                        messageHistoryBean.setUserNick(chatInfo.getCaseName());
                        break;
                    }
                }
            } else {
                messageHistoryBean.setChatType(XFMessage.ChatType.PersonageChat);
            }
            list = delectChatRecord(mContext, messageHistoryBean);
            // The removal just above filled delectMessageHistoryBean. These checks copy a field
            // over only when the ids match and the new value is null or empty.
            if (delectMessageHistoryBean != null && messageHistoryBean.getId().equals(delectMessageHistoryBean.getId()) && (messageHistoryBean.getUserNick() == null || messageHistoryBean.getUserNick().equals(""))) {
                messageHistoryBean.setUserNick(delectMessageHistoryBean.getUserNick());
            }
            if (delectMessageHistoryBean != null && messageHistoryBean.getId().equals(delectMessageHistoryBean.getId()) && (messageHistoryBean.getUserIcon() == null || messageHistoryBean.getUserIcon().equals(""))) {
                messageHistoryBean.setUserIcon(delectMessageHistoryBean.getUserIcon());
            }
            if (delectMessageHistoryBean != null && messageHistoryBean.getId().equals(delectMessageHistoryBean.getId()) && (messageHistoryBean.getShortNumber() == null || messageHistoryBean.getShortNumber().equals(""))) {
                messageHistoryBean.setShortNumber(delectMessageHistoryBean.getShortNumber());
            }
            // Index 0 keeps the newest first: updating B in [A, B, C] gives [B, A, C].
            list.add(0, messageHistoryBean);
            saveChatRecord(mContext, list);
            delectMessageHistoryBean = null;
        }
    }

    /**
     * 删除指定聊天记录并保存
     */
    public static void saveDelectChatRecord(Context mContext, MessageHistoryBean messageHistoryBean) {
        List<MessageHistoryBean> list = delectChatRecord(mContext, messageHistoryBean);
        saveChatRecord(mContext, list);
    }

    /**
     * 读取保存的聊天记录
     */
    public static List<MessageHistoryBean> readChatRecord(Context mContext) {
        List<MessageHistoryBean> list;
        String json = PreferencesManager.getInstance(mContext, BaseApplication.getInstance().getUserInfo().getUserId())
                .get("chatRecordList");
        // Returns null, not an empty list, when nothing has been saved, so callers check for null
        // before iterating.
        if (json == null || json.equals("")) {
            return null;
        }
        Gson gson = new Gson();
        list = gson.fromJson(json, new TypeToken<List<MessageHistoryBean>>() {

        }.getType());
        return list;
    }

    /**
     * 删除聊天记录
     */
    public static List<MessageHistoryBean> delectChatRecord(Context mContext, MessageHistoryBean messageHistoryBean) {

        // Never returns null: the list is empty when the argument is null or nothing is stored.
        List<MessageHistoryBean> list = new ArrayList<>();
        if (messageHistoryBean == null || readChatRecord(mContext) == null) {
            return list;
        }

        list.addAll(readChatRecord(mContext));
        for (MessageHistoryBean msgh : list) {
            // Only the first entry matching both id and type is removed. Breaking right after
            // remove ends the for-each before its iterator would throw
            // ConcurrentModificationException.
            if (messageHistoryBean.getId().equals(msgh.getId()) && messageHistoryBean.getType() == msgh.getType()) {
                delectMessageHistoryBean = msgh;
                list.remove(msgh);
                break;
            }
        }
        return list;

    }
}
