/*
 * Lists a farmer's valid insurance policies page by page and routes the user to the next claim
 * step. Intent extras identify the farmer and say whether this is a large claim. initPage resets
 * to page 1 and fetches. nextPage fetches the following page when the list comes to rest on its
 * last row while fewer rows are loaded than the server's total. Pull-to-refresh reloads page 1
 * after one second. The first successful response builds the adapter over dataList, and later
 * responses append to that same list and notify the adapter. Tapping a policy opens the large or
 * the normal dead-pig photo screen; the two buttons open the no-valid-insurance screen or skip
 * straight to claim type selection.
 */
package com.solbevik.pigface;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.qmuiteam.qmui.widget.pullRefreshLayout.QMUIPullRefreshLayout;
import com.renvonix.netlibrary.okhttp.exception.OkHttpException;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataListener;
import com.solbevik.pigface.enums.RoleType;
import com.solbevik.pigface.model.InsuranceVO;
import com.solbevik.pigface.net.RequestManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 获取农户有效保险
 */
@SuppressWarnings("unchecked")
public class ClaimsEffectiveInsureActivity extends BaseAcitivity implements View.OnClickListener {

    private View backBtnView;

    private View bottomView;

    private Button noneffectiveInsureBtn;//无有效保险按钮
    private Button skipBtn;//跳过按钮

    /**
     * Rows loaded so far, one map per policy record. initPage replaces it with an empty list, and
     * the adapter shares it, so appended pages appear after notifyDataSetChanged.
     */
    private List<Map<String ,Object>> dataList;
    private String peasantId;//农户id
    private String name;//姓名
    private String idNumberNo;//身份证号
    private String phoneNumber;//电话号码
    private String address;//地址
    /**
     * Defaults to false when the extra is absent. It is forwarded to the next screens and decides
     * which photo activity a tapped policy opens.
     */
    private boolean isLargeClaims;

    /**
     * Record count reported by the latest response; it is compared with dataList.size() to decide
     * whether another page exists.
     */
    private int total;
    /**
     * 1-based page number sent with each request. nextPage raises it before fetching, and a failed
     * request steps it back.
     */
    private int page = 1;

    private ListView insureListView;

    private ListViewAdapterByEffectiveInsure simpleAdapter;

