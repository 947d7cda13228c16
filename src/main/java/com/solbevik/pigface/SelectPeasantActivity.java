/*
 * Shows a paged, searchable list of farmers from which the user picks one to continue an insurance
 * or a claims flow, chosen by the "type" intent extra. initPage resets page to 1 and dataList to
 * an empty list before pagePeasant fetches. nextPage runs when scrolling stops on the last row
 * while fewer than total rows are loaded; it advances page and fetches again, and the response is
 * appended. Submitting a search, clearing an active search, pull-to-refresh and each onStart all
 * reload from the first page with the current query. A first-page response replaces dataList and
 * builds a new SimpleAdapter over it, while later pages add to the same list. Tapping a row opens
 * the insurance screen, or, for claims, first asks between normal and large-area death.
 */
package com.solbevik.pigface;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.qmuiteam.qmui.widget.pullRefreshLayout.QMUIPullRefreshLayout;
import com.renvonix.netlibrary.okhttp.exception.OkHttpException;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataListener;
import com.solbevik.pigface.model.PeasantVO;
import com.solbevik.pigface.net.RequestManager;
import com.tencent.cos.xml.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectPeasantActivity extends BaseAcitivity implements View.OnClickListener {
    private ListView peasantListView;//列表
    /**
     * Backs the adapter. Each row is a map parsed from the server's JSON records, and its
     * realName, idNumber and phone keys fill the row views.
     */
    private List<Map<String, Object>> dataList;//数据集
    private SimpleAdapter simpleAdapter;
    private View backBtnView;//返回
    private Button addPeasantBtn;//添加
    private QMUIPullRefreshLayout mPullRefreshLayout;//下拉刷新
    /**
     * Pages start at 1. Only initPage resets the page to 1; nextPage increases it and a failed
     * page takes it back.
     */
    private int page = 1;//当前页数
    /**
     * Record count the server reports for the current query, refreshed by every successful page.
     * The scroll listener compares it with dataList.size() to decide whether more pages exist.
     */
    private int total;//总条数
    private SearchView searchView;//搜索框
    /**
     * Null until a search is submitted. It is sent with every page request, so paging stays within
     * the search results.
     */
    private String query;//搜索框内容
    /**
     * Matched on item tap against the insure_value and claims_value strings; any other value makes
     * a tap do nothing.
     */
    private String type;//业务类型（投保或理赔）

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_peasant);
        searchView = findViewById(R.id.search_body);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                // The submitted text becomes the query for the reload from page 1; returning true
                // marks the submit as handled.
                searchView.clearFocus();
                query = text;
                initPage();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // Reloads only when a search was active and the box has just been emptied, so
                // typing alone never fetches. Clearing query first makes the reload show the
                // unfiltered list.
                if (!StringUtils.isEmpty(query) && StringUtils.isEmpty(text)) {
                    query = null;
                    initPage();
                }
                return false;
            }
        });
        peasantListView = findViewById(R.id.peasant_list);
        type = getIntent().getStringExtra("type");
        initView();
        peasantListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    //当不滚动时
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        //判断滚动到底部
                        if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                            if (dataList.size() < total) {//判断数据条数是否已达到上限
                                searchView.clearFocus();
                                nextPage();
                            }
                        }
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        mPullRefreshLayout = findViewById(R.id.pull_to_refresh);
        mPullRefreshLayout.setOnPullListener(new QMUIPullRefreshLayout.OnPullListener() {
            @Override
            public void onMoveTarget(int offset) {
            }

            @Override
            public void onMoveRefreshView(int offset) {
            }

            @Override
            public void onRefresh() {
                // Reloads the first page after a 1 second delay; the spinner is cleared when the
                // request answers.
                mPullRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            searchView.clearFocus();
                            initPage();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 1000);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads the first page each time the screen becomes visible, including on return from
        // the screens opened here.
        initPage();
    }

    /**
     * 第一页
     */
    private void initPage() {
        page = 1;
        // A fresh empty list sends the next success down the branch that replaces the list and
        // rebuilds the adapter, instead of appending.
        dataList = new ArrayList<>();
        pagePeasant();
    }

    /**
     * 下一页
     */
    private void nextPage() {
        // No upper bound is checked here; the scroll listener calls this only while
        // dataList.size() < total.
        ++page;
        pagePeasant();
    }

    /**
     * 跳转到农户登记保险的界面
     */
    private void toInsure(int index) {
        // The row map is turned into a PeasantVO by serializing it to JSON and parsing it back.
        // getId() must not return null, or toString throws.
        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(dataList.get(index)));
        PeasantVO peasantUser = jsonObject.toJavaObject(PeasantVO.class);
        String name = peasantUser.getRealName();
        String idNumberNo = peasantUser.getIdNumber();
        String phoneNumber = peasantUser.getPhone();
        String address = peasantUser.getAddress();
        String peasantUserId = peasantUser.getId().toString();
        Intent intent = new Intent();
        intent.putExtra("peasantUserId", peasantUserId);
        intent.putExtra("name", name);
        intent.putExtra("idNumberNo", idNumberNo);
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("address", address);
        // Passes the type extra this screen received on to the next one.
        intent.putExtra("type", getIntent().getStringExtra("type"));
        intent.setClass(this, InsureSelectTypeActivity.class);
        startActivity(intent);
    }

    /**
     * 跳转到农户有效保险的界面
     *
     * @param isLargeClaims 是否是大面积理赔，true 大面积，false 正常理赔
     */
    private void toClaims(int index,boolean isLargeClaims) {
        Intent intent = new Intent();
        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(dataList.get(index)));
        PeasantVO peasantUser = jsonObject.toJavaObject(PeasantVO.class);
        String peasantUserId = peasantUser.getId().toString();
        // The id goes under "peasantId" here, not the "peasantUserId" key used by toInsure.
        intent.putExtra("peasantId", peasantUserId);
        intent.putExtra("name", peasantUser.getRealName());
        intent.putExtra("idNumberNo", peasantUser.getIdNumber());
        intent.putExtra("phoneNumber", peasantUser.getPhone());
        intent.putExtra("address", peasantUser.getAddress());
        intent.putExtra("isLargeClaims", isLargeClaims);
        intent.setClass(this, ClaimsEffectiveInsureActivity.class);
        startActivity(intent);
    }

    private void initView() {
        backBtnView = findViewById(R.id.back_btn);
        backBtnView.setOnClickListener(this);
        addPeasantBtn = findViewById(R.id.add_peasant);
        addPeasantBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (backBtnView == view) {
            finish();
        } else if (addPeasantBtn == view) {
            Intent intent = new Intent();
            intent.setClass(this, AddPeasantActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 分页获取农户列表
     */
    private void pagePeasant() {
        // Each request gets its own loading tip, which is dismissed in that request's callback.
        QMUITipDialog tipDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("加载中")
                .create();
        tipDialog.show();
        RequestManager.getInstance().pagePeasant(query, page, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                JSONObject jsonObject = (JSONObject) responseObj;
                String records = jsonObject.getString("records");
                total = jsonObject.getIntValue("total");
                // Pages after the first append to the existing list and only notify the adapter.
                // An empty list, as after initPage, takes the rebuild branch.
                if (dataList != null && dataList.size() > 0) {
                    dataList.addAll((List) JSONArray.parse(records));
                    simpleAdapter.notifyDataSetChanged();
                } else {
                    // Replacing the list leaves the old adapter on the old object, so initData
                    // must build a new adapter over this one.
                    dataList = (List) JSONArray.parse(records);
                    initData();
                }
                // Ends the pull-to-refresh spinner started by onRefresh.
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
                // The failure object is cast to OkHttpException, and its message is shown as a
                // long toast and logged.
                String errorMsg = ((OkHttpException) responseObj).getEmsg().toString();
                Toast.makeText(SelectPeasantActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                LogUtility.e("errMsg", errorMsg);
            }
        });
    }

    /**
     * 初始化数据
     * 更换适配器
     * 为item设置点击事件
     */
    private void initData() {
        // Binds the realName, idNumber and phone values of each row map to the name, ID and phone
        // views of the row layout.
        simpleAdapter = new SimpleAdapter(this, dataList,//数据源
                R.layout.peasant_data_list,//ListItem的XML实现
                new String[]{"realName", "idNumber", "phone"},
                new int[]{R.id.name, R.id.id_number_no, R.id.phone_number});
        //添加并且显示
        peasantListView.setAdapter(simpleAdapter);
        // The click listener is set again with every new adapter; position indexes dataList
        // directly.
        peasantListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {//设置点击事件
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                String insureValue = getString(R.string.insure_value);
                String claimsValue = getString(R.string.claims_value);
                if (insureValue.equals(type)) {
                    toInsure(position);
                } else if (claimsValue.equals(type)) {
                    String[] items = new String[]{"正常死亡", "大面积死亡"};
                    QMUIDialog.CheckableDialogBuilder checkableDialogBuilder = new QMUIDialog.CheckableDialogBuilder(SelectPeasantActivity.this)
                            .addItems(items, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Choice 0, normal death, opens claims with
                                            // isLargeClaims false; choice 1, large-area death,
                                            // opens them with true.
                                            if (which == 0) {
                                                toClaims(position,false);
                                            } else if (which == 1) {
                                                toClaims(position,true);
                                            }
                                            dialog.dismiss();
                                        }
                                    });
                    checkableDialogBuilder.show();
                }
            }
        });
    }
}
