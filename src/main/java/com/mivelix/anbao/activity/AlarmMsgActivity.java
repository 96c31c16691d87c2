package com.mivelix.anbao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivelix.anbao.R;
import com.mivelix.anbao.adapters.EBCommonAdapter;
import com.mivelix.anbao.adapters.EBViewHolder;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.model.ChatInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Lists the entries of SysInfo.listZaiQingInfos. Tapping one opens ChatActivity and clears its
 * unread count.
 */
public class AlarmMsgActivity extends Activity implements View.OnClickListener
{

	Activity activity;

	ImageView imgClose;
	LinearLayout lnyOpen;

	ListView lst_msg_context;

	EBCommonAdapter<ChatInfo> adapter;
	private TextView tvTaskName;
	private TextView tvTaskTime;
	private TextView tvTaskMsg;
	private TextView tvTaskMsgCount;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		activity = this;

		getWindow();
		setContentView(R.layout.activity_alarmmsg);

		imgClose = findViewById(R.id.imgClose);
		imgClose.setOnClickListener(this);

		lnyOpen = findViewById(R.id.lnyOpen);
		lnyOpen.setOnClickListener(this);

		lst_msg_context = findViewById(R.id.lst_msg_context);

		// 点击事件
		lst_msg_context.setOnItemClickListener((parent, view, position, id) -> {
            // Any exception here, including a null group type, ends in the toast instead of a
            // crash.
            try
            {
                Intent intent = new Intent(activity, ChatActivity.class);

                ListView lstView = (ListView) parent;
                ChatInfo dataItem = (ChatInfo) lstView.getItemAtPosition(position);

                // Only group types D, F and P get chat extras. Any other type opens ChatActivity
                // without them.
                if (dataItem.getGroupType().equals("D") || dataItem.getGroupType().equals("F")
                        || dataItem.getGroupType().equals("P")) {

                    intent.putExtra("id", dataItem.getChatGroupId());
                    intent.putExtra("NAME", dataItem.getCaseName());
                    intent.putExtra("TYPE", 0);
                    intent.putExtra("Description", dataItem.getDescription());
                }

                // 清除未读数
                dataItem.clearUnreadMessageCount();
                adapter.notifyDataSetChanged();

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);

            } catch (Exception e)
            {
                Toast.makeText(activity, "未打开尖刀突击", Toast.LENGTH_SHORT).show();
            }
        });

		setAdapter();
	}

	private void setAdapter()
	{
		adapter = new EBCommonAdapter<ChatInfo>(this, SysInfo.listZaiQingInfos, R.layout.list_alarmmsg_item)
		{

			@Override
			public void setViewValue(EBViewHolder holder, ChatInfo item)
			{

				// These fields are reassigned on every bind, so they end up holding the last bound
				// row's views.
				tvTaskName = holder.getView(R.id.tvTaskName);
				tvTaskTime = holder.getView(R.id.tvTaskTime);
				tvTaskMsg = holder.getView(R.id.tvTaskMsg);
				tvTaskMsgCount = holder.getView(R.id.tvTaskMsgCount);

				tvTaskName.setText(item.getCaseName());

				try
				{
					// Expects "yyyy-MM-dd HH:mm:ss" and shows only hours and minutes, e.g.
					// 14:05:30 becomes 14:05. A null or unparsable value leaves the time blank.
					String strTime = item.getUpdatedTime();
					SimpleDateFormat forma1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date date1 = forma1.parse(strTime);
					SimpleDateFormat forma2 = new SimpleDateFormat("HH:mm");
					tvTaskTime.setText(forma2.format(date1));
				} catch (Exception e)
				{
					tvTaskTime.setText("");
					e.printStackTrace();
				}

				tvTaskMsg.setText(item.getMessageText());
				tvTaskMsgCount.setText(item.getUnRedMessageCount() + "");

			}
		};

		lst_msg_context.setAdapter(adapter);
	}

	@Override
	public void onClick(View v)
	{

		int vid = v.getId();

		switch (vid)
		{
		case R.id.imgClose:

			try
			{
				// finish runs 100 ms after the tap.
				new Handler().postDelayed(new Runnable()
				{
					public void run()
					{
						activity.finish();
					}
				}, 100);
			} catch (Exception e)
			{
				Log.e("e", e.toString());
			}

			break;

		case R.id.lnyOpen:

			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);

			break;
		}

	}

	@Override
	protected void onNewIntent(Intent newIntent)
	{
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		boolean isScrennOn = pm.isScreenOn();
		PowerManager.WakeLock wakeLock = null;
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when it is off. The lock is released at once,
		// so the normal screen timeout applies afterwards.
		if (!isScrennOn) // 如果手机屏幕是熄灭的
		{
			wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "bright");
			wakeLock.acquire();
			wakeLock.release();
		}
		// Redraws the list so entries added to the shared list appear without recreating the
		// activity.
		adapter.notifyDataSetChanged();
		super.onNewIntent(newIntent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}
}
