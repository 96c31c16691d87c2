/*
 * Spinner-style adapter over ChatInfo entries. The closed view is a plain black TextView with the
 * case name. Each drop-down row inflates item_case_message and shows either a case card (group
 * type "D") or a group row, along with organisation, address and a name chosen by group type.
 */
package com.mivelix.anbao.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivelix.anbao.R;
import com.mivelix.anbao.model.ChatInfo;
import com.mivelix.anbao.utils.DateUtils;

import java.util.List;

public class EBTaskChatArrayAdapter extends ArrayAdapter<ChatInfo> {
    private Context context;
    private List<ChatInfo> chatInfos;

    public EBTaskChatArrayAdapter(Context context, List<ChatInfo> objects) {
        // Resource id 0 is passed because both getView and getDropDownView build their own views.
        super(context, 0, objects);
        this.context = context;
        this.chatInfos = objects;
    }

    @Override
    public int getCount() {
        return chatInfos.size();
    }

    @Override
    public ChatInfo getItem(int position) {
        return chatInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new TextView is built on every call, and convertView is not reused.
        TextView textView = new TextView(context);
        textView.setTextColor(Color.BLACK);
        textView.setText(chatInfos.get(position).getCaseName());
        return textView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Any exception while binding, such as a null case name reaching isEmpty, makes the method
        // return null.
        try {
            View view;
            if (convertView == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_case_message, parent, false);
            } else {
                view = convertView;
            }

            ChatInfo caseInfo = getItem(position);

            ImageView img = (ImageView) view.findViewById(R.id.img);
            TextView messageText = (TextView) view.findViewById(R.id.message_text);

            TextView messageAddress = (TextView) view.findViewById(R.id.message_address);
            TextView messageOrg = (TextView) view.findViewById(R.id.messageOrg);
            messageOrg.setVisibility(View.VISIBLE);
            messageOrg.setText(caseInfo.getOrgName());

            view.findViewById(R.id.message_send).setVisibility(View.GONE);
            view.findViewById(R.id.message_end).setVisibility(View.GONE);
            view.findViewById(R.id.message_map).setVisibility(View.GONE);

            TextView caseMessageName = (TextView) view.findViewById(R.id.caseMessageName);
            TextView caseMessageStatus = (TextView) view.findViewById(R.id.caseMessageStatus);
            TextView caseMessageOrg = (TextView) view.findViewById(R.id.caseMessageOrg);
            TextView caseMessageTime = (TextView) view.findViewById(R.id.caseMessageTime);
            TextView caseMessageAddress = (TextView) view.findViewById(R.id.caseMessageAddress);
            TextView caseMessagePhone = (TextView) view.findViewById(R.id.caseMessagePhone);
            TextView caseMessageType = (TextView) view.findViewById(R.id.caseMessageType);

            String address = caseInfo.getAddress();
            // 判断地址
            if (address != null && !caseInfo.getAddress().equals("") && !caseInfo.getAddress().equals("null")) {
                messageAddress.setVisibility(View.VISIBLE);
                messageAddress.setText(caseInfo.getAddress());
            } else {
                messageAddress.setVisibility(View.GONE);
            }
            // 判断类型
            if (caseInfo.getGroupType() != null && caseInfo.getGroupType().equals("D")) {
                img.setVisibility(View.GONE);
                view.findViewById(R.id.groupMessageView).setVisibility(View.GONE);
                view.findViewById(R.id.caseMessageView).setVisibility(View.VISIBLE);

                caseMessageStatus.setText(caseInfo.getStatus());
                caseMessageOrg.setText(caseInfo.getOrgName());

                // The send time string goes through DateUtils.getTimeToLong and then displayTime.
                // A null or empty value clears the field, so a recycled row does not keep an old
                // time.
                if (caseInfo.getSendTime() != null && !caseInfo.getSendTime().equals("")) {
                    caseMessageTime.setText(DateUtils.displayTime(DateUtils.getTimeToLong(caseInfo.getSendTime())));
                } else {
                    caseMessageTime.setText("");
                }

                caseMessageAddress.setText(caseInfo.getAddress());
                caseMessagePhone.setText(caseInfo.getPhoneNumber());
                // Example: category "Fire" with level "High" gives "Fire(High)". With no category,
                // only the level is shown.
                if (caseInfo.getCategoryName() != null && !caseInfo.getCategoryName().isEmpty()) {
                    caseMessageType.setText(caseInfo.getCategoryName() + "(" + caseInfo.getLevelName() + ")");
                } else {
                    caseMessageType.setText(caseInfo.getLevelName());
                }
            } else {
                img.setVisibility(View.VISIBLE);
                view.findViewById(R.id.groupMessageView).setVisibility(View.VISIBLE);
                view.findViewById(R.id.caseMessageView).setVisibility(View.GONE);

            }

            messageText.setVisibility(View.VISIBLE);

            // 按分组类型设置名称
            if (caseInfo.getGroupType() != null) {
                // D, F, P and L show the case name, and S, K and A clear it. Any other non-null
                // type leaves whatever text the reused row already had.
                switch (caseInfo.getGroupType()) {
                    case "D":
                    case "F":
                    case "P":
                    case "L":
                        // A null name throws here, and the catch then returns null for the whole
                        // row.
                        if (caseInfo.getCaseName().isEmpty()) {
                            caseMessageName.setText("");
                        } else {
                            caseMessageName.setText(caseInfo.getCaseName());
                        }
                        break;
                    case "S":
                        caseMessageName.setText("");
                        break;
                    case "K":
                    case "A":
                        caseMessageName.setText("");
                        break;
                }
            }

            return view;
        } catch (Exception e) {
            return null;
        }
    }

}
