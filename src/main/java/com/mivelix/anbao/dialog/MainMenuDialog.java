/*
 * Wraps a PopupWindow that holds a ListView menu of strings, with each row built from item_menu
 * and shown in black text. itemList is passed to the adapter once, in the constructor, and it is
 * the only list that addItem and addItems change. The popup has a fixed width and a height that
 * wraps its rows. It closes on outside touch or through dismiss. The two showAsDropDown methods
 * anchor it below a view.
 */
package com.mivelix.anbao.dialog;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivelix.anbao.R;
import com.mivelix.anbao.adapters.EBCommonAdapter;
import com.mivelix.anbao.adapters.EBViewHolder;

import java.util.ArrayList;

public class MainMenuDialog {
    private PopupWindow popupWindow;
    private Context context;
    View view;
    private ArrayList<String> itemList;
    private ListView listView;

    public MainMenuDialog(Context context) {
        this.context = context;
        // The capacity of 5 only presizes the list; more items can still be added.
        this.itemList = new ArrayList<String>(5);

        view = LayoutInflater.from(context).inflate(R.layout.dialog_main_meun, null);
        listView = view.findViewById(R.id.listView);
        listView.setAdapter(new EBCommonAdapter<String>(context, itemList, R.layout.item_menu) {
            @Override
            public void setViewValue(EBViewHolder holder, String item) {
                TextView textView = (TextView) holder.getView(R.id.textView);
                ImageView poi_location = (ImageView) holder.getView(R.id.poi_location);
                textView.setText(item);
                textView.setTextColor(context.getResources().getColor(R.color.black));
            }
        });
        // The width is fixed at the dp150 dimension, while the height wraps the list rows.
        popupWindow = new PopupWindow(view, context.getResources().getDimensionPixelSize(R.dimen.dp150)
                , ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        // A background drawable is needed for outside touches to dismiss the popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
    }

    public void setViewBackGround(int resource) {
        view.setBackgroundResource(resource);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }
    public void addItems(String[] items) {
        for (String item : items) {
            itemList.add(item);
        }

    }
    /**
     * getHeight and getWidth return 0 until the view has been laid out, so call them only after
     * the popup has been shown.
     */
    public int getPopHeight() {
        return view.getHeight();
    }
    public int getPopWidth() {
        return view.getWidth();
    }
    public void addItem(String item) {
        itemList.add(item);
    }

    /**
     * Shows the popup below the anchor, 10 pixels to the right and dp5 down. It then repeats the
     * focus and outside-touch settings and calls update so they apply to the window that is now
     * showing.
     */
    public void showAsDropDown(View view){
        popupWindow.showAsDropDown(view,10,context.getResources().getDimensionPixelSize(R.dimen.dp5));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
    }

    /**
     * Works the same as the one-argument version, but the pixel offsets come from the caller.
     */
    public void showAsDropDown (View view, int xOffset,int yOffset){
        popupWindow.showAsDropDown( view,xOffset,yOffset);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
    }
    public void dismiss(){
        popupWindow.dismiss();
    }
}
