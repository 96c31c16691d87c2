/*
 * Shows a searchable, lazily loaded device tree as a flat list and plays a leaf's live stream when
 * it is tapped. Top-level domains come from readDoMain, which clears and reloads topNodes.
 * Expanding a row calls readCataLog, which splices that node's children into topNodes right after
 * it, one page of 100 at a time, followed by a placeholder row that fetches the next page.
 * topNodes holds the visible rows in display order, with each row's descendants directly after it
 * at greater levels. map keeps expanded parents by id so a placeholder can find its parent, and
 * because replies arrive later, insertion places are worked out again when they land.
 */
package com.mivelix.anbao.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.mivelix.anbao.R;
import com.mivelix.anbao.adapters.TreeAdapter;
import com.mivelix.anbao.base.BaseFragment;
import com.mivelix.anbao.controller.VideoInfoController;
import com.mivelix.anbao.data.UrlContent;
import com.mivelix.anbao.http.HttpService;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.model.GbBean;
import com.mivelix.anbao.model.GbInfoBean;
import com.mivelix.anbao.model.TreeNode;
import com.mivelix.anbao.presenter.GbVideoPresenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GbViewFragment extends BaseFragment{
    private ListView videoList;
    private EditText editSearch;
    private View mView;
    private TreeAdapter treeAdapter;
    /**
     * Visible rows in display order; TreeAdapter reads this same list, so every change must be
     * followed by notifyDataSetChanged.
     */
    private ArrayList<TreeNode> topNodes = new ArrayList<TreeNode>();
    /**
     * Parents that were expanded or paged, keyed by id; a placeholder row looks its parent up here
     * by its parent id.
     */
    private Map<String,TreeNode> map = new HashMap<String, TreeNode>();

    private GbVideoPresenter gbVideoPresenter;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept for the fragment's life, so initView, the search listener and
        // the first load happen once; a kept view still attached to an old parent must be detached
        // first, since a view can have only one parent.
        if (mView==null){
            mView = inflater.inflate(R.layout.fragment_video_gb,null);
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
        videoList = mView.findViewById(R.id.videoList);
        setAdapter();
        editSearch = mView.findViewById(R.id.et_search);
        // Only the keyboard's search action reloads; returning true consumes it, and other actions
        // fall through to the default handling.
        editSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                readDoMain();
                return true;
            }
            return false;
        });
        readDoMain();
    }

    private void setAdapter() {
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        treeAdapter = new TreeAdapter(topNodes,mInflater);
        videoList.setAdapter(treeAdapter);
        videoList.setOnItemClickListener((parent, view, position, id) -> {
            TreeNode node = (TreeNode) parent.getItemAtPosition(position);
            int level = node.getLevel();
            if (!node.isHasChildren()) {
                // A row without children is either the paging placeholder or a device. The
                // placeholder is dropped, and its parent's next page is asked for at the
                // placeholder's own position, so the new rows take its place.
                if (node.getContentText().equals("更多...")){
                    topNodes.remove(node);
                    TreeNode parent_node = map.get(node.getParendId());
                    parent_node.setPageIndex(parent_node.getPageIndex()+1);
                    map.put(parent_node.getId(),parent_node);
                    readCataLog(parent_node,position,parent_node.getPageIndex());
                }else{
                    // The stream address is the base URL, the RTMP_NAME segment and the node id
                    // with an .flv suffix.
                    String url = HttpService.getHttpUrl(false) + "/" + UrlContent.RTMP_NAME + "/" + node.getId() + ".flv";
                    VideoInfoController vic = new VideoInfoController()   ;
                    vic.watchGbLiveVideo(url,node.getContentText(),getContext());
                }
                return;
            }
            if (node.isExpanded()) {
                node.setExpanded(false);
                ArrayList<TreeNode> nodesNeedToDelete = new ArrayList<TreeNode>();
                // Collapse drops the run of rows right after the node that sit deeper than it,
                // stopping at the first row at its level or above; e.g. a level-0 node at position
                // 2, rows 3 and 4 at levels 1 and 2, and row 5 at level 0 removes rows 3 and 4,
                // placeholders included.
                for (int i = position + 1; i < topNodes.size(); i++) {
                    if (level < topNodes.get(i).getLevel())
                        nodesNeedToDelete.add(topNodes.get(i));
                    else
                        break;
                }
                topNodes.removeAll(nodesNeedToDelete);
                treeAdapter.notifyDataSetChanged();
            } else {
                // Expanding always starts again at page 1, and the children go in right below the
                // node.
                node.setExpanded(true);
                node.setPageIndex(1);
                map.put(node.getId(),node);
                readCataLog(node,position+1,node.getPageIndex());
            }
        });
    }

    private void readDoMain() {
        if (gbVideoPresenter==null)
            gbVideoPresenter = new GbVideoPresenter();
        // A pageSize of 9999 asks for all domains in one page; the name filter is sent only when
        // the search box is non-empty.
        Map<String,String> map = new HashMap<String,String>();
        map.put("pageIndex","1");
        map.put("pageSize","9999");
        if (!editSearch.getText().toString().isEmpty())
            map.put("name",editSearch.getText().toString());
        // Clearing before the request empties the list at once; it also makes pending readCataLog
        // replies find their node gone.
        topNodes.clear();
        if (treeAdapter!=null)
            treeAdapter.notifyDataSetChanged();
        gbVideoPresenter.readDoMain(map, new BaseView<List<GbBean>>() {
            @Override
            public void onSuccess(List<GbBean> result) {
                for (GbBean gbBean : result){
                    // Domains become level-0 rows with parent id "-1", keyed by their unified
                    // code.
                    TreeNode node = new TreeNode(gbBean.getName(),0 , gbBean.getUnified_code(), "-1",  true,false);
                    topNodes.add(node);
                }
                if (treeAdapter!=null)
                    treeAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed(String result) {

            }
        });
    }

    private void readCataLog(TreeNode treeNode,int position,int pageIndex) {
        if (gbVideoPresenter==null)
            gbVideoPresenter = new GbVideoPresenter();
        Map<String,String> map = new HashMap<String,String>();
        // The request names the parent's id, the page and a page size of 100, which the
        // placeholder test below relies on.
        map.put("parent_unifield_code",""+treeNode.getId());
        map.put("pageIndex",""+pageIndex);
        map.put("pageSize","100");
        // The rows go in at the same distance below treeNode as asked, wherever earlier replies
        // have moved it meanwhile.
        int offset = position - topNodes.indexOf(treeNode);
        gbVideoPresenter.readCataLog(map, new BaseView<List<GbInfoBean>>() {

            @Override
            public void onSuccess(List<GbInfoBean> result) {
                // A search reloaded the tree meanwhile: the node is gone, and so is the reply's place.
                if (topNodes.indexOf(treeNode) < 0) {
                    return;
                }
                // E.g. parent at 2 with page one at 3 to 102 and the placeholder at 103: tapping
                // it gives offset 101, so page two starts at 103.
                int start = topNodes.indexOf(treeNode) + offset;
                int index = 0;
                for (GbInfoBean gbBean : result){
                    // Both flags are null-safe string matches, so a missing type or status counts
                    // as false.
                    boolean lookJuli = gbBean.getType()!=null&&gbBean.getType().equals("0");
                    boolean status = gbBean.getStatus()!=null&&gbBean.getStatus().equals("1");
                    TreeNode node = new TreeNode(gbBean.getName(),treeNode.getLevel()+1 , gbBean.getUnifield_code(), treeNode.getId(), lookJuli,false,status);
                    topNodes.add(start+index,node);
                    index++;
                }
                if (result!=null&&result.size()>0){
                    // A placeholder follows when the pages so far cover fewer rows than the count
                    // on the first item; e.g. a count of 250 gives one after page 1 (100) and page
                    // 2 (200) but not after page 3 (300). Its id is the parent id with "1"
                    // appended, and it shares the siblings' level, so collapsing the parent
                    // removes it too.
                    if (pageIndex*100<result.get(0).getCount()){
                        TreeNode node = new TreeNode("更多...",treeNode.getLevel()+1 , treeNode.getId()+"1", treeNode.getId(),false,false);
                        topNodes.add(start+index,node);
                    }
                }
                if (treeAdapter!=null)
                    treeAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed(String result) {

            }
        });
    }
}
