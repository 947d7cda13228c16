/*
 * Shows one peasant's non-effective insurance records in a list that grows page by page. The first
 * page is fetched on create. Scrolling to the last row fetches the next page while fewer rows are
 * held than the server's reported total. Pulling down resets to page one. Every fetch goes through
 * pageNoneValidByPeasantId, which shares page, total, dataList and the adapter with these
 * triggers: it appends to a non-empty list, or otherwise takes the parsed array as the new list
 * and builds a new adapter.
 */
package com.solbevik.pigface;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.qmuiteam.qmui.widget.pullRefreshLayout.QMUIPullRefreshLayout;
import com.renvonix.netlibrary.okhttp.exception.OkHttpException;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataListener;
import com.solbevik.pigface.net.RequestManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ClaimsNoneEffectiveInsureActivity extends BaseAcitivity implements View.OnClickListener{

    /**
     * Page number sent with each request, starting at 1. nextPage raises it, initPage resets it,
     * and a failed later page lowers it again.
     */
    private int page = 1;
    /**
     * Row count reported by the last response; compared with dataList's size to tell whether more
     * pages remain.
     */
    private int total;
    private String peasantId;
    private Button detailBtn;
    private ListView insureListView;
    /**
     * Rows shown by the adapter. It is null until the first response, then each success replaces
     * it or appends to it.
     */
    private List<Map<String, Object>> dataList;
    private ListViewAdapterByEffectiveInsure simpleAdapter;
    private View backBtnView;
    private QMUIPullRefreshLayout mPullRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claims_noneffective_insure);

        peasantId = getIntent().getStringExtra("peasantId");

        insureListView = findViewById(R.id.noneffective_insure_list);

        initView();
        pageNoneValidByPeasantId();

        insureListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Only checked once scrolling stops. For example, with 20 rows loaded the last row
                // has position 19, so a load is considered only when that row is visible; with
                // total 25 the next page is requested, with total 20 nothing happens.
                if (scrollState == SCROLL_STATE_IDLE) {
                    //加载最后一个可见条目索引
                    int lastVisiblePosition = view.getLastVisiblePosition();

                    //集合已经Adapter中加载所有数据的总和
                    int count = view.getCount();

                    //条目已经划到底（最后一条）
                    if(lastVisiblePosition == count - 1) {
                        //判断总的数据是否全部加载
                        if(dataList.size() < total) {
                            nextPage();
                        }
                    }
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
                // The reload starts one second after the pull. finishRefresh is called from the
                // request callbacks, so the refresh indicator stays until the reply or failure
                // arrives.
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
    }

    private void initView() {
        backBtnView = findViewById(R.id.back_btn);
        backBtnView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (backBtnView == v) {
            finish();
        }
    }

    private void initPage() {
        page = 1;
        // A fresh empty list sends the next success down the replace branch, so page one is shown
        // alone instead of being appended to the old rows.
        dataList = new ArrayList<>();
        pageNoneValidByPeasantId();
    }

    private void nextPage() {
        page ++;
        pageNoneValidByPeasantId();
    }

    private void pageNoneValidByPeasantId() {
        QMUITipDialog tipDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("加载中")
                .create();
        tipDialog.show();
        RequestManager.getInstance().pageNoneValidByPeasantId(peasantId, page, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                JSONObject jsonObject = (JSONObject)responseObj;
                String dataStr = jsonObject.getString("records");
                total = jsonObject.getIntValue("total");
                // Appending keeps the adapter bound to the same list object, so notifying it is
                // enough. The replace branch needs a new adapter because dataList then refers to a
                // different object.
                if (dataList != null && dataList.size() > 0) {
                    dataList.addAll((List<Map<String, Object>>)JSONArray.parse(dataStr));
                    simpleAdapter.notifyDataSetChanged();
                } else {
                    dataList = (List<Map<String, Object>>)JSONArray.parse(dataStr);
                    //设置ListView适配器
                    initViewData();
                }
                // Called on every success, including loads that were not started by a pull.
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
                // The failure object is cast to OkHttpException; its message is both shown and
                // logged.
                String errMsg = ((OkHttpException)responseObj).getEmsg().toString();
                Toast.makeText(ClaimsNoneEffectiveInsureActivity.this, errMsg, Toast.LENGTH_LONG).show();
                LogUtility.e("errMsg", errMsg);
            }
        });
    }

    private void initViewData() {
        // Runs whenever dataList was replaced, so the list view is rebound to the new list object.
        simpleAdapter = new ListViewAdapterByEffectiveInsure(this, dataList,
                R.layout.effective_insure_data_list, new String[] {}, new int[] {});
        insureListView.setAdapter(simpleAdapter);
    }
}
