/*
 * Collects a case form and saves it: category and level codes become radio buttons, an
 * organization is taken from the intent or the server, assigned users are picked from a list, and
 * an address is chosen on a Baidu map. The address and coordinates in mAddress, lat and lon are
 * written by several sources: the organization's stored location, a single device location fix,
 * and reverse geocoding of the map centre while the user pans. caseType, read from the intent
 * before anything else, sets the title, which org query parameter is sent, and whether the user
 * field is fixed to the current user. save puts only the filled-in fields into a parameter map,
 * makes sure the current user is in the Users JSON array, and posts it with a fixed Status.
 */
package com.mivelix.anbao.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.bumptech.glide.Glide;
import com.mivelix.anbao.R;
import com.mivelix.anbao.adapters.EBCommonAdapter;
import com.mivelix.anbao.adapters.EBViewHolder;
import com.mivelix.anbao.base.BaseActivity;
import com.mivelix.anbao.base.BaseApplication;
import com.mivelix.anbao.dialog.LoadingDialog;
import com.mivelix.anbao.http.HttpService;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.model.CodeInfo;
import com.mivelix.anbao.model.JGXX_XFJG;
import com.mivelix.anbao.model.UserInfo;
import com.mivelix.anbao.presenter.AddressPresenter;
import com.mivelix.anbao.presenter.CasePresenter;
import com.mivelix.anbao.presenter.CodePresenter;
import com.mivelix.anbao.utils.StatusBarUtil;
import com.mivelix.anbao.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaseActivity extends BaseActivity {

    private TextView titleName;
    private CodePresenter codePresenter;
    private AddressPresenter addressPresenter;
    /**
     * mapDiolog is the overlay holding the map and its confirm and cancel buttons; it is shown by
     * tapping the address field.
     */
    private RelativeLayout case_user, mapDiolog;
    private TextView edt_case_org, edt_case_user, edt_case_address, edt_case_type_sub;
    private EditText edt_case_name, edt_beizhu_name, edt_phone_name;

    private MapView mMapView = null;
    private BaiduMap mBaiduMap;// 地图操作类
    /**
     * Cleared after the first GPS or network fix, so later fixes from the location client do not
     * move the map or overwrite lat and lon.
     */
    private boolean isFristLocation = true;// 标记是否为第一次定位
    private LocationClient mLocationClient;
    /**
     * The single pin that follows the map centre; it is removed and added again on every map
     * status change.
     */
    private Marker marker;

    private RadioGroup radioTypeGroup;
    private RadioGroup radioGradeGroup;
    /**
     * typeList holds the top-level categories shown as radio buttons; typeItemList holds the
     * subtypes of the currently checked category and is refilled on each check.
     */
    private List<CodeInfo> typeList = new ArrayList<>();
    private List<CodeInfo> typeItemList = new ArrayList<>();

    private EBCommonAdapter<UserInfo> personAdapter;

    /**
     * Last map centre; stays null until the map has been moved at least once.
     */
    private LatLng latLng;
    /**
     * Latest address from an organization or a reverse geocode; it reaches the address field only
     * when an organization is picked or the map overlay is confirmed.
     */
    private String mAddress;
    private GeoCoder mCoder;
    private CodeInfo selectGrade;
    private CodeInfo selectType, selectItemType;
    private TextView negative_button, positive_button;
    /**
     * Kept as strings because save puts them into the request as they are; written by organization
     * selection, the first location fix and the map confirm button.
     */
    private String lon, lat;
    private List<CodeInfo> GradeList = new ArrayList<>();
    private List<JGXX_XFJG> orgList = new ArrayList<>();
    private List<UserInfo> userInfos = new ArrayList<>();
    private List<UserInfo> selectUserInfos = new ArrayList<>();
    private JGXX_XFJG selectOrg;
    private int caseType; //任务类型
    /**
     * Subtype lists keyed by parent code; getCodeList puts every entry with a parent code here,
     * whichever master code it was requested with.
     */
    private Map<String, List<CodeInfo>> mapType = new HashMap<>();

    /**
     * Id counters for the generated radio buttons. They are incremented before use, so the first
     * category button gets 101 and the first level button 301, which the check listeners subtract
     * to get a list index: the third category button has id 103 and maps to typeList index 2.
     */
    private int numberId = 100;
    private int gradeId = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_case);
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setStatusBarDarkTheme(this, true);
        // initTitle must run first because it reads caseType, which initCaseView uses; initView
        // must precede initClick, which attaches listeners to the views it finds.
        initTitle();
        //初始化view
        initView();
        initClick();
        //初始化报警任务页面
        initCaseView();
    }

    /**
     * Starts both code requests, then fills the organization from the intent (or asks the server
     * for one) and presets the assigned users according to caseType.
     */
    private void initCaseView() {
        //类型
        getCodeList("CASE_CATEG", typeList, radioTypeGroup, 0);
        //等级
        getCodeList("CASE_LEVEL", GradeList, radioGradeGroup, 1);
        //报警单位
        if (getIntent().getSerializableExtra("org") != null) {
            // An intent org with a non-empty address and non-null, non-zero coordinates supplies
            // the address and centres the map; otherwise the device is located instead.
            selectOrg = (JGXX_XFJG) getIntent().getSerializableExtra("org");
            edt_case_org.setText(selectOrg.getOrgName());
            if (selectOrg.getAddress() != null && !selectOrg.getAddress().isEmpty() && selectOrg.getBaiduLat() != null && selectOrg.getBaiduLat() != 0
                    && selectOrg.getBaiduLng() != null && selectOrg.getBaiduLng() != 0) {
                mAddress = selectOrg.getAddress();
                lat = selectOrg.getBaiduLat() + "";
                lon = selectOrg.getBaiduLng() + "";
                edt_case_address.setText(mAddress);
                mapAnimateToPoint(selectOrg.getBaiduLat(), selectOrg.getBaiduLng());
            } else {
                startLocation();
                initCeoCoder();
            }
            // The user row only appears once an organization is known, since getUserData queries
            // users by the selected organization's tree.
            case_user.setVisibility(View.VISIBLE);
        } else {
            // With no org in the intent, the first organization the server returns is selected
            // when the response arrives.
            getOrgData(false);
        }
        //用户
        if (caseType == 0) {
            // For caseType 0 the assignee is optional and may be preset from the intent; for any
            // other caseType the current user is fixed and the field is disabled so the picker
            // cannot open.
            if (getIntent().getSerializableExtra("user") != null) {
                UserInfo userInfo = (UserInfo) getIntent().getSerializableExtra("user");
                selectUserInfos.add(userInfo);
                edt_case_user.setText(userInfo.getDisplayName());
            }
        } else {
            selectUserInfos.add(BaseApplication.getInstance().getUserInfo());
            edt_case_user.setText(BaseApplication.getInstance().getUserInfo().getDisplayName());
            edt_case_user.setEnabled(false);
        }
    }

    /**
     * Reads caseType here so every later setup step sees it; the left title text also acts as the
     * back button.
     */
    private void initTitle() {
        caseType = getIntent().getIntExtra("caseType", 0);
        findViewById(R.id.txt_title).setVisibility(View.GONE);
        titleName = (TextView) findViewById(R.id.txt_image_left);
        titleName.setVisibility(View.VISIBLE);
        titleName.setOnClickListener(v -> {
            finish();
        });
        if (caseType == 0) {
            titleName.setText(getResources().getString(R.string.main_work_rwxf));
        } else {
            titleName.setText(getResources().getString(R.string.main_work_jbld));
        }
    }

    private void initView() {
        mMapView = findViewById(R.id.mMapView);
        // 不显示缩放比例尺
        mBaiduMap = mMapView.getMap();
        mMapView.showZoomControls(false);
        // 默认缩放级别
        mMapView.getMap().setMapStatus(MapStatusUpdateFactory.zoomTo(18));

        //案件名称
        edt_case_name = findViewById(R.id.edt_case_name);
        //联系电话
        edt_phone_name = findViewById(R.id.edt_phone_name);
        // The phone field starts with the current user's number; save sends whatever text remains
        // in it.
        edt_phone_name.setText(BaseApplication.getInstance().getUserInfo().getPhoneNumber());
        //备注
        edt_beizhu_name = findViewById(R.id.edt_beizhu_name);

        radioTypeGroup = findViewById(R.id.radioTypeGroup);
        edt_case_type_sub = findViewById(R.id.edt_case_type_sub);
        radioGradeGroup = findViewById(R.id.radioGradeGroup);
        edt_case_address = findViewById(R.id.edt_case_address);
        edt_case_org = findViewById(R.id.edt_case_org);
        edt_case_user = findViewById(R.id.edt_case_user);
        case_user = findViewById(R.id.case_user);

        //地图布局
        mapDiolog = findViewById(R.id.mapDiolog);
        negative_button = findViewById(R.id.negative_button);
        positive_button = findViewById(R.id.positive_button);

        // A tap on the overlay itself, or on cancel, hides it without touching the address or
        // coordinates.
        edt_case_address.setOnClickListener(v -> {
            mapDiolog.setVisibility(View.VISIBLE);
        });
        mapDiolog.setOnClickListener(v -> {
            mapDiolog.setVisibility(View.GONE);
        });
        negative_button.setOnClickListener(v -> {
            mapDiolog.setVisibility(View.GONE);
        });
        positive_button.setOnClickListener(v -> {
            // Copies the last map centre and the last geocoded address into the form. latLng is
            // only set once the map has been moved; until then the coordinates stay as they are.
            if (latLng != null) {
                lon = latLng.longitude + "";
                lat = latLng.latitude + "";
            }
            edt_case_address.setText(mAddress);
            mapDiolog.setVisibility(View.GONE);
        });

        // The point picked on the map gets its address whatever the org's location.
        initCeoCoder();
        mMapView.getMap().setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus, int reason) {

            }

            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {

            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {
                // The centre and a reverse geocode are updated on every change while the map
                // moves, not only when it stops; the geocode answers asynchronously, so mAddress
                // can briefly lag behind latLng.
                latLng = mapStatus.target;
                startGeoCoder(mapStatus.target);
                //定义Maker坐标点  
                //构建Marker图标  
                BitmapDescriptor bitmap = BitmapDescriptorFactory
                        .fromResource(R.mipmap.b_poi_hl);
                //构建MarkerOption，用于在地图上添加Marker  
                MarkerOptions option = new MarkerOptions()
                        .position(latLng)
                        .icon(bitmap);
                //在地图上添加Marker，并显示  
                if (marker != null) {
                    marker.remove();
                }
                marker = (Marker) mMapView.getMap().addOverlay(option);
            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {

            }
        });
    }

    private void initClick() {
        radioTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Button ids start at 101, so subtracting 101 turns the checked id into an index
                // into typeList.
                selectType = typeList.get(checkedId - 101);
                // The subtype lookup runs 100 ms later on a Handler of the main thread and reads
                // selectType as it is then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Subtypes are grouped under their parent's code, so a type with no entry
                        // in mapType hides the subtype row and is saved without a subtype.
                        List<CodeInfo> temp = mapType.get(selectType.getItemCode());
                        if (temp != null) {
                            typeItemList.clear();
                            typeItemList.addAll(temp);
                            findViewById(R.id.case_type_sub).setVisibility(View.VISIBLE);
                            // The first subtype is preselected, so a category with subtypes is
                            // saved with one unless the user picks another.
                            selectItemType = typeItemList.get(0);
                            edt_case_type_sub.setText(selectItemType.getItemText());
                        } else {
                            selectItemType = null;
                            findViewById(R.id.case_type_sub).setVisibility(View.GONE);
                        }
                    }
                }, 100);
            }
        });
        edt_case_type_sub.setOnClickListener(view -> {
            showTypeItem();
        });
        radioGradeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Level button ids start at 301, so subtracting 301 gives the index into
                // GradeList.
                selectGrade = GradeList.get(checkedId - 301);
            }
        });
        edt_case_org.setOnClickListener(v -> {
            // The organization list is fetched only on demand; when it is empty the picker opens
            // after the server answers.
            if (orgList.isEmpty()) {
                getOrgData(true);
            } else {
                showOrgDialog();
            }
        });
        edt_case_user.setOnClickListener(v -> {
            getUserData();
        });
        // Saving happens only after the user confirms the prompt.
        findViewById(R.id.case_save).setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            builder.setTitle("提示");
            builder.setMessage("是否保存");
            builder.setPositiveButton("确定", (dialog, which) -> {
                save();
            });
            builder.setNegativeButton("取消", null);
            builder.show();
        });
    }

    /**
     * Lists the subtypes of the current category as they are when the field is tapped and stores
     * the one picked.
     */
    private void showTypeItem() {
        /**
         * 显示选择框
         */
        String[] item = new String[typeItemList.size()];
        for (int i = 0; i < typeItemList.size(); i++) {
            item[i] = typeItemList.get(i).getItemText();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle("任务子类");
        builder.setItems(item, (dialog, which) -> {
            selectItemType = typeItemList.get(which);
            edt_case_type_sub.setText(selectItemType.getItemText());
            dialog.dismiss();
            dialog.cancel();
        });
        builder.setPositiveButton("取消", (dialog, which) -> {
            //添加 取消按钮
            dialog.dismiss();
            dialog.cancel();
        });
        builder.show();
    }

    /**
     * Fetches the codes for one master code; entries with a parent code are grouped into mapType
     * as subtypes, the rest become radio buttons in the given group. isGrade 0 selects the
     * category counter and selectType, any other value the level counter and selectGrade.
     */
    private void getCodeList(String masterCode, List<CodeInfo> codeList, RadioGroup radioGroup, int isGrade) {
        if (codePresenter == null) {
            codePresenter = new CodePresenter();
        }
        Map<String, String> params = new HashMap<>();
        params.put("MasterCode", masterCode);
        codePresenter.getCodeRead(params, new BaseView<List<CodeInfo>>() {
            @Override
            public void onSuccess(List<CodeInfo> list) {
                for (int i = 0; i < list.size(); i++) {
                    // The literal text "null" is treated the same as a missing parent code.
                    if (list.get(i).getParentCode() != null && !list.get(i).getParentCode().isEmpty() && !list.get(i).getParentCode().equals("null")) {
                        List<CodeInfo> temp = mapType.get(list.get(i).getParentCode());
                        if (temp == null) {
                            temp = new ArrayList<>();
                        }
                        temp.add(list.get(i));
                        mapType.put(list.get(i).getParentCode(), temp);
                    } else {
                        // One top-level entry is excluded by its display text and never gets a
                        // button.
                        if (!list.get(i).getItemText().equals("一键报警")) {
                            codeList.add(list.get(i));
                        }
                    }
                }

                // The first button starts checked and its code is stored directly as the default
                // selection.
                if (codeList != null) {
                    for (int i = 0; i < codeList.size(); i++) {
                        RadioButton btn = new RadioButton(CaseActivity.this);
                        btn.setText(codeList.get(i).getItemText());
                        btn.setTextSize(13);
                        if (isGrade == 0) {
                            if (i == 0) {
                                selectType = list.get(i);
                                btn.setChecked(true);
                            } else {
                                btn.setChecked(false);
                            }
                            // The counter is advanced before setting the id, which is why the
                            // listeners subtract 101 and 301.
                            numberId++;
                            btn.setId(numberId);
                        } else {
                            if (i == 0) {
                                selectGrade = list.get(i);
                                btn.setChecked(true);
                            } else {
                                btn.setChecked(false);
                            }
                            gradeId++;
                            btn.setId(gradeId);
                        }
                        //将创建的按钮添加到RadioGroup中
                        radioGroup.addView(btn);
                    }
                }
            }

            @Override
            public void onFailed(String msg) {

            }
        });
    }

    /**
     * Loads the organizations visible to the current user. showDialog true opens the picker with
     * the result; false selects the first organization automatically.
     */
    private void getOrgData(boolean showDialog) {
        if (addressPresenter == null) {
            addressPresenter = new AddressPresenter();
        }
        Map<String, String> params = new HashMap<>();
        // caseType 0 asks for organizations within the user's jurisdiction; any other caseType
        // asks for the user's own organization.
        if (caseType == 0) {
            params.put("Jurisdiction", BaseApplication.getInstance().getUserInfo().getOrgId());
        } else {
            params.put("OrgId", BaseApplication.getInstance().getUserInfo().getOrgId());
        }
        addressPresenter.readOrg(params, new BaseView<List<JGXX_XFJG>>() {
            @Override
            public void onSuccess(List<JGXX_XFJG> list) {
                // The previous list is replaced, so a repeated load never duplicates entries.
                orgList.clear();
                orgList.addAll(list);
                if (showDialog) {
                    showOrgDialog();
                } else {
                    // With no organizations, or one without a usable location, the device location
                    // fills the address instead.
                    if (!orgList.isEmpty()) {
                        selectOrg = orgList.get(0);
                        edt_case_org.setText(selectOrg.getOrgName());
                        case_user.setVisibility(View.VISIBLE);
                        // An org's stored location is used only if it has a non-empty address and
                        // non-null, non-zero Baidu coordinates. Otherwise the device location is
                        // requested.
                        if (selectOrg.getAddress() != null && !selectOrg.getAddress().isEmpty() && selectOrg.getBaiduLat() != null && selectOrg.getBaiduLat() != 0
                                && selectOrg.getBaiduLng() != null && selectOrg.getBaiduLng() != 0) {
                            mAddress = selectOrg.getAddress();
                            lat = selectOrg.getBaiduLat() + "";
                            lon = selectOrg.getBaiduLng() + "";
                            edt_case_address.setText(mAddress);
                            mapAnimateToPoint(selectOrg.getBaiduLat(), selectOrg.getBaiduLng());
                        } else {
                            startLocation();
                            initCeoCoder();
                        }
                    } else {
                        startLocation();
                        initCeoCoder();
                    }
                }
                // For caseType other than 0 the org and user rows are hidden after loading,
                // overriding the visibility set above.
                if (caseType != 0) {
                    case_user.setVisibility(View.GONE);
                    findViewById(R.id.case_org).setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailed(String msg) {

            }
        });
    }

    private void showOrgDialog() {
        /**
         * 显示选择框
         */
        String[] item = new String[orgList.size()];
        for (int i = 0; i < orgList.size(); i++) {
            item[i] = orgList.get(i).getOrgName();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle("任务单位");
        builder.setItems(item, (dialog, which) -> {
            selectOrg = orgList.get(which);
            edt_case_org.setText(item[which]);
            case_user.setVisibility(View.VISIBLE);
            // Unlike the automatic paths, an organization without a usable location here leaves
            // the previous address and coordinates as they were.
            if (selectOrg.getAddress() != null && !selectOrg.getAddress().isEmpty() && selectOrg.getBaiduLat() != null && selectOrg.getBaiduLat() != 0
                    && selectOrg.getBaiduLng() != null && selectOrg.getBaiduLng() != 0) {
                mAddress = selectOrg.getAddress();
                lat = selectOrg.getBaiduLat() + "";
                lon = selectOrg.getBaiduLng() + "";
                edt_case_address.setText(mAddress);
                mapAnimateToPoint(selectOrg.getBaiduLat(), selectOrg.getBaiduLng());
            }
            dialog.dismiss();
            dialog.cancel();
        });
        builder.setPositiveButton("取消", (dialog, which) -> {
            //添加 取消按钮
            dialog.dismiss();
            dialog.cancel();
        });
        builder.show();
    }

    private void getUserData() {
        if (addressPresenter == null) {
            addressPresenter = new AddressPresenter();
        }
        Map<String, String> params = new HashMap<>();
        // selectOrg must be set; the user row is only made visible once an organization has been
        // chosen.
        params.put("OrgTree", selectOrg.getOrgTree());
        params.put("sortByCheck", "true");
        // Requests a single page of at most 200 users.
        params.put("pageSize", "200");
        params.put("pageIndex", "1");
        params.put("AccountType", "BA,GJ");
        addressPresenter.readUser(params, new BaseView<List<UserInfo>>() {
            @Override
            public void onSuccess(List<UserInfo> list) {
                userInfos.clear();
                userInfos.addAll(list);
                showUserDialog();
            }

            @Override
            public void onFailed(String msg) {

            }
        });
    }

    private void showUserDialog() {
        // A fresh all-false array on every opening, so earlier picks are not shown as checked and
        // are replaced on confirm.
        final boolean[] checkedItems = new boolean[userInfos.size()];
        for (int i = 0; i < userInfos.size(); i++) {
            checkedItems[i] = false;
        }
        ListView listView = new ListView(this);
        personAdapter = new EBCommonAdapter<UserInfo>(this, userInfos, R.layout.item_case_user) {
            @Override
            public void setViewValue(EBViewHolder holder, UserInfo value) {
                ImageView imageView = (ImageView) holder.getView(R.id.person_icon);
                int resource;
                // The account type picks the fallback icon used when the user's picture fails to
                // load.
                switch (value.getAccountType()) {
                    case "BA":
                        resource = R.mipmap.hugh1;
                        break;
                    case "GA":
                        resource = R.mipmap.hugh2;
                        break;
                    default:
                        resource = R.mipmap.hugh;
                        break;
                }
                // The picture URL is the service base address from HttpService.getHttpUrl(false)
                // followed by the user's icon path.
                Glide.with(CaseActivity.this).load(HttpService.getHttpUrl(false) + value.getIcon()).error(resource).into(imageView);

                ((TextView) holder.getView(R.id.person_value)).setText(value.getDisplayName() + "(" + value.getUserName() + ")");
                ((TextView) holder.getView(R.id.person_org)).setText(value.getOrgName() + "(" + value.getAccountTypeName() + ")");
                ((TextView) holder.getView(R.id.person_phone)).setText(value.getPhoneNumber());
                CheckBox carBox = (CheckBox) holder.getView(R.id.user_cb);
                int position = holder.mPosition;
                // Rows are recycled, so each checkbox is restored from checkedItems, and the
                // listener reads holder.mPosition at toggle time to update the right slot.
                carBox.setChecked(checkedItems[position]);
                carBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    checkedItems[holder.mPosition] = isChecked;
                });
            }
        };
        listView.setAdapter(personAdapter);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle("任务力量");
        builder.setView(listView);
        builder.setPositiveButton("确定", (dialog, which) -> {
            StringBuilder selectTask = new StringBuilder();
            // The checked users replace the earlier picks, as the field shows them.
            selectUserInfos.clear();
            // For example, checking the first and third users named A and C gives the text "A,C,"
            // and two entries in selectUserInfos.
            for (int i = 0; i < userInfos.size(); i++) {
                if (checkedItems[i]) {
                    selectTask.append(userInfos.get(i).getDisplayName());
                    selectTask.append(",");
                    // The text field shows each name followed by a comma.
                    selectUserInfos.add(userInfos.get(i));
                }
            }
            edt_case_user.setText(selectTask);
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Does nothing when the geocoder has not been created or has been destroyed; the result
     * arrives in the listener set up in initCeoCoder.
     */
    private void startGeoCoder(LatLng target) {
        if (mCoder != null) {
            ReverseGeoCodeOption geoCodeOption = new ReverseGeoCodeOption().location(target).newVersion(500);
            mCoder.reverseGeoCode(geoCodeOption);
        }
    }

    private void destroyGeoCoder() {
        if (mCoder != null) {
            mCoder.destroy();
            mCoder = null;
        }
    }

    /**
     * Creates the geocoder only once, so the later calls on the location fallback paths reuse the
     * instance made in initView.
     */
    private void initCeoCoder() {
        if (mCoder == null) {
            mCoder = GeoCoder.newInstance();
            OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {
                @Override
                public void onGetGeoCodeResult(GeoCodeResult result) {

                }

                @Override
                public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                    // A failed or empty reverse geocode leaves the previous mAddress in place.
                    if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
                        mAddress = result.getAddress();
                    }
                }
            };
            mCoder.setOnGetGeoCodeResultListener(listener);
        }
    }

    // 开始定位
    private void startLocation() {
        // 不显示缩放比例尺
        mMapView.showZoomControls(false);

        // A new client is created on each call, with its own listener; only the first usable fix
        // is acted on because of isFristLocation.
        mLocationClient = new LocationClient(this);

        // 设置定位参数
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 是否打开GPS
        option.setCoorType("bd09ll"); // 设置返回值的坐标类型。
        option.setScanSpan(0); // 设置发起定位请求的间隔时间 ms
        option.setIsNeedAddress(true); // 返回的定位结果包含地址信息
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); // 设置定位模式
        option.setAddrType("all"); // 返回全部地址信息

        // 设置定位参数
        mLocationClient.setLocOption(option);
        // 注册定位监听
        MyLocationListener myLocationListener = new MyLocationListener();
        mLocationClient.registerLocationListener(myLocationListener);
        // 开启定位
        mLocationClient.start();
    }

    /**
     * Centres the map on a point, first zooming in to 17 when the map is further out; at the
     * initial zoom of 18 only the pan happens. Any exception is swallowed and the map stays where
     * it was.
     */
    private void mapAnimateToPoint(Double lat, Double lng) {
        /**
         * 地图定位
         */
        try {
            // 定位到指定位置
            MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(new LatLng(lat, lng));

            if (mBaiduMap.getMapStatus().zoom < 17) {
                mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(17));
            }
            mBaiduMap.animateMapStatus(mapStatusUpdate);
        } catch (Exception e) {
        }
    }

    public class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            // Only GPS and network fixes are used; other result types leave isFristLocation set,
            // so a later fix can still apply.
            if (bdLocation == null) {
                return;
            }
            final int locType = bdLocation.getLocType();

            if (locType == BDLocation.TypeGpsLocation || locType == BDLocation.TypeNetWorkLocation) {

                if (isFristLocation) { // 第一次定位
                    // The device location sets lat, lon and the address field text, but not
                    // mAddress, which still comes from the org or the geocoder.
                    isFristLocation = false;
                    lat = bdLocation.getLatitude() + "";
                    lon = bdLocation.getLongitude() + "";
                    mapAnimateToPoint(bdLocation.getLatitude(), bdLocation.getLongitude());

                    // This location marker is separate from the centre pin and is never removed by
                    // the map listener.
                    BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.mipmap.icon_markc);
                    MarkerOptions option = new MarkerOptions().position(new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude())).icon(icon);

                    option.zIndex(4);
                    mMapView.getMap().addOverlay(option);
                    if (edt_case_address != null) {
                        edt_case_address.setText(bdLocation.getAddrStr());
                    }
                }
            }
        }
    }

    /**
     * Shows a loading dialog and builds the request from whatever is filled in; empty text fields
     * and null selections are simply left out of the map.
     */
    private void save() {
        Dialog dialog = LoadingDialog.createLoadingDialog(this, "正在保存...");
        dialog.show();
        Map<String, Object> params = new HashMap<>();
        // Coordinates are sent only together with a non-empty address text.
        if (!edt_case_address.getText().toString().isEmpty()) {
            params.put("Address", edt_case_address.getText().toString());
            params.put("BaiduLat", lat);
            params.put("BaiduLng", lon);
        }
        if (!edt_case_name.getText().toString().isEmpty()) {
            params.put("CaseName", edt_case_name.getText().toString());
        }
        if (selectType != null) {
            params.put("Category", selectType.getCodeId());
        }
        if (selectItemType != null) {
            params.put("Subcategory", selectItemType.getCodeId());
        }
        if (selectGrade != null) {
            params.put("Level", selectGrade.getCodeId());
        }
        if (!edt_case_org.getText().toString().isEmpty()) {
            // The organization id is taken from selectOrg whenever the org field shows any text.
            params.put("OrgId", selectOrg.getOrgId());
        }
        if (!edt_phone_name.getText().toString().isEmpty()) {
            params.put("PhoneNumber", edt_phone_name.getText().toString());
        }
        if (!edt_beizhu_name.getText().toString().isEmpty()) {
            params.put("Description", edt_beizhu_name.getText().toString());
        }

        JSONArray array = new JSONArray();
        // 当前用户是否已在所选人员中
        boolean isSelect = false;
        // Each selected user becomes a JSON object, and the loop notes whether the current user is
        // among them.
        if (!selectUserInfos.isEmpty()) {
            for (UserInfo userInfo : selectUserInfos) {
                JSONObject json = new JSONObject();
                try {
                    if (userInfo.getUserId().equals(BaseApplication.getInstance().getUserInfo().getUserId())) {
                        isSelect = true;
                    }
                    json.put("UserId", userInfo.getUserId());
                    // Falls back to the fixed label when the account type name is null.
                    json.put("AssociationType", userInfo.getAccountTypeName() != null ? userInfo.getAccountTypeName() : "人员");
                    json.put("DisplayName", userInfo.getDisplayName());
                    array.put(json);
                } catch (JSONException e) {
                    // JSON errors are rethrown unchecked, which stops the save.
                    throw new RuntimeException(e);
                }
            }
        }

        try {
            // The current user is appended when not already selected, so the array always contains
            // them exactly once from this step: selecting B and C while logged in as A sends B, C,
            // A.
            if (!isSelect) {
                JSONObject json = new JSONObject();
                json.put("UserId", BaseApplication.getInstance().getUserInfo().getUserId());
                json.put("AssociationType", BaseApplication.getInstance().getUserInfo().getAccountTypeName() != null ? BaseApplication.getInstance().getUserInfo().getAccountTypeName() : "人员");
                json.put("DisplayName", BaseApplication.getInstance().getUserInfo().getDisplayName());
                array.put(json);
            }
            params.put("Users", array.toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // Every case saved here carries the same fixed status.
        params.put("Status", "下发");
        CasePresenter presenter = new CasePresenter();
        presenter.saveCase(params, new BaseView() {

            @Override
            public void onSuccess(Object data) {
                // On success the loading dialog closes, the activity finishes and a toast
                // confirms; on failure the form stays open and shows the server message.
                LoadingDialog.closeDialog(dialog);
                Util.finish(CaseActivity.this);
                Toast.makeText(CaseActivity.this, "任务保存成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailed(String msg) {
                LoadingDialog.closeDialog(dialog);
                Toast.makeText(CaseActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onResume() {
        // The Baidu MapView must be forwarded the activity lifecycle calls to pause and resume its
        // rendering.
        mMapView.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The geocoder and location client are released before the map view is destroyed, so no
        // callback touches a destroyed map.
        destroyGeoCoder();
        if (mLocationClient != null) {
            mLocationClient.stop();
        }
        mBaiduMap.setMyLocationEnabled(false);
        mMapView.onDestroy();
        mMapView = null;
        // The generated radio buttons are dropped with their check listeners' groups.
        radioTypeGroup.removeAllViews();
        radioGradeGroup.removeAllViews();
        super.onDestroy();
    }
}
