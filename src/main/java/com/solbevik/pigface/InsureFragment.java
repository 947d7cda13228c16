/*
 * Shows a paged list of insurance applications, with pull-to-refresh and loading of more items on
 * scroll, and opens the screen that matches each item's progress step. onStart and refresh call
 * initPage, which resets page to 1 and empties dataList before calling pageInsure; nextPage
 * increments page before calling it. pageInsure picks a per-peasant or general endpoint from the
 * stored role. The shared success handler appends results when the list already has items,
 * otherwise it replaces the list and builds the adapter. The server's total stops scroll loading
 * once dataList reaches that count.
 */
package com.solbevik.pigface;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.qmuiteam.qmui.widget.pullRefreshLayout.QMUIPullRefreshLayout;
import com.renvonix.netlibrary.okhttp.exception.OkHttpException;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataListener;
import com.solbevik.pigface.enums.RoleType;
import com.solbevik.pigface.net.RequestManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InsureFragment extends Fragment {
    /**
     * One-based number of the most recently requested page.
     */
    private int page = 1;
    private ListView insureListView;
    /**
     * Rows shown by the adapter; initPage replaces it with a new empty list, which the success
     * handler treats as a first load.
     */
    private List<Map<String, Object>> dataList;
    private ListViewAdapterByInsure simpleAdapter;
    /**
     * Total record count from the last response, compared with dataList size to decide whether
     * more pages exist.
     */
    private int total;
    private QMUIPullRefreshLayout mPullRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_insure, container, false);
        insureListView = root.findViewById(R.id.insure_list);
        insureListView.setFocusable(false);
        Button addInsureView = root.findViewById(R.id.add_insure);
        addInsureView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext());
                String role = preference.getString(Constants.ROLE,"");
                // A peasant applies for themself, so their stored profile goes straight to type
                // selection; any other role first picks a peasant.
                if (role.equals(RoleType.PEASANT.name())) {
                    long userId = preference.getLong(Constants.USER_ID, 0);
                    intent.putExtra("peasantUserId", String.valueOf(userId));
                    intent.putExtra("name", preference.getString(Constants.REAL_NAME, ""));
                    intent.putExtra("idNumberNo", preference.getString(Constants.ID_NUMBER_NO, ""));
                    intent.putExtra("phoneNumber", preference.getString(Constants.PHONE_NUMBER, ""));
                    intent.putExtra("address", preference.getString(Constants.ADDRESS, ""));
                    intent.setClass(getActivity(), InsureSelectTypeActivity.class);
                } else {
                    intent.putExtra("type", getString(R.string.insure_value));
                    intent.setClass(getActivity(), SelectPeasantActivity.class);
                }
                startActivity(intent);
            }
        });

        //注册滚动事件监听器
        insureListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //在弹起时加载后续数据
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    //计算最后一条的数据下标
                    int lastIndex = view.getLastVisiblePosition();

                    //判断是否达到底部
                    int itemsCount = view.getCount();
                    // For example, with total 25 and 20 rows loaded, coming to rest with the last
                    // visible index at 19 of 20 items requests the next page; at 25 of 25, nothing
                    // is requested.
                    if (lastIndex == itemsCount - 1 && dataList.size() < total) {
                        nextPage();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        mPullRefreshLayout = root.findViewById(R.id.pull_to_refresh);
        mPullRefreshLayout.setOnPullListener(new QMUIPullRefreshLayout.OnPullListener() {
            @Override
            public void onMoveTarget(int offset) {
            }

            @Override
            public void onMoveRefreshView(int offset) {
            }

            @Override
            public void onRefresh() {
                // The reload runs after a one-second delay; its success or failure handler ends
                // the pull animation.
                mPullRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            initPage();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 1000);
            }
        });

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads from the first page each time the fragment becomes visible again, such as after
        // returning from an application screen.
        initPage();
    }

    private void initPage() {
        page = 1;
        // A fresh empty list makes the success handler take its replace branch and rebuild the
        // adapter.
        dataList = new ArrayList<Map<String, Object>>();
        pageInsure();
    }

    private void nextPage() {
        page++;
        pageInsure();
    }

    /**
     * 分页加载投保
     */
    private void pageInsure() {
        QMUITipDialog tipDialog = new QMUITipDialog.Builder(getContext()).setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING).setTipWord("加载中").create();
        tipDialog.show();
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext());
        String role = preference.getString(Constants.ROLE,"");
        // Role and user id come from default shared preferences; a missing user id reads as 0.
        if (role.equals(RoleType.PEASANT.name())) {
            Long peasantId = preference.getLong(Constants.USER_ID, 0);
            RequestManager.getInstance().pageByPeasantId(peasantId, page, getDisposeDataListener(tipDialog));
        } else {
            RequestManager.getInstance().pageInsure(page, getDisposeDataListener(tipDialog));
        }
    }
    private DisposeDataListener getDisposeDataListener(QMUITipDialog tipDialog) {
        return new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                JSONObject jsonObject = (JSONObject) responseObj;
                String dataStr = jsonObject.getString("records");
                total = jsonObject.getIntValue("total");
                //已有数据时追加，否则初始化列表
                if (dataList != null && dataList.size() > 0) {
                    dataList.addAll((List<Map<String, Object>>) JSONArray.parse(dataStr));
                    simpleAdapter.notifyDataSetChanged();
                } else {
                    dataList = (List<Map<String, Object>>)JSONArray.parse(dataStr);
                    initView();
                }
                // Called on every load, not only after a pull, to end any running refresh
                // animation.
                mPullRefreshLayout.finishRefresh();
                tipDialog.dismiss();
            }

            @Override
            public void onFailure(Object responseObj) {
                // A failed page is asked for again on the next scroll.
                if (page > 1) {
                    --page;
                }
                mPullRefreshLayout.finishRefresh();
                tipDialog.dismiss();
                // The failure object is cast to OkHttpException to read its message for the toast
                // and the log.
                String message = ((OkHttpException)responseObj).getEmsg().toString();
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                LogUtility.e("errMsg", message);
            }
        };
    }

    /*
     * 初始化投保列表适配器
     */
    private void initView() {
        // The from and to arrays are empty, so binding the rows to insure_data_list is left to
        // ListViewAdapterByInsure itself.
        simpleAdapter = new ListViewAdapterByInsure(getActivity(), dataList, R.layout.insure_data_list, new String[]{}, new int[]{});
        insureListView.setAdapter(simpleAdapter);
        insureListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                Map<String, Object> insureMap = (Map<String, Object>) parent.getItemAtPosition(position);
                // Only the id is passed, read as a String from the row map; step selects the
                // target: 1 opens type selection, 2 or 3 opens house photos, and any other value
                // opens the detail screen.
                intent.putExtra("insuranceId", (String) insureMap.get("id"));
                int step = (Integer)insureMap.get("step");
                if (step == 1) {
                    intent.setClass(getActivity(), InsureSelectTypeActivity.class);
                } else if (step == 2 || step == 3) {
                    intent.setClass(getActivity(), InsureHousePhotoActivity.class);
                } else {
                    intent.setClass(getActivity(), InsureDetailActivity.class);
                }
                startActivity(intent);
            }
        });
    }
}
