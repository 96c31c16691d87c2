/*
 * Lets the user browse an organization tree, list the people in the chosen organization or found
 * by a search, and optionally pick people. A breadcrumb list (titleData), a department list and a
 * person list share the current position in the tree through ParentOrgCode, orgId and org. Tapping
 * a department adds it to the breadcrumb, and tapping a breadcrumb entry cuts the breadcrumb back
 * to it; both then reload departments and people. In selection mode, picked users build up in
 * addList, which the host reads through getAddList and which sets the AddUserActivity title count.
 */
package com.mivelix.anbao.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mivelix.anbao.R;
import com.mivelix.anbao.activity.AccountMsgActivity;
import com.mivelix.anbao.activity.AddUserActivity;
import com.mivelix.anbao.activity.CaseActivity;
import com.mivelix.anbao.adapters.CommonAdapter;
import com.mivelix.anbao.adapters.EBCommonAdapter;
import com.mivelix.anbao.adapters.EBViewHolder;
import com.mivelix.anbao.adapters.base.ViewHolder;
import com.mivelix.anbao.base.BaseApplication;
import com.mivelix.anbao.base.BaseFragment;
import com.mivelix.anbao.dialog.KeyboardDialog;
import com.mivelix.anbao.http.HttpService;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.model.JGXX_XFJG;
import com.mivelix.anbao.model.UserInfo;
import com.mivelix.anbao.presenter.AddressPresenter;
import com.mivelix.anbao.utils.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddressFragment extends BaseFragment {

    /**
     * Argument key; onCreateView copies its value into mTitle when arguments are present.
     */
    public static final String TITLE = "title";
    private String mTitle = "Default";

    private LinearLayout addressList;
    private View mView;
    private EditText editSearch;//搜索框
    private RecyclerView titleRecycler;//组织机构层级recycler
    private RecyclerView departmentRecycler;//当前组织机构recycler
    private ListView personRecycler;//人员recycler
    private InputMethodManager imm;//软键盘管理
    private KeyboardDialog keyboardDialog;
    private ImageView addressKeybard;

    private AddressPresenter presenter;//presenter是获取数据的逻辑类
    /**
     * The value "0" marks the root of the tree; getDepartment and the breadcrumb root click both
     * depend on this sentinel.
     */
    private String ParentOrgCode = "0";//父级组织机构
    private String orgId;
    private JGXX_XFJG org;//当前组织机构
    private String userName;
    private String phoneNumber;
    private String userNick;
    private List<UserInfo> personData = new ArrayList<>();//人员
    private EBCommonAdapter<UserInfo> personAdapter;

    private List<JGXX_XFJG> titleData = new ArrayList<>();//选择组织机构层级
    private CommonAdapter<JGXX_XFJG> titleAdapter;

    /**
     * Index-aligned with personData. It is reallocated on every successful user load, so entries
     * set for an earlier list do not carry over.
     */
    private boolean []isCheckedArray;//布尔集合，标记已选中的人员
    private List<JGXX_XFJG> departmentData = new ArrayList<>();//组织机构
    private CommonAdapter<JGXX_XFJG> departmentAdapter;
    /**
     * Stays 0 until a department row has been measured. While it is 0, the size check in
     * getDepartment always falls through to WRAP_CONTENT.
     */
    private int itemHeight = 0;
    private boolean isCheckBox = false;
    /**
     * Users picked in selection mode. The list survives drilling up and down the tree and is
     * cleared only when the breadcrumb root is tapped.
     */
    private  ArrayList<UserInfo> addList = new ArrayList<>();
    /**
     * User IDs of people who are already members, taken from the host intent; this is null when
     * the extra is absent, and every use checks for that.
     */
    private ArrayList<String> exitingMembers = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(getArguments() != null){
            mTitle = getArguments().getString(TITLE);
        }
        if(null == mView){
            // The inflated view is kept in mView, so later onCreateView calls reuse it with its
            // lists, breadcrumb and selections intact.
            mView = inflater.inflate(R.layout.fragment_address,null);
            initView(mView);

        }else{
            // The cached view may still be attached to the container from the previous creation. A
            // View can have only one parent, so it must be detached before being returned, or
            // adding it again would throw IllegalStateException.
            ViewGroup parent = (ViewGroup)mView.getParent();
            if(null != parent){
                parent.removeView(mView);
            }
        }
        return mView;
    }

    /**
     * Order matters here: the adapters must exist before getDepartment runs, because its callback
     * calls departmentAdapter.notifyDataSetChanged. exitingMembers must also be read before any
     * person rows bind.
     */
    private void initView(View view){
        addressList = view.findViewById(R.id.address_list);
        editSearch =  view.findViewById(R.id.et_search);
        titleRecycler =  view.findViewById(R.id.title_list);
        departmentRecycler =  view.findViewById(R.id.department_list);
        personRecycler =  view.findViewById(R.id.person_list);
        addressKeybard = view.findViewById(R.id.addressKeybard);
        addressKeybard.setOnClickListener(v -> showKeyboard(v));
        // The custom keyboard button appears only when the user has this module right.
        if (getTheModuleRight("APP_BHJP")) {
            addressKeybard.setVisibility(View.VISIBLE);
        } else {
            addressKeybard.setVisibility(View.GONE);
        }
        exitingMembers = getActivity().getIntent().getStringArrayListExtra("exitingmembers");
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        setTitleRecycler();
        setDepartmentAdapter();
        addText();
        setPersonAdapter();
        getDepartment();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Read each time a person row binds, so it should be set before rows are shown, or the list
     * must be rebound for it to take effect.
     */
    public void setCheckBox(boolean checkable){
        isCheckBox = checkable;

    }

    /**
     * Returns the live field, so later picks and clears are visible through the returned list.
     */
    public  ArrayList<UserInfo> getAddList(){
        return addList;
    }



//    此方法获取部门
    private void getDepartment(){
        // 根据不同的用户获取不同的组织机构
        if (BaseApplication.getInstance().getUserInfo().getAccountType().equals("GA") || !ParentOrgCode().equals("0")) {
            // Reached when the logged-in user is GA or a non-root org is selected. At the root,
            // the query is scoped by the user's jurisdiction org id; below the root, it asks for
            // the children of ParentOrgCode.
            Map<String, String> params = new HashMap<>();
            if (ParentOrgCode().equals("0")) {
                params.put("Jurisdiction", BaseApplication.getInstance().getUserInfo().getOrgId());
            } else {
                params.put("ParentOrgCode", ParentOrgCode());
            }
            // Asks for page 1 with a size of 10000, so all child orgs come back in one request.
            params.put("pageSize", "10000");
            params.put("pageIndex", "1");
            // Created lazily and shared with getPerson, so whichever method runs first creates it.
            if (presenter == null) {
                presenter = new AddressPresenter();
            }
            presenter.readOrg(params, new BaseView<List<JGXX_XFJG>>() {
                @Override
                public void onSuccess(List<JGXX_XFJG> data) {
                    departmentData.clear();
                    departmentData.addAll(data);
                    departmentAdapter.notifyDataSetChanged();

                    // Caps the list at a quarter of the screen height. For example, with a 2000px
                    // screen and 120px rows, 5 rows give 600 > 500, so the height becomes 500 and
                    // the list scrolls; 3 rows give 360, so it wraps its content.
                    if (departmentData.size() > 0) {
                        if (departmentData.size() * itemHeight > Util.getHight(getContext()) / 4) {
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) departmentRecycler.getLayoutParams();
                            layoutParams.height = Util.getHight(getContext()) / 4;
                            departmentRecycler.setLayoutParams(layoutParams);
                        } else {
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) departmentRecycler.getLayoutParams();
                            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                            departmentRecycler.setLayoutParams(layoutParams);
                        }
                        departmentRecycler.setVisibility(View.VISIBLE);
                    } else {
                        departmentRecycler.setVisibility(View.GONE);
                    }

                }

                // On failure, the previous departments stay on screen.
                @Override
                public void onFailed(String msg) {
                }
            });
        } else {
            // A non-GA user at the root gets no request. Instead, a single entry is built from the
            // user's own data org and replaces the list.
            departmentRecycler.setVisibility(View.VISIBLE);
            departmentData.clear();
            JGXX_XFJG data = new JGXX_XFJG();
            data.setOrgName(BaseApplication.getInstance().getUserInfo().getDataOrgName());
            data.setOrgCode(BaseApplication.getInstance().getUserInfo().getDataOrgCode());
            data.setOrgId(BaseApplication.getInstance().getUserInfo().getDataOrgId());
            data.setOrgTree(BaseApplication.getInstance().getUserInfo().getDataOrgTree());
            departmentData.add(data);
            departmentAdapter.notifyDataSetChanged();
        }
    }


    //    此方法获取人员，此处有sortbycheck
    private void getPerson(){
        Map<String, String> params = new HashMap<>();
        // With no org and no search text there is nothing to query, so the list is emptied
        // instead; this is what happens at the root with an empty search box.
        if((orgId == null || orgId.equals("")) && (userName == null || userName.equals("")) && (phoneNumber == null || phoneNumber.equals(""))
            && (userNick == null || userNick.equals(""))){
            personData.clear();
            personAdapter.notifyDataSetChanged();
            return;
        }
        // Each non-empty criterion adds its own key, so an org selection and a search term are
        // sent together and narrow the same query.
        if(orgId != null && !orgId.equals(""))
            params.put("OrgId",orgId);
        if(userName != null && !userName.equals(""))
            params.put("UserName", userName);
        if(phoneNumber != null && !phoneNumber.equals(""))
            params.put("PhoneNumber", phoneNumber);
        if(userNick != null && !userNick.equals(""))
            params.put("DisplayName", userNick);
        params.put("pageSize","999");
        params.put("pageIndex","1");
        params.put("sortByCheck","true");
        if(presenter == null){
            presenter = new AddressPresenter();
        }
        presenter.readUser(params, new BaseView<List<UserInfo>>() {
            @Override
            public void onSuccess(List<UserInfo> data) {
                personData.clear();
                personData.addAll(data);
                // Sized to the new list so that isCheckedArray[i] stays aligned with
                // personData[i].
                isCheckedArray = new boolean[personData.size()];
                try {
                    // Marks each loaded user whose userId is in exitingMembers. Any exception is
                    // swallowed, leaving whatever marks were already set.
                    if (exitingMembers != null && personData != null) {
                        int i = 0;
                        for (UserInfo userInfo:personData
                             ) {
                            for (String name:exitingMembers
                                 ) {
                                if (name.equals(userInfo.getUserId()))
                                    isCheckedArray[i] = true;
                            }
                            i++;
                        }
                    }
                } catch (Exception e) {

                }

                personAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed(String msg) {

            }
        });
    }

//    此方法设置组织机构层级标题
    private void setTitleRecycler(){
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        titleRecycler.setLayoutManager(linearLayoutManager);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        // A root crumb with only a name, always at position 0, so a click at position 0 means "go
        // back to the root".
        JGXX_XFJG rootOrg = new JGXX_XFJG();
        rootOrg.setOrgName("组织机构");
        titleData.add(rootOrg);
        titleAdapter = new CommonAdapter<JGXX_XFJG>(getContext(),R.layout.item_title,titleData) {
            @Override
            protected void convert(ViewHolder holder, JGXX_XFJG item, int position) {
                TextView textView = holder.getView(R.id.title_text);
                textView.setText(item.getOrgName());
                // The separator image is hidden on the last crumb only.
                if(position >= titleData.size() -1){
                    holder.getView(R.id.title_image).setVisibility(View.GONE);
                }else{
                    holder.getView(R.id.title_image).setVisibility(View.VISIBLE);
                }
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes every crumb after the tapped one. For example, with [root, A, B,
                        // C], tapping A (position 1) leaves [root, A].
                        Iterator<JGXX_XFJG> iterator = titleData.iterator();
                        int index = 0;
                        while(iterator.hasNext()){
                            iterator.next();
                            if(index > position){
                                iterator.remove();
                            }
                            index++;
                        }
                        // Any crumb other than the root becomes the current org. Going back to the
                        // root resets to the "0" sentinel and also drops every pick in addList.
                        if(position > 0){
                            ParentOrgCode = item.getOrgCode();
                            orgId = item.getOrgId();
                            org = item;

                        }else{
                            ParentOrgCode = "0";
                            orgId = "";
                            org = null;
                            addList.clear();
                        }
                        titleAdapter.notifyDataSetChanged();
                        // Reloads the children first, then the people of the new current org.
                        getDepartment();
                        getPerson();
                    }
                });
            }
        };
        titleRecycler.setAdapter(titleAdapter);

    }

    private void setDepartmentAdapter(){
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        departmentRecycler.setLayoutManager(linearLayoutManager);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);

        // getDepartment clears this placeholder in both of its branches before adding real data.
        departmentData.add(new JGXX_XFJG());//初始占位元素
        departmentAdapter = new CommonAdapter<JGXX_XFJG>(getContext(),R.layout.item_address_org,departmentData) {
            @Override
            protected void convert(ViewHolder holder, JGXX_XFJG xfjg, int position) {
                // Measures the row one second after binding, once it has been laid out. Every bind
                // posts its own check, but only the first one that runs while itemHeight is still
                // 0 stores a value.
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    if(itemHeight == 0)
                        itemHeight = holder.itemView.getHeight();
                },1000);
                TextView textView = holder.getView(R.id.node_value);
                textView.setText(xfjg.getOrgName());
                // Drills down: the tapped org is appended to the breadcrumb and becomes the
                // current org, then its children and its people are loaded.
                holder.getView(R.id.layout_department_item).setOnClickListener(v -> {
                    titleData.add(xfjg);
                    titleAdapter.notifyDataSetChanged();

                    ParentOrgCode = xfjg.getOrgCode();
                    orgId = xfjg.getOrgId();
                    org = xfjg;
                    getDepartment();
                    getPerson();

                });
            }
        };
        departmentRecycler.setAdapter(departmentAdapter);
    }

    private void setPersonAdapter(){

        personAdapter = new EBCommonAdapter<UserInfo>(getContext(),personData,R.layout.item_icon_person) {
            @Override
            public void setViewValue(EBViewHolder holder, UserInfo userInfo) {
                setPersonItem(holder,userInfo);
            }
        };
        personRecycler.setAdapter(personAdapter);
    }

    private void setPersonItem(EBViewHolder holder, UserInfo userInfo){
        ImageView personIcon = holder.getView(R.id.person_icon);
        int resId;
        String accountType = userInfo.getAccountType();
        // Chooses the fallback avatar from the listed user's account type; BA and GA get their own
        // images, and every other type gets the default.
        switch (accountType){
            case "BA":
                resId = R.mipmap.hugh1;
                break;
            case "GA":
                resId = R.mipmap.hugh2;
                break;
                default:
                    resId = R.mipmap.hugh;
        }
        // Builds the icon URL from the server base URL plus the user's icon path; if the load
        // fails, the type-specific fallback is shown.
        Glide.with(this).load(HttpService.getHttpUrl(false)+userInfo.getIcon()).error(resId).into(personIcon);
        ((TextView)holder.getView(R.id.person_value)).setText(userInfo.getDisplayName() + "(" +userInfo.getUserName() +")");
        ((TextView)holder.getView(R.id.person_org)).setText(userInfo.getOrgName() + "(" +userInfo.getAccountTypeName() +")");
        ((TextView)holder.getView(R.id.person_phone)).setText(userInfo.getPhoneNumber());
        Button userCase = holder.getView(R.id.user_case);
        // The case button is offered only outside selection mode, and only when the logged-in user
        // is GA.
        if(!isCheckBox && BaseApplication.getInstance().getUserInfo().getAccountType().equals("GA")){
            userCase.setVisibility(View.VISIBLE);
        }else{
            userCase.setVisibility(View.GONE);
        }
//            选择模式下显示复选框，已有成员默认选中
        CheckBox checkBox = holder.getView(R.id.checkbox);
        if(isCheckBox){
            checkBox.setVisibility(View.VISIBLE);
            // An existing member is forced to checked and added to addList at most once, matched
            // by userId. The title count is refreshed only when a new entry is actually added.
            if(exitingMembers != null && exitingMembers.contains(userInfo.getUserId())){
                isCheckedArray[holder.mPosition] = true;
                boolean isEqual = false;
                for(UserInfo user:addList){
                    if(user.getUserId().equals(userInfo.getUserId())){
                        isEqual = true;
                        break;
                    }

                }
                if(!isEqual) {
                    addList.add(userInfo);
                    setRightTile();
                }

            }
            // The checkbox takes the state from the array first, then is forced on when addList
            // contains this user according to UserInfo.equals.
            checkBox.setChecked(isCheckedArray[holder.mPosition]);

            if(addList != null)
                if(addList.contains(userInfo))
                    checkBox.setChecked(true);
        }else{
            checkBox.setVisibility(View.GONE);
        }

        // Opens the account details screen; the SIPNumber extra is filled with the phone number.
        holder.getView(R.id.icon_person).setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), AccountMsgActivity.class);
            intent.putExtra("id", userInfo.getUserId());
            intent.putExtra("UserName", userInfo.getUserName());
            intent.putExtra("NAME", userInfo.getDisplayName());
            intent.putExtra("OrgName", userInfo.getOrgName());
            intent.putExtra("PhoneNumber", userInfo.getPhoneNumber());
            intent.putExtra("SIPNumber", userInfo.getPhoneNumber());
            intent.putExtra("Title", userInfo.getAccountTypeName());
            intent.putExtra("Icon", userInfo.getIcon());
            getContext().startActivity(intent);
        });

        // org is null at the root, so CaseActivity then receives a null org extra.
        userCase.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), CaseActivity.class);
            intent.putExtra("org", org);
            intent.putExtra("user", (Serializable) userInfo);
            startActivity(intent);

        });

        // Checking a user who is not yet in addList adds them; checking one already in addList
        // only shows the toast. Unchecking removes the user if present. The array is updated only
        // in the branches that change addList, and the title and list are refreshed afterwards
        // either way.
        checkBox.setOnClickListener(v -> {
            if(checkBox.isChecked()){
                if(!addList.contains(userInfo)){
                    addList.add(userInfo);
                    isCheckedArray[holder.mPosition] = checkBox.isChecked();

                }else{
                    Toast.makeText(getContext(),"已选择,只能选择一人",Toast.LENGTH_SHORT).show();
                }
            }else{
                if(addList.contains(userInfo)) {
                    addList.remove(userInfo);
                    isCheckedArray[holder.mPosition] = checkBox.isChecked();
                }
            }
            setRightTile();
            personAdapter.notifyDataSetChanged();

        });

    }

    /**
     * Shows the pick count in the host's title, for example three picks give "保存(3)". The title
     * changes only in selection mode and only when the host is AddUserActivity.
     */
    private void setRightTile(){
        if(isCheckBox){
            if(getActivity() instanceof AddUserActivity){
                if(addList.size() < 1){
                    ((AddUserActivity)getActivity()).setTxtTitle("保存");
                }else{
                    ((AddUserActivity)getActivity()).setTxtTitle("保存("+addList.size()+")");
                }
            }
        }

    }

    /**
     * The dialog is created once and reused; the host window is dimmed to half opacity while it
     * opens.
     */
    private void showKeyboard(View view){
        if (keyboardDialog == null) {
            keyboardDialog = new KeyboardDialog(getContext());
        }
        keyboardDialog.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        Util.setWindowAlpha(getActivity(), 0.5f);
    }

    private void addText(){
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole field rather than the changed span, so the full current text is
                // used as the search term.
                String text = editSearch.getText().toString();
                // Clearing the box resets every text criterion. getPerson then lists the current
                // org's people, or empties the list at the root.
                if(text == null || text.equals("")){

                    phoneNumber = "";
                    userName = "";
                    userNick = "";
                    getPerson();
                    return;
                }

                // The first character decides the search field: a digit searches by phone number,
                // an ASCII letter by user name, and a CJK ideograph (U+4E00 to U+9FA5) by display
                // name. For example, "138" is a phone search and "zhang" is a user-name search.
                // Each pattern tests only that one character.
                Pattern p = Pattern.compile("[0-9]*");
                Matcher m = p.matcher("" +text.charAt(0));
                if(m.matches()){
                    phoneNumber = text;
                }else{
                    p = Pattern.compile("[a-zA-Z]*");
                    m = p.matcher("" +text.charAt(0));
                    if(m.matches()){
                        userName = text;
                    }else{
                        p = Pattern.compile("[\u4E00-\u9FA5]*");
                        m = p.matcher("" +text.charAt(0));
                        if(m.matches()){
                            userNick = text;
                        }else{
                            Toast.makeText(getContext(),"您输入的字符不正确，请重新输入",Toast.LENGTH_SHORT).show();
                            // Clearing the field fires this watcher again with empty text, which
                            // resets the criteria and reloads the list.
                            editSearch.setText(null);
                            return;
                        }
                    }
                }


                getPerson();

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Both branches return the field's current value.
     */
    private String ParentOrgCode(){
        if(ParentOrgCode.equals("0")){
            return "0";
        }else{
            return ParentOrgCode;
        }
    }


}
