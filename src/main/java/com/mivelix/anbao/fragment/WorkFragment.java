/*
 * Builds the work tab: a grid of feature tiles filtered by the user's module rights, a contact
 * block whose phone numbers place calls when tapped, and a Baidu location client whose latest fix
 * feeds the alarm report. onCreateView builds everything once: contact texts, the tile list, the
 * grid adapter, then the location permission step. Tile clicks dispatch on each WarkBean's type
 * code, either straight to an activity or, for the web-page tiles, through workType and
 * setPermission. The pending clock-in count in carkDayBeans is refetched on every resume and
 * drives badges on the tile and in MainActivity, while onPause stops location updates.
 */
package com.mivelix.anbao.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.mivelix.anbao.R;
import com.mivelix.anbao.activity.CardActivity;
import com.mivelix.anbao.activity.CaseActivity;
import com.mivelix.anbao.activity.GbVideoActivity;
import com.mivelix.anbao.activity.MainActivity;
import com.mivelix.anbao.activity.MyCaseActivity;
import com.mivelix.anbao.activity.PhotoTranActivity;
import com.mivelix.anbao.adapters.EBCommonAdapter;
import com.mivelix.anbao.adapters.EBViewHolder;
import com.mivelix.anbao.base.BaseApplication;
import com.mivelix.anbao.base.BaseFragment;
import com.mivelix.anbao.components.BadgeView;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.dialog.LoadingDialog;
import com.mivelix.anbao.dialog.PublishVideoLiveDialog;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.model.CarkDayBean;
import com.mivelix.anbao.model.ChatInfo;
import com.mivelix.anbao.model.UserInfo;
import com.mivelix.anbao.model.WarkBean;
import com.mivelix.anbao.presenter.CarkPresenter;
import com.mivelix.anbao.presenter.GpsPresenter;
import com.mivelix.anbao.presenter.MainPresenter;
import com.mivelix.anbao.presenter.SendRtmpPresenter;
import com.mivelix.anbao.utils.DateUtils;

