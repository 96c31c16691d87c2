/*
 * Dialog that fills a spinner with the groups of type "D" from SysInfo.listZaiQingInfos and
 * preselects the one whose case name matches the launching activity's "task_name" extra. On
 * Publish it passes the chosen group to OnCustomDialogListener.back. The constructors only store
 * the texts and the listener, and views are looked up in init, which onCreate runs, so the
 * overrides must be passed before the dialog is first shown. The chosen group lives in chatInfo:
 * the spinner's listener writes it and onClick reads it. If the global list is null or empty, init
 * shows a toast and dismisses.
 */
package com.mivelix.anbao.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mivelix.anbao.R;
import com.mivelix.anbao.adapters.EBTaskChatArrayAdapter;
import com.mivelix.anbao.base.BaseApplication;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.model.ChatInfo;

import java.util.ArrayList;
import java.util.List;

public class PublishVideoLiveDialog extends Dialog implements View.OnClickListener,
		android.widget.AdapterView.OnItemSelectedListener {
	private Spinner videoCategoryId;
	public String[] videoCategoryIds;
	private Spinner taskName;
	private TextView textUser;

	private Context mContext;
	private OnCustomDialogListener customDialogListener;
	private Button btnCancel, btnPublish;
	private TextView tv_title;
	private String selectCategory;
	private String selectTaskName;
	public String[] taskNames;
	/**
	 * A non-empty value replaces the layout's own title or button label in init.
	 */
	String strCancel = "";
	String strOK = "";
	String strTitle = "";
	// 类型为 "D" 的灾情任务群组
	public List<ChatInfo> listZaiQingInfos = new ArrayList<ChatInfo>();
	/**
	 * Selected group, null until the spinner reports a selection.
	 */
	ChatInfo chatInfo;

	String taskID;

	// 定义回调事件，用于Dialog的回调
	public interface OnCustomDialogListener {
		public void back(String userId, String callStyle, String groupId,
				String groupType, String content, double lng, double lat);
	}

	public PublishVideoLiveDialog(Context context) {
		super(context);
		this.mContext = context;
	}

	public PublishVideoLiveDialog(Context context, String[] taskNames,
			OnCustomDialogListener customDialogListener) {
		super(context);
		this.mContext = context;
		this.customDialogListener = customDialogListener;
		this.taskNames = taskNames;
	}

	/**
	 * strCancel, strOK and strTitle override the cancel label, publish label and title shown by
	 * init.
	 */
	public PublishVideoLiveDialog(Context context, String[] taskNames,
			OnCustomDialogListener customDialogListener, String strCancel,
			String strOK, String strTitle) {
		super(context);
		this.mContext = context;
		this.customDialogListener = customDialogListener;
		this.taskNames = taskNames;
		this.strCancel = strCancel;
		this.strOK = strOK;
		this.strTitle = strTitle;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_publish_videolive);
		init();
	}

	public void init() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		if (this.strTitle != "")
			tv_title.setText(this.strTitle);

		btnCancel = (Button) findViewById(R.id.btn_cancel);

		btnCancel.setOnClickListener(this);
		if (this.strCancel != "")
			btnCancel.setText(this.strCancel);

		btnPublish = (Button) findViewById(R.id.btnPublish);
		btnPublish.setOnClickListener(this);
		if (this.strOK != "")
			btnPublish.setText(this.strOK);

		textUser = (TextView) findViewById(R.id.video_live_user);
		textUser.setText(BaseApplication.getInstance().getUserInfo()
				.getDisplayName());
		taskName = (Spinner) findViewById(R.id.video_live_taskname);

		// The branch needs a non-empty global list, not a non-empty "D" subset. If no group has
		// type "D", the spinner stays empty, chatInfo stays null and Publish does nothing. The
		// local list is cleared first, so calling init again does not add duplicates.
		if (listZaiQingInfos != null && SysInfo.listZaiQingInfos != null
				&& SysInfo.listZaiQingInfos.size() > 0) {
			listZaiQingInfos.clear();
			for (ChatInfo chatInfo : SysInfo.listZaiQingInfos) {
				if (chatInfo.getGroupType().equals("D")) {
					listZaiQingInfos.add(chatInfo);
				}
			}

			int selectIndex = 0;

			if (listZaiQingInfos != null) {

				// The context must be an Activity. The loop has no break, so the last match wins.
				// For example, if entries 1 and 3 both carry the task name, selectIndex is 3. With
				// no match it stays 0.
				if (((Activity) this.mContext).getIntent().getExtras() != null) {
					String task_name = ((Activity) this.mContext).getIntent()
							.getExtras().getString("task_name");
					if(task_name!=null && !"".equals(task_name)){
						for (int i = 0; i < listZaiQingInfos.size(); i++) {
							if (task_name.equals(listZaiQingInfos.get(i)
									.getCaseName())) {
								selectIndex = i;
							}
						}
					}

				}
			}
			EBTaskChatArrayAdapter mAdapter = new EBTaskChatArrayAdapter(
					mContext, listZaiQingInfos);

			this.taskName.setAdapter(mAdapter);

			// Any exception from setSelection is ignored, leaving the spinner at its default
			// position.
			try {
				taskName.setSelection(selectIndex);
			} catch (Exception e) {

			}

			// This listener is the only writer of chatInfo, so the publish button acts only after
			// the spinner has reported a selected item.
			taskName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					Log.i("Listener", taskName.getItemAtPosition(position)
							.toString());
					chatInfo = (ChatInfo) taskName.getItemAtPosition(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
		} else {
			// Shows a fixed long toast and closes the dialog at once.
			Toast.makeText(mContext, "\u60a8\u5f53\u524d\u6ca1\u6709\u707e\u60c5\u4efb\u52a1,\u8bf7\u5237\u65b0\u540e\u518d\u8bd5.", Toast.LENGTH_LONG).show();
			dismiss();
		}

	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.btn_cancel) {// 取消
			dismiss();
		} else if (viewId == R.id.btnPublish && chatInfo != null) {// 确认
			// Sends the current user name, "CAM", and the selected group's id and type. Content is
			// empty and lng and lat are 0. With no group to choose nothing is published.
			customDialogListener.back(BaseApplication.getInstance()
					.getUserInfo().getUserName(), "CAM",
					chatInfo.getChatGroupId(), chatInfo.getGroupType(),
					"", 0, 0);
			dismiss();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Logs only when the passed view has the spinner's id.
		if (view.getId() == R.id.video_live_taskname) {
			Log.i("onItemSelected", (String) parent.getItemAtPosition(position));
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
