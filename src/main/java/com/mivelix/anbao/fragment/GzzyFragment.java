/*
 * Loads the NEWS_TYPE code list once, keeps the entries whose item code getTheModuleRight accepts,
 * and shows them in a grid of icon and name; tapping a cell opens NewActivity for that entry.
 * setAdapter binds the grid to the shared list before getTitleData fills it. The request's reply
 * appends to that list and toggles the empty-state message.
 */
package com.mivelix.anbao.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mivelix.anbao.R;
import com.mivelix.anbao.activity.NewActivity;
import com.mivelix.anbao.adapters.EBCommonAdapter;
import com.mivelix.anbao.adapters.EBViewHolder;
import com.mivelix.anbao.base.BaseFragment;
import com.mivelix.anbao.http.HttpService;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.model.CodeInfo;
import com.mivelix.anbao.presenter.CodePresenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GzzyFragment extends BaseFragment{
    private CodePresenter codePresenter;
    private EBCommonAdapter<CodeInfo> gzzyAdapter;
    private GridView gzzyGrid;
    private TextView tv_msg;
    private View mView;
    private List<CodeInfo> list = new ArrayList<CodeInfo>();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept, so initView and the request run only once; a kept view is
        // detached from any previous parent before it is returned again.
        if (mView==null){
            mView = inflater.inflate(R.layout.fragment_gzzy,null);
            initView();
        }else {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent!=null){
                parent.removeView(mView);
            }
        }
        return mView;
    }

    private void initView() {
        gzzyGrid=  mView.findViewById(R.id.gzzyGrid);
        setAdapter();
        getTitleData();
        tv_msg = mView.findViewById(R.id.tv_msg);
    }

    private void setAdapter() {
        gzzyAdapter = new EBCommonAdapter<CodeInfo>(getContext(), list,R.layout.item_gzzy) {
            @Override
            public void setViewValue(EBViewHolder viewHolder, final CodeInfo value) {
                TextView tvName = (TextView) viewHolder.getView(R.id.item_gzzy_name);
                ImageView imageView = (ImageView) viewHolder.getView(R.id.gzzyHand);
                tvName.setText(value.getItemText());
                // Field5 is appended to the base URL with no separator, so it must carry its own
                // leading path.
                String url = HttpService.getHttpUrl(false)+value.getField5();
                Glide.with(getActivity()).load(url).into(imageView);
                // The listener is set on every bind, so a recycled cell opens the entry it
                // currently shows; the activity gets the name under NAME and the code id under id.
                viewHolder.getView(R.id.item_gzzy).setOnClickListener(v ->{
                    Intent i = new Intent(getContext(), NewActivity.class);
                    i.putExtra("NAME",value.getItemText());
                    i.putExtra("id",value.getCodeId());
                    startActivity(i);
                });
            }
        };
        gzzyGrid.setAdapter(gzzyAdapter);
    }

    private void getTitleData() {
        if (codePresenter==null)
            codePresenter = new CodePresenter();
        Map<String,String> map = new HashMap<String,String>();
        map.put("MasterCode", "NEWS_TYPE");
        codePresenter.getCodeRead(map, new BaseView<List<CodeInfo>>() {
            @Override
            public void onSuccess(List<CodeInfo> result) {
                // Results are appended without clearing, which holds because this request runs
                // once per kept view.
                for (CodeInfo codeInfo : result){
                    if (getTheModuleRight(codeInfo.getItemCode()))
                        list.add(codeInfo);
                }
                // The message shows only when no entry passed the rights check.
                if (list!=null&&!list.isEmpty())
                    tv_msg.setVisibility(View.GONE);
                else
                    tv_msg.setVisibility(View.VISIBLE);
                gzzyAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed(String result) {

            }
        });
    }
}