import io.dcloud.PandoraEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkFragment extends BaseFragment {

    /**
     * Root view kept across onCreateView calls so inflation, the tile list and the adapter are
     * built only once per fragment instance.
     */
    private View mView;
    private GridView workGrid;
    /**
     * Tiles shown in the grid, filled once by getDataList and shared by reference with the
     * adapter; it is never cleared.
     */
    private List<WarkBean> list = new ArrayList<>();
    /**
     * Today's clock-in entries whose status is "W"; its size is the number shown on the type 6
     * tile badge.
     */
    private List<CarkDayBean> carkDayBeans = new ArrayList<>();
    private TextView wordName;
    private TextView wordPhone;
    /**
     * Number to dial, written by a contact click listener immediately before toPhone reads it.
     */
    private String phoneNumber;
    /**
     * Location permission explanation dialog; only the request branch of showPermissionDialog
     * assigns it, and requestPermissionsResult closes it.
     */
    private AlertDialog dialog;
    /**
     * Starts true and is only ever set false, so toPhone asks the system for call permissions at
     * most once per fragment instance; later taps without permission only show the toast.
     */
    private boolean isPhone = true;
    /**
     * Reset to true on each permission-gated tile click, so each click can raise at most one
     * permission request.
     */
    private boolean isPermission = true;
    /**
     * Type code of the last permission-gated tile clicked; stays -1 until then and selects the web
     * page inside setPermission.
     */
    private int workType = -1;
    private TextView wordJurisdictionName;
    private TextView wordJurisdictionPhone;
    private TextView wordContactsName;
    private TextView wordContactsPhone;
    /**
     * Latitude, longitude and address are null until MyLocationListener receives an accepted fix,
     * and keep the last accepted values afterwards.
     */
    public String latitude;
    public String longitude;
    public String address;
    /**
     * Created lazily by caseAlarm on first use and reused for later alarms.
     */
    private MainPresenter presenter;
    private PublishVideoLiveDialog liveDialog;
    private EBCommonAdapter<WarkBean> adapter;
    private LocationClient mLocationClient;
    private MyLocationListener myLocationListener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On first creation the view is inflated without a parent and set up; on later calls the
        // cached view is detached from its old parent, because a view that still has a parent
        // cannot be added to a new container.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_work, null);
            initView();
            // getDataList must run after initView and before setAdapter, since it reads mView and
            // fills the list the adapter wraps.
            getDataList();
            setAdapter();
            showPermissionDialog();
        } else {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null) {
                parent.removeView(mView);
            }
        }
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetching on every resume keeps the clock-in badge current, for example after returning
        // from CardActivity.
        onRefresh();
    }

    /**
     * Checks both location permissions; any missing one is requested together with an on-screen
     * explanation, otherwise location starts at once.
     */
    private void showPermissionDialog() {
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        ArrayList<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            int perm = getActivity().checkSelfPermission(permission);
            if (perm != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        // Only the missing permissions are requested, under request code 102; if both are already
        // granted no dialog is created and initLocation runs directly.
        if (permissionList.size() > 0) {
            String[] array = permissionList.toArray(new String[permissionList.size()]);
            getActivity().requestPermissions(array, 102);
            dialog = new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT)
                    .setMessage("位置信息权限使用说明:\n用于聊天发送位置、打卡、位置上报等场景")
                    .create();
            dialog.show();
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                // Top gravity with a y offset of 100 places the explanation near the top of the
                // screen rather than centred.
                params.gravity = Gravity.TOP;
                params.y = 100;
                window.setAttributes(params);
            }
        } else {
            initLocation();
        }
    }

    /**
     * Precondition: dialog must already exist, which only happens when showPermissionDialog took
     * its request branch, since it is dismissed without a null check. Location is started whatever
     * the user chose; initLocation catches its own failures.
     */
    public void requestPermissionsResult() {
        dialog.dismiss();
        dialog.cancel();
        initLocation();
    }

    private void initView() {
        workGrid = mView.findViewById(R.id.workGrid);
        wordJurisdictionName = mView.findViewById(R.id.wordJurisdictionName);
        wordJurisdictionPhone = mView.findViewById(R.id.wordJurisdictionPhone);
        wordName = mView.findViewById(R.id.wordName);
        wordPhone = mView.findViewById(R.id.wordPhone);
        wordContactsName = mView.findViewById(R.id.wordContactsName);
        wordContactsPhone = mView.findViewById(R.id.wordContactsPhone);

        // Contact texts come from the application-wide user info, which must already be loaded
        // when this view is built.
        wordJurisdictionName.setText(BaseApplication.getInstance().getUserInfo().getJurisdictionResponsible());
        wordJurisdictionPhone.setText(BaseApplication.getInstance().getUserInfo().getJurisdictionResponsiblePhone());
        wordName.setText(BaseApplication.getInstance().getUserInfo().getResponsible());
        wordPhone.setText(BaseApplication.getInstance().getUserInfo().getResponsiblePhone());
        wordContactsName.setText(BaseApplication.getInstance().getUserInfo().getContacts());
        wordContactsPhone.setText(BaseApplication.getInstance().getUserInfo().getContactInformation());

        // Each listener reads the number from its TextView at click time, so the dialled number
        // always matches what is displayed.
        wordJurisdictionPhone.setOnClickListener(v -> {
            phoneNumber = wordJurisdictionPhone.getText().toString();
            toPhone();
        });

        wordPhone.setOnClickListener(v -> {
            phoneNumber = wordPhone.getText().toString();
            toPhone();
        });

        wordContactsPhone.setOnClickListener(v -> {
            phoneNumber = wordContactsPhone.getText().toString();
            toPhone();
        });
    }

    /**
     * Builds the list of phone permissions still missing, but only a missing CALL_PHONE blocks the
     * call.
     */
    public void toPhone() {
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.READ_PHONE_NUMBERS);
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        permissions.add(Manifest.permission.CALL_PHONE);
        ArrayList<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            int perm = getActivity().checkSelfPermission(permission);
            if (perm != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        // When CALL_PHONE is missing, the two read-phone permissions are requested with it if they
        // are missing too, under request code 104; if only those two are missing the call still
        // goes ahead.
        if (permissionList.contains(Manifest.permission.CALL_PHONE)) {
            Toast.makeText(getContext(), "无权限,请同意权限", Toast.LENGTH_SHORT).show();
            if (isPhone) {
                isPhone = false;
                String[] array = permissionList.toArray(new String[permissionList.size()]);
                getActivity().requestPermissions(array, 104);
            }
        } else {
            // ACTION_CALL dials immediately without opening the dialer for confirmation, which is
            // why CALL_PHONE is checked first; an empty number yields just "tel:".
            Intent intent = new Intent(Intent.ACTION_CALL);
            Uri data = Uri.parse("tel:" + phoneNumber);
            intent.setData(data);
            startActivity(intent);
        }
    }

    /**
     * Each granted module right adds one tile; the order of checks is the display order, and the
     * third WarkBean argument is the type code the click switch dispatches on.
     */
    private void getDataList() {
        if (getTheModuleRight("APP_YJBJ"))
            list.add(new WarkBean(R.mipmap.work_yjbj, getResources().getString(R.string.main_work_yjbj), 0));
        if (getTheModuleRight("APP_TPPC"))
            list.add(new WarkBean(R.mipmap.work_tppc, getResources().getString(R.string.main_work_tppc), 1));
        if (getTheModuleRight("APP_KQ"))
            list.add(new WarkBean(R.mipmap.work_kq, getResources().getString(R.string.main_work_kq), 2));
        if (getTheModuleRight("APP_SPCK"))
            list.add(new WarkBean(R.mipmap.work_spck, getResources().getString(R.string.main_work_spck), 3));
        if (getTheModuleRight("APP_WDRW"))
            list.add(new WarkBean(R.mipmap.work_wdrw, getResources().getString(R.string.main_work_wdrw), 4));
        if (getTheModuleRight("APP_YJZB"))
            list.add(new WarkBean(R.mipmap.work_yjzb, getResources().getString(R.string.main_work_yjzb), 5));
        // The type 6 tile also triggers the first fetch of today's clock-in entries so its badge
        // can show right away.
        if (getTheModuleRight("APP_DK")) {
            list.add(new WarkBean(R.mipmap.work_kq, getResources().getString(R.string.main_work_dk), 6));
            getCarkList();
        }
        if (getTheModuleRight("APP_RWXF"))
            list.add(new WarkBean(R.mipmap.work_rwxf, getResources().getString(R.string.main_work_rwxf), 7));
        if (getTheModuleRight("APP_JBXT"))
            list.add(new WarkBean(R.mipmap.work_jbxt, getResources().getString(R.string.main_work_jbld), 8));

        // The account-type check adds no tile; it only hides the contact phone block for "GA"
        // accounts and shows it otherwise.
        if (BaseApplication.getInstance().getUserInfo().getAccountType().equals("GA")) {
            mView.findViewById(R.id.work_phone).setVisibility(View.GONE);
        } else {
            mView.findViewById(R.id.work_phone).setVisibility(View.VISIBLE);
        }

        // Type codes are not contiguous: 10, 11, 13, 18 and 19 get no tile here, so the click
        // switch's case 13 is never reached from this list.
        if (getTheModuleRight("APP_JJJL"))
            list.add(new WarkBean(R.mipmap.work_jjjl, getResources().getString(R.string.main_work_jjjl), 9));

        if (getTheModuleRight("APP_HYSX"))
            list.add(new WarkBean(R.mipmap.work_bwh, getResources().getString(R.string.main_work_hysx), 12));

        if (getTheModuleRight("APP_AQYHSB"))
            list.add(new WarkBean(R.mipmap.work_aqyhsb, getResources().getString(R.string.main_work_aqyhsb), 14));

        if (getTheModuleRight("APP_TBSJSB"))
            list.add(new WarkBean(R.mipmap.work_tbsjsb, getResources().getString(R.string.main_work_tbsjsb), 15));

        if (getTheModuleRight("APP_NBWTFK"))
            list.add(new WarkBean(R.mipmap.work_nbwtfk, getResources().getString(R.string.main_work_nbwtfk), 16));

        if (getTheModuleRight("APP_GZYB"))
            list.add(new WarkBean(R.mipmap.work_gzyb, getResources().getString(R.string.main_work_gzyb), 17));

        if (getTheModuleRight("APP_WTSB"))
            list.add(new WarkBean(R.mipmap.work_wtsb, getResources().getString(R.string.main_work_wtsb), 20));

        if (getTheModuleRight("APP_DTWX"))
            list.add(new WarkBean(R.mipmap.work_dtwx, getResources().getString(R.string.main_work_dtwx), 21));


    }

    /**
     * Configures a high-accuracy client returning bd09ll coordinates with address text, starts it
     * and registers the listener; any exception is only printed, leaving coordinates null.
     */
    private void initLocation() {
        try {
            mLocationClient = new LocationClient(getContext().getApplicationContext());
            LocationClientOption option = new LocationClientOption();
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
            option.setCoorType("bd09ll");//设置返回经纬度坐标类型
            // A span of 0 is passed as the request interval.
            int span = 0;
            option.setScanSpan(span);//设置发起定位请求的间隔，单位ms
            option.setIsNeedAddress(true);//设置需要地址信息
            option.setOpenGps(true);//设置使用gps
            //地址信息配置项
            option.setAddrType("all");//返回的定位结果包含地址信息
            mLocationClient.setLocOption(option);
            mLocationClient.start();
            myLocationListener = new MyLocationListener();
            mLocationClient.registerLocationListener(myLocationListener);    //注册监听函数
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the client and unregisters the listener; onResume does not call initLocation again, so
     * after a pause the coordinates stay at the last accepted fix.
     */
    private void stopLocation() {
        if (mLocationClient != null) {
            mLocationClient.stop();

            if (myLocationListener != null) {
                mLocationClient.unRegisterLocationListener(myLocationListener);
            }
        }
    }

    /**
     * Public entry point for refreshing the clock-in badge; users without the APP_DK right never
     * fetch.
     */
    public void onRefresh() {
        if (getTheModuleRight("APP_DK"))
            getCarkList();
    }

    /**
     * Queries today's entries for the current user; UserId and Day are the only request fields.
     */
    private void getCarkList() {
        Map<String, String> map = new HashMap<>();
        map.put("UserId", BaseApplication.getInstance().getUserInfo().getUserId());
        map.put("Day", DateUtils.getDayDate());
        new CarkPresenter().toDayfrequency(map, new BaseView<List<CarkDayBean>>() {
            @Override
            public void onSuccess(List<CarkDayBean> listBeans) {
                // Clearing before filtering replaces the old count instead of adding to it; on
                // failure nothing is cleared, so the previous count remains.
                carkDayBeans.clear();
                if (listBeans != null && listBeans.size() > 0) {
                    for (CarkDayBean bean : listBeans) {
                        // Example: three entries with statuses "W", "Y" and "W" leave two, and the
                        // tile badge shows "2"; entries with a null status are skipped.
                        if (bean.getStatus() != null && bean.getStatus().equals("W")) {
                            carkDayBeans.add(bean);
                        }
                    }
                }
                // The host activity's work tab badge is switched on or off only when the host is a
                // MainActivity; with any other host only the grid badge changes.
                if (carkDayBeans.size() > 0 && getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).getWorkTextViewa().setBadge(true);
                } else if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).getWorkTextViewa().setBadge(false);
                }

                // notifyDataSetChanged rebinds the visible tiles so setViewValue redraws the badge
                // from the new count.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailed(String message) {
            }
        });
    }

    private void setAdapter() {
        // Binds each tile's icon and name and installs a click handler keyed by the tile's type
        // code.
        adapter = new EBCommonAdapter<WarkBean>(getContext(), list, R.layout.item_work_manage) {
            @Override
            public void setViewValue(EBViewHolder holder, WarkBean warkBean) {
                ImageView itemWorkIcon = (ImageView) holder.getView(R.id.itemWorkIcon);
                TextView itemWorkName = (TextView) holder.getView(R.id.itemWorkName);
                itemWorkIcon.setImageResource(warkBean.getIcon());
                itemWorkName.setText(warkBean.getName());
                BadgeView badge = (BadgeView) holder.getView(R.id.badgeView);
                // Visibility is set in both branches because grid item views are reused, so a
                // recycled view must not keep a badge from another tile.
                if (carkDayBeans.size() > 0 && warkBean.getType() == 6) {
                    badge.setText("" + carkDayBeans.size());
                    badge.setTargetView(itemWorkIcon);
                    badge.setBadgeGravity(Gravity.TOP | Gravity.RIGHT);
                    badge.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC));
                    badge.setShadowLayer(2, -1, -1, Color.GREEN);
                    badge.setVisibility(View.VISIBLE);
                } else {
                    badge.setVisibility(View.GONE);
                }

                // Types 0 to 8 go straight to their actions; types 9 and up record workType,
                // re-arm one permission request and pass through setPermission. A type without a
                // case does nothing.
                holder.getView(R.id.itemWork).setOnClickListener(v -> {
                    switch (warkBean.getType()) {
                        case 0:
                            workYjbj();
                            break;
                        case 1:
                            workTppc();
                            break;
                        case 2:
                            workKq();
                            break;
                        case 3:
                            workSpck();
                            break;
                        case 4:
                            workWdrw();
                            break;
                        case 5:
                            sendZhiBoDialog();
                            break;
                        case 6:
                            intentCard();
                            break;
                        case 7:
                            intentRwxf();
                            break;
                        case 8:
                            intentJbld();
                            break;
                        case 9:
                            workType = 9;
                            isPermission = true;
                            setPermission();
                            break;
                        case 12:
                            workType = 12;
                            isPermission = true;
                            setPermission();
                            break;
                        case 13:
                            workType = 13;
                            isPermission = true;
                            setPermission();
                            break;
                        case 14:
                            workType = 14;
                            isPermission = true;
                            setPermission();
                            break;
                        case 15:
                            workType = 15;
                            isPermission = true;
                            setPermission();
                            break;
                        case 16:
                            workType = 16;
                            isPermission = true;
                            setPermission();
                            break;
                        case 17:
                            workType = 17;
                            isPermission = true;
                            setPermission();
                            break;
                        case 20:
                            workType = 20;
                            isPermission = true;
                            setPermission();
                            break;
                        case 21:
                            workType = 21;
                            isPermission = true;
                            setPermission();
                            break;
                    }
                });
            }
        };
        workGrid.setAdapter(adapter);
    }

    /**
     * Storage permissions are always required; camera is added for every type except 12 and 17.
     */
    public void setPermission() {
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (workType != 12 && workType != 17) {
            permissions.add(Manifest.permission.CAMERA);
        }

        ArrayList<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            int perm = getActivity().checkSelfPermission(permission);
            if (perm != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        // Example: for workType 12 with both storage permissions granted and camera denied, the
        // list is empty and the page opens; for workType 9 the missing camera triggers a toast and
        // one request under code 101.
        if (permissionList.size() > 0) {
            Toast.makeText(getContext(), "无权限,请同意权限", Toast.LENGTH_SHORT).show();
            if (isPermission) {
                isPermission = false;
                String[] array = permissionList.toArray(new String[permissionList.size()]);
                getActivity().requestPermissions(array, 101);
            }
        } else {
            // The web page opens only on a call that finds every listed permission granted; types
            // 12 and 13 share one page path and differ only in the type query value.
            switch (workType) {
                case 9:
                    intentWebHtml("/pagesAnbao/list/gwjjList");
                    break;
                case 12:
                    intentWebHtml("/pagesAnbao/list/hysxList?type=队务会");
                    break;
                case 13:
                    intentWebHtml("/pagesAnbao/list/hysxList?type=班务会");
                    break;
                case 14:
                    intentWebHtml("/pagesAnbao/list/aqyhList");
                    break;
                case 15:
                    intentWebHtml("/pagesAnbao/list/tbsjList");
                    break;
                case 16:
                    intentWebHtml("/pagesAnbao/list/nbwtList");
                    break;
                case 17:
                    intentWebHtml("/pagesAnbao/list/gzybList");
                    break;
                case 20:
                    intentWebHtml("/pagesAnbao/list/wtsbList");
                    break;
                case 21:
                    intentWebHtml("/pagesAnbao/list/dtbxList");
                    break;
            }
        }
    }

    /**
     * Only chats of group type "D" are offered as live targets. With none, a confirm dialog starts
     * the live stream with a null group id.
     */
    private void sendZhiBoDialog() {
        List<ChatInfo> chatInfos = new ArrayList<>();
        // The candidate chats come from the shared static list in SysInfo.
        for (ChatInfo info : SysInfo.listZaiQingInfos) {
            if (info.getGroupType().equals("D")) {
                chatInfos.add(info);
            }
        }
        if (chatInfos.isEmpty()) {
            AlertDialog dialog = new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle("提示")
                    .setMessage("是否一键直播")
                    .setNegativeButton("取消", (dialogInterface, which) -> {
                        dialogInterface.dismiss();
                        dialogInterface.cancel();
                    })
                    .setPositiveButton("直播", (dialogInterface, which) -> {
                        sendZhibo(null);
                        dialogInterface.dismiss();
                        dialogInterface.cancel();
                    })
                    .create();
            dialog.show();
        } else {
            // Any earlier live dialog is closed and dropped first, so only one instance is ever
            // shown.
            if (liveDialog != null && liveDialog.isShowing()) {
                liveDialog.dismiss();
            }
            if (liveDialog != null) {
                liveDialog = null;
            }
            // The selection callback uses only groupId; the other values it receives are ignored
            // here.
            liveDialog = new PublishVideoLiveDialog(getContext(), null, (userId, callStyle, groupId, groupType, content, lng, lat) -> {
                sendZhibo(groupId);
            });
            liveDialog.show();
        }
    }

    /**
     * Marks the app as live, shows a loading dialog and asks the presenter to start streaming to
     * the given group, which may be null.
     */
    private void sendZhibo(String groupId) {
        // The live flag is set before the request and is not reset here on failure.
        SysInfo.isLive = true;
        Dialog dialog = LoadingDialog.createLoadingDialog(getContext(), "直播中");
        dialog.show();
        new SendRtmpPresenter().setSendRtmp(groupId, new BaseView<String>() {
            @Override
            public void onSuccess(String result) {
                // The loading dialog is closed on both success and failure; only failure shows the
                // server message.
                LoadingDialog.closeDialog(dialog);
            }

            @Override
            public void onFailed(String message) {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                LoadingDialog.closeDialog(dialog);
            }
        });
    }

    private void workYjbj() {
        // The alarm is only raised after the user confirms; cancelling just closes the dialog.
        AlertDialog dialog = new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("提示")
                .setMessage("是否一键报警")
                .setNegativeButton("取消", (dialogInterface, which) -> {
                    dialogInterface.dismiss();
                    dialogInterface.cancel();
                })
                .setPositiveButton("报警", (dialogInterface, which) -> {
                    caseAlarm();
                    dialogInterface.dismiss();
                    dialogInterface.cancel();
                })
                .create();
        dialog.show();
    }

    /**
     * Places a video call to the user's alarm number, saves the current GPS position and reports
     * the alarm, toasting the outcome.
     */
    private void caseAlarm() {
        //先呼叫
        SysInfo.core.outgoingVideo(BaseApplication.getInstance().getUserInfo().getAlarmPhone());
        if (presenter == null)
            presenter = new MainPresenter();
        Map<String, String> map = new HashMap<>();
        // Coordinates and address are sent only once a fix has supplied an address; before any fix
        // the report goes out with an empty map.
        if (address != null) {
            map.put("BaiduLng", longitude);
            map.put("BaiduLat", latitude);
            map.put("Address", address);
        }
        // The position is saved with whatever coordinates are current, possibly null, and the
        // result is not awaited.
        new GpsPresenter().saveGps(getContext(), latitude, longitude, null);
        presenter.caseAlarm(map, new BaseView() {
            @Override
            public void onSuccess(Object o) {
                Toast.makeText(getContext(), "一键报警成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailed(String message) {
                Toast.makeText(getContext(), "一键报警失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void workTppc() {
        startActivity(new Intent(getContext(), PhotoTranActivity.class));
    }

    /**
     * The type 2 tile only shows a toast and opens no screen.
     */
    private void workKq() {
        Toast.makeText(getContext(), "正在开发中...", Toast.LENGTH_SHORT).show();
    }

    private void intentCard() {
        startActivity(new Intent(getContext(), CardActivity.class));
    }

    private void workSpck() {
        startActivity(new Intent(getContext(), GbVideoActivity.class));
    }

    private void intentRwxf() {
        startActivity(new Intent(getContext(), CaseActivity.class));
    }

    private void workWdrw() {
        startActivity(new Intent(getContext(), MyCaseActivity.class));
    }

    private void intentJbld() {
        // Reuses the same screen as intentRwxf; the caseType extra of 1 is what distinguishes the
        // two entries.
        Intent intent = new Intent(getContext(), CaseActivity.class);
        intent.putExtra("caseType", 1);
        startActivity(intent);
    }

    //页面跳转
    private void intentWebHtml(String url) {
        // Opens the DCloud web container in a new task, passing the page path as "url" and the
        // whole current user as JSON under "data".
        Intent intent = new Intent(getContext(), PandoraEntry.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        UserInfo userInfo = BaseApplication.getInstance().getUserInfo();
        Gson gson = new Gson();
        String data = gson.toJson(userInfo);
        intent.putExtra("url", url);
        intent.putExtra("data", data);
        startActivity(intent);
    }

    /**
     * Inner listener that copies an accepted fix into the fragment's public location fields.
     */
    class MyLocationListener extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null) {
                //61 ： GPS定位结果
                //161： 网络定位结果
                //66： 离线定位结果
                //65： 定位缓存的结果
                int locType = location.getLocType();
                // Any other location type leaves the previous latitude, longitude and address
                // untouched.
                if (locType == BDLocation.TypeGpsLocation || locType == BDLocation.TypeCacheLocation
                        || locType == BDLocation.TypeOffLineLocation || locType == BDLocation.TypeNetWorkLocation) {
                    // Coordinates are stored as decimal strings, for example 39.9 becomes "39.9".
                    latitude = "" + location.getLatitude();
                    longitude = "" + location.getLongitude();
                    address = location.getAddrStr();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopLocation();
    }
}
