/*
 * Runs a screen for the Baidu offline map SDK: the user searches for a city, picks it from a
 * drop-down, and starts its download, while a list shows the map packages already stored on the
 * device. onCreate calls initMapOffline first, because both adapters wrap lists it fills, and
 * initView last, because it attaches those adapters. The SDK list of search records and the list
 * of local packages are each refilled in place, so their adapters keep seeing the same objects.
 * SDK state callbacks and the remove and download buttons refresh the local list. onPause pauses
 * the selected city's download, and onDestroy releases the SDK.
 */
package com.mivelix.anbao.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.mivelix.anbao.R;
import com.mivelix.anbao.adapters.EBCommonAdapter;
import com.mivelix.anbao.adapters.EBViewHolder;
import com.mivelix.anbao.base.BaseActivity;
import com.mivelix.anbao.utils.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

public class BaiduOfflineMapSetting extends BaseActivity implements MKOfflineMapListener, View.OnClickListener {

    EBArrayAdapter<MKOLSearchRecord> arrayAdapter;
    AutoCompleteTextView autoCompleteTextView;
    Button btnDown;
    EBCommonAdapter<MKOLUpdateElement> commonAdapter;
    ImageView img_back;
    ListView lstOfflineView;
    /**
     * City picked from the drop-down. It is cleared when a new search returns results, and both
     * the download button and onPause use it.
     */
    private MKOLSearchRecord mKolSearchRecord;
    private MKOfflineMap mOffline = null;
    /**
     * Owned by this activity and handed to commonAdapter. updateCommonView refills it in place and
     * never swaps the reference, so the adapter keeps showing this same list.
     */
    private ArrayList<MKOLUpdateElement> localMapList = null;
    /**
     * Shared with arrayAdapter as its mDataList. The text watcher locks this list while changing
     * it, and the filter thread locks it while reading it.
     */
    ArrayList<MKOLSearchRecord> records;
    TextView txt_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_setting);
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setStatusBarDarkTheme(this, true);
        // Must run before both adapter setups, since they capture localMapList and records by
        // reference.
        initMapOffline();
        initAdapter();
        initOfflineAdapter();
        initView();
    }

    public void initMapOffline() {
        mOffline = new MKOfflineMap();
        mOffline.init(this);
        localMapList = mOffline.getAllUpdateInfo();
        // The SDK can return null here, so an empty list is put in its place and the adapter
        // always gets a real list.
        if (localMapList == null) {
            localMapList = new ArrayList<>();
        }
        records = mOffline.getOfflineCityList();
    }

    private void initOfflineAdapter() {
        // Builds one row per stored package, showing its city name, progress percent and whether
        // an update is available.
        this.commonAdapter = new EBCommonAdapter<MKOLUpdateElement>(this, this.localMapList, R.layout.item_offline_localmap) {
            public void setViewValue(EBViewHolder holder, final MKOLUpdateElement element) {
                Button display = (Button) holder.getView(R.id.display);
                display.setVisibility(View.GONE);
                Button remove = (Button) holder.getView(R.id.remove);
                TextView title = (TextView) holder.getView(R.id.title);
                TextView update = (TextView) holder.getView(R.id.update);
                ((TextView) holder.getView(R.id.ratio)).setText(element.ratio + "%");
                title.setText(element.cityName);
                if (element.update) {
                    update.setText("可更新");
                } else {
                    update.setText("最新");
                }
                // The display button is hidden above, but it is only enabled once the package
                // reaches 100 percent.
                if (element.ratio != 100) {
                    display.setEnabled(false);
                } else {
                    display.setEnabled(true);
                }
                remove.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // After removing the package from the SDK, the list is rebuilt from the
                        // SDK's own update info, not edited locally.
                        mOffline.remove(element.cityID);
                        updateCommonView();
                    }
                });
                display.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.putExtra("x", element.geoPt.longitude);
                        intent.putExtra("y", element.geoPt.latitude);
                    }
                });
            }
        };
    }

    private void initView() {
        this.autoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.actv_city_name);
        // arrayAdapter already exists here, because onCreate calls initAdapter before initView.
        this.autoCompleteTextView.setAdapter(arrayAdapter);
        this.autoCompleteTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The records list shared with the search adapter is refilled in place rather than
                // replaced. It is held while it changes, because the adapter's filter reads it on
                // its own thread.
                ArrayList<MKOLSearchRecord> result = mOffline.searchCity(autoCompleteTextView.getText().toString());
                synchronized (records) {
                    records.clear();
                    if (result != null) {
                        records.addAll(result);
                        btnDown.setEnabled(false);
                        mKolSearchRecord = null;
                    }
                }
                BaiduOfflineMapSetting.this.btnDown.setEnabled(true);
                arrayAdapter.notifyDataSetChanged();

                // Opens the suggestion list after every edit so the matches show without further
                // typing.
                autoCompleteTextView.showDropDown();
            }
        });
        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setText fires the text watcher at once, and that watcher clears mKolSearchRecord
                // when the search finds cities. The record is stored only after this call so the
                // choice survives.
                autoCompleteTextView.setText(((MKOLSearchRecord) parent.getAdapter().getItem(position)).cityName);
                mKolSearchRecord = (MKOLSearchRecord) parent.getAdapter().getItem(position);

            }
        });
        // The watcher above only reads btnDown on later text changes, so assigning it after the
        // watcher is registered still works.
        this.btnDown = (Button) findViewById(R.id.btnDown);
        this.btnDown.setOnClickListener(this);
        this.txt_title = (TextView) findViewById(R.id.txt_title);
        this.txt_title.setText("地图离线数据包下载");

        this.img_back= (ImageView) findViewById(R.id.img_back);
        this.img_back.setVisibility(View.VISIBLE);
        img_back.setOnClickListener(this);
        this.lstOfflineView = (ListView) findViewById(R.id.lstOfflineView);
        this.lstOfflineView.setAdapter(this.commonAdapter);
    }

    private void initAdapter() {
        // records is both ArrayAdapter's backing list and mDataList, but the rows drawn come from
        // the adapter's suggestions list.
        this.arrayAdapter = new EBArrayAdapter<MKOLSearchRecord>(this, R.layout.item_list, records) {
            public void setViewValue(EBViewHolder holder, MKOLSearchRecord record) {
                StringBuilder sb = new StringBuilder();
                sb.append(record.cityName);
                sb.append(" -- ");
                sb.append(formatDataSize(record.size));
                ((TextView) holder.getView(R.id.list_item_textview)).setText(sb.toString());
            }
        };
    }

    /**
     * Sizes below 1048576 bytes are shown in whole kilobytes, larger ones in megabytes to one
     * decimal. For example, 524288 gives "512K" and 3145728 gives "3.0M".
     */
    public String formatDataSize(int size) {
        if (size < 1048576) {
            // Integer division drops the remainder, so 1048575 gives "1023K".
            return String.format("%dK", size / 1024);
        }
        return String.format("%.1fM", ((double) size) / 1048576.0d);
    }

    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.img_back) {
            finish();
        } else if (id == R.id.btnDown && this.mKolSearchRecord != null) {
            // Only starts the download. Later progress reaches the list through
            // onGetOfflineMapState.
            this.mOffline.start(this.mKolSearchRecord.cityID);
            Toast.makeText(this, "开始下载离线地图 - " + this.mKolSearchRecord.cityName, Toast.LENGTH_SHORT).show();
            updateCommonView();
        }
    }

    /**
     * Reloads every package's update info from the SDK into the shared list, then redraws it. If
     * the SDK returns null, the list is left empty.
     */
    public void updateCommonView() {
        ArrayList<MKOLUpdateElement> tmp = this.mOffline.getAllUpdateInfo();
        this.localMapList.clear();
        if (tmp != null) {
            this.localMapList.addAll(tmp);

        }
        if (this.localMapList == null) {
            this.localMapList = new ArrayList<>();
        }
        this.commonAdapter.notifyDataSetChanged();
    }

    /**
     * Only event type 0 refreshes the list, and only when the SDK has update info for the id in
     * state. Type 6 is only logged.
     */
    public void onGetOfflineMapState(int type, int state) {
        if (type == 0) {
            // Here state is used as the city id passed to the SDK lookup.
            MKOLUpdateElement info = this.mOffline.getUpdateInfo(state);
            if (info != null) {
                updateCommonView();
            }
        } else if (type == 6) {
            Log.d("OfflineDemo", String.format("add offlinemap num:%d", state));
        }
    }

    protected void onPause() {
        // Only the city selected on this screen is checked, and it is paused only when the SDK
        // reports status 1 for it.
        if (this.mKolSearchRecord != null) {
            int cityId = this.mKolSearchRecord.cityID;
            MKOLUpdateElement updateInfo = this.mOffline.getUpdateInfo(cityId);
            if (updateInfo != null && updateInfo.status == 1) {
                this.mOffline.pause(cityId);
            }
        }
        super.onPause();
    }

    protected void onDestroy() {
        // Releases the SDK instance. Any later use of mOffline after this point has no valid SDK
        // behind it.
        this.mOffline.destroy();
        super.onDestroy();
    }

    /**
     * ArrayAdapter whose count and items come from its own suggestions list, which only the filter
     * fills. Until the first filter result is published, it shows nothing.
     */
    abstract class EBArrayAdapter<T> extends ArrayAdapter<T> {
        private ArrayList<T> suggestions;
        private Context mContext;
        private List<T> mDataList;
        private int mLayoutID;


        public EBArrayAdapter(Context context, int resource, List<T> list) {
            super(context, resource, list);
            this.suggestions = new ArrayList<>();
            this.mContext = context;
            this.mDataList = list;
            this.mLayoutID = resource;
        }

        public int getCount() {
            return this.suggestions.size();
        }

        public T getItem(int position) {
            return this.suggestions.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public List<T> getDataList() {
            return this.mDataList;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views come from EBViewHolder, given the recycled convertView and this adapter's
            // layout. Subclasses fill them in through setViewValue.
            EBViewHolder viewHolder = EBViewHolder.getViewHolder(this.mContext, convertView, parent, this.mLayoutID, position);
            setViewValue(viewHolder, getItem(position));
            return viewHolder.getConvertView();
        }

        public abstract void setViewValue(EBViewHolder viewHolder, T t);

        /**
         * A new filter is created on every call. Each builds its own matches on the filter thread;
         * the suggestions shown change only on the UI thread, in publishResults.
         */
        public Filter getFilter() {
            return new nameFilter();
        }

        private class nameFilter extends Filter {
            private nameFilter() {
            }

            /**
             * Runs on the filter's worker thread and returns a new list, leaving the shared
             * suggestions untouched.
             */
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null list or null query gives no suggestions.
                ArrayList<T> suggestions = new ArrayList<>();
                if (!(EBArrayAdapter.this.mDataList == null || constraint == null)) {
                    // This is the same lock the text watcher takes on records, so the list cannot
                    // be cleared partway through this loop.
                    synchronized (EBArrayAdapter.this.mDataList) {
                        for (int i = 0; i < EBArrayAdapter.this.mDataList.size(); i++) {
                            // A city matches when its lowercased name contains the query as typed;
                            // the query itself is not lowercased. The cast assumes every item is
                            // an MKOLSearchRecord.
                            if (((MKOLSearchRecord) EBArrayAdapter.this.mDataList.get(i)).cityName.toLowerCase().contains(constraint)) {
                                suggestions.add(EBArrayAdapter.this.mDataList.get(i));
                            }
                        }
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            }

            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread and swaps the whole list reference, so getCount and
                // getItem switch to the new matches together.
                EBArrayAdapter.this.suggestions = (ArrayList<T>) results.values;
                // With no matches, notifyDataSetInvalidated is called instead of
                // notifyDataSetChanged.
                if (results.count > 0) {
                    EBArrayAdapter.this.notifyDataSetChanged();
                } else {
                    EBArrayAdapter.this.notifyDataSetInvalidated();
                }
            }
        }
    }
}