    private QMUIPullRefreshLayout mPullRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_claims_effective_insure);

        peasantId = getIntent().getStringExtra("peasantId");
        name = getIntent().getStringExtra("name");
        idNumberNo = getIntent().getStringExtra("idNumberNo");
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        address = getIntent().getStringExtra("address");
        isLargeClaims = getIntent().getBooleanExtra("isLargeClaims",false);

        insureListView = findViewById(R.id.effective_insure_list);

        initView();
        initPage();

        //添加监听事件
        insureListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // 当不滚动时
                    int lastVisiblePosition = view.getLastVisiblePosition();
                    int count = view.getCount();
                    // Example: with 10 rows loaded, the list resting on position 9 triggers the
                    // check, and a total of 25 then requests page 2.
                    if (lastVisiblePosition == (count-1)) {
                        // 判断是否滚到最后一行
                        if (dataList.size() < total) {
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
                // The reload starts one second after the pull, and any exception from initPage is
                // printed. Both request callbacks call finishRefresh to stop the indicator.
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

    /**
     * 初始化控件
     */
    private void initView() {
        backBtnView = findViewById(R.id.back_btn);
        backBtnView.setOnClickListener(this);

        noneffectiveInsureBtn = findViewById(R.id.noneffective_insure);
        noneffectiveInsureBtn.setOnClickListener(this);

        skipBtn = findViewById(R.id.skip);
        skipBtn.setOnClickListener(this);

        //获取登录权限信息
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext());
        // The role comes from the default shared preferences and falls back to an empty string,
        // which keeps the bar and the skip button visible; only the PEASANT role hides them.
        String role = preferences.getString(Constants.ROLE, "");
        if (role.equals(RoleType.PEASANT.name())){
            bottomView = findViewById(R.id.bottom);
            bottomView.setVisibility(View.GONE);
            skipBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        if (backBtnView == view) {
            finish();
        } else if (noneffectiveInsureBtn == view){
            Intent intent = new Intent();
            // This screen receives the farmer id as "peasantId". The skip path sends the same id
            // as "peasantUserId" together with the personal details and the large-claim flag.
            intent.putExtra("peasantId",peasantId);
            intent.setClass(this, ClaimsNoneEffectiveInsureActivity.class);
            startActivity(intent);
        } else if (skipBtn == view) {
            Intent intent = new Intent();
            intent.putExtra("peasantUserId", peasantId);
            intent.putExtra("name",name);
            intent.putExtra("idNumberNo",idNumberNo);
            intent.putExtra("phoneNumber",phoneNumber);
            intent.putExtra("address",address);
            intent.putExtra("isLargeClaims",isLargeClaims);

            intent.setClass(this, ClaimsSelectTypeActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 重新加载第一页
     */
    private void initPage() {
        page = 1;
        // The fresh empty list makes the next success take the first-load branch, which rebuilds
        // the adapter instead of appending.
        dataList = new ArrayList<>();
        pageValidByPeasantId();
    }

    /**
     * 上拉获取下一页
     */
    private void nextPage() {
        page ++;
        pageValidByPeasantId();
    }

    /**
     * 后端获取列表
     */
    private void pageValidByPeasantId() {
        final QMUITipDialog tipDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("加载中")
                .create();
        tipDialog.show();

        RequestManager.getInstance().pageValidByPeasantId(peasantId,
                page,
                new DisposeDataListener() {
                    @Override
                    public void onSuccess(Object responseObj) {
                        JSONObject jsonObject = (JSONObject) responseObj;
                        String dataStr = jsonObject.getString("records");
                        total = jsonObject.getIntValue("total");

                        // A non-empty list means a later page is being appended. An empty one,
                        // after initPage or when page 1 had no rows, means the parsed "records"
                        // array becomes the list and initViewData builds a new adapter over it.
                        if (dataList != null && dataList.size() > 0){
                            dataList.addAll((List<Map<String, Object>>) JSONArray.parse(dataStr));
                            simpleAdapter.notifyDataSetChanged();
                        }else{
                            dataList = (List<Map<String, Object>>) JSONArray.parse(dataStr);
                            //初始化当前页面的数据
                            initViewData();
                        }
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
                        String errMsg = ((OkHttpException)responseObj).getEmsg().toString();
                        Toast.makeText(ClaimsEffectiveInsureActivity.this, errMsg, Toast.LENGTH_LONG).show();
                        LogUtility.e("errMsg", errMsg);
                    }
                });
    }

    /**
     * 初始化控件数据
     */
    private void initViewData() {

        //创建一个简单适配器
        simpleAdapter = new ListViewAdapterByEffectiveInsure(
                this,
                dataList,//绑定数据
                R.layout.effective_insure_data_list,//指定布局文件
                new String[]{ },
                new int[]{ }    //Map中对应的值
        );

        //给 insureListView 添加适配器
        insureListView.setAdapter(simpleAdapter);

        //给 insureListView 添加事件
        insureListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Intent intent = new Intent();

            // The row map is serialized and parsed back into an InsuranceVO so typed getters can
            // be used. Ids are passed on as strings, the type as its description, and the
            // remaining insured count as it is.
            JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(dataList.get(i)));
            InsuranceVO insuranceVO = jsonObject.toJavaObject(InsuranceVO.class);
            intent.putExtra("insuranceId",insuranceVO.getId().toString());
            intent.putExtra("peasantName",insuranceVO.getPeasantName());
            intent.putExtra("peasantUserId",insuranceVO.getPeasantUserId().toString());
            intent.putExtra("type",insuranceVO.getType().getDesc());
            intent.putExtra("surplusInsureNum",insuranceVO.getSurplusInsuredNumber());

            intent.putExtra("isLargeClaims",isLargeClaims);
            // The large-claim flag picks ClaimsLargeTakeDeadPigPhotoActivity over
            // ClaimsTakeDeadPigPhotoActivity.
            if (isLargeClaims){
                intent.setClass(ClaimsEffectiveInsureActivity.this, ClaimsLargeTakeDeadPigPhotoActivity.class);
            }else {
                intent.setClass(ClaimsEffectiveInsureActivity.this, ClaimsTakeDeadPigPhotoActivity.class);
            }
            startActivity(intent);

        }
    });

    }
}
