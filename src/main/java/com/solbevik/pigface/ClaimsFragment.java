/*
 * Loads claims page by page into a pull-to-refresh list and sends a tapped claim to the screen
 * that matches its progress. Every load goes through pageClaims, which picks a per-peasant or
 * general request from the stored role and hands the reply to one shared listener. That listener
 * either builds the adapter, when the list is empty, or appends rows to the existing one. The
 * fields page, total and dataList are shared between these steps: initPage resets them on start
 * and on refresh, nextPage advances page at the end of the list, and a failed request steps page
 * back.
 */
package com.solbevik.pigface;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * A simple {@link Fragment} subclass.
 */
public class ClaimsFragment extends Fragment {

    private ListView claimsListView;
    /**
     * Rows parsed from each reply's "records" array, also the list the adapter shows; replaced by
     * initPage and by the first successful reply, then grown by later pages.
     */
    private List<Map<String, Object>> dataList;
    private ListViewAdapterByClaims simpleAdapter;
    /**
     * One-based page number sent with every request.
     */
    private int page = 1;
    /**
     * Row count reported by the server, updated on each successful reply and compared with
     * dataList's size to stop paging.
     */
    private int total;
    private QMUIPullRefreshLayout mPullRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_claims, container, false);
        claimsListView = view.findViewById(R.id.claims_list);
        Button claimsBtn = view.findViewById(R.id.add_claims);
        // Peasants go straight to picking an insured policy, carrying their own stored details as
        // extras; any other role first chooses a peasant, with the claims string passed as "type".
        claimsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The role is read at click time, so the branch follows whatever is stored now
                // rather than when the view was built.
                SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext());
                String role = preference.getString(Constants.ROLE, "");
                if (role.equals(RoleType.PEASANT.name())) {
                    long userId = preference.getLong(Constants.USER_ID, 0L);
                    intent.putExtra("peasantId", String.valueOf(userId));
                    intent.putExtra("name", preference.getString(Constants.REAL_NAME, ""));
                    intent.putExtra("idNumberNo", preference.getString(Constants.ID_NUMBER_NO, ""));
                    intent.putExtra("phoneNumber", preference.getString(Constants.PHONE_NUMBER, ""));
                    intent.putExtra("address", preference.getString(Constants.ADDRESS, ""));
                    intent.setClass(getActivity(), ClaimsEffectiveInsureActivity.class);
                } else {
                    intent.putExtra("type", getString(R.string.claims_value));
                    intent.setClass(getActivity(), SelectPeasantActivity.class);
                }
                startActivity(intent);
            }
        });

        claimsListView.setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(android.widget.AbsListView view, int scrollState) {
                // The next page is requested only once scrolling stops with the last row visible
                // and fewer rows loaded than the server total. For example, with 20 rows loaded
                // and a total of 25 this loads once more, and with 25 rows it stops.
                if (scrollState == SCROLL_STATE_IDLE) {
                    int lastVisiblePosition = view.getLastVisiblePosition();
                    int count = view.getCount();
                    if (lastVisiblePosition == count - 1) {
                        if (dataList.size() < total) {
                            nextPage();
                        }
                    }
                }
            }

            @Override
            public void onScroll(android.widget.AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        mPullRefreshLayout = view.findViewById(R.id.pull_to_refresh);

        // 设置下拉刷新监听器
        mPullRefreshLayout.setOnPullListener(new QMUIPullRefreshLayout.OnPullListener() {
            @Override
            public void onMoveTarget(int offset) {
            }

            @Override
            public void onMoveRefreshView(int offset) {
            }

            @Override
            public void onRefresh() {
                // Reloading waits one second; the refresh spinner is stopped by whichever listener
                // callback answers the request that initPage sends.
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

        return view;
    }

    /**
     * Runs each time the fragment becomes visible, for example on return from a claims screen, so
     * the list is rebuilt from page 1 and shows changes made there.
     */
    @Override
    public void onStart() {
        super.onStart();
        initPage();
    }

    private void initPage() {
        page = 1;
        // A fresh empty list makes the next successful reply take the initView branch, so a new
        // adapter replaces the old rows instead of appending to them.
        dataList = new ArrayList<>();
        pageClaims();
    }

    private void nextPage() {
        page++;
        pageClaims();
    }

    private void pageClaims() {
        // Each request shows its own loading dialog, which the listener dismisses on success and
        // on failure alike.
        QMUITipDialog tipDialog = new QMUITipDialog.Builder(getContext())
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("加载中")
                .create();
        tipDialog.show();
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext());
        String role = preference.getString(Constants.ROLE, "");
        if (role.equals(RoleType.PEASANT.name())) {
            // Peasants only see their own claims; a missing user id is sent as 0.
            Long peasantId = preference.getLong(Constants.USER_ID, 0L);
            RequestManager.getInstance().pageClaimsByPeasantId(peasantId, page, getDisposeDataListener(tipDialog));
        } else {
            RequestManager.getInstance().pageClaims(page, getDisposeDataListener(tipDialog));
        }
    }

    private DisposeDataListener getDisposeDataListener(QMUITipDialog tipDialog) {
        return new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                JSONObject jsonObject = (JSONObject) responseObj;
                String dataStr = jsonObject.getString("records");
                total = jsonObject.getIntValue("total");
                // After initPage the list is empty, so page 1's records become dataList and
                // initView creates the adapter; page 2's rows are then added to that same list and
                // the adapter is told to redraw. If page 1 returned no rows, the next page also
                // takes the first branch.
                if (dataList == null || dataList.size() <= 0) {
                    dataList = (List<Map<String, Object>>) JSONArray.parse(dataStr);
                    initView();
                } else {
                    dataList.addAll((List<Map<String, Object>>) JSONArray.parse(dataStr));
                    simpleAdapter.notifyDataSetChanged();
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
                // The failure object is cast to OkHttpException, and its message is both shown as
                // a long toast and logged.
                OkHttpException okHttpException = (OkHttpException) responseObj;
                String message = okHttpException.getEmsg().toString();
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                LogUtility.e("errMsg", message);
            }
        };
    }

    /**
     * Binds dataList to a new adapter; the from and to arrays passed are empty.
     */
    private void initView() {
        simpleAdapter = new ListViewAdapterByClaims(getActivity(),
                dataList,
                R.layout.insure_data_list,
                new String[]{},
                new int[]{});
        claimsListView.setAdapter(simpleAdapter);
        claimsListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> adapterView, View itemView, int position, long id) {
                Intent intent = new Intent();
                // Positions line up with dataList because the adapter was built over this same
                // list.
                Map<String, Object> claimsMap = dataList.get(position);
                intent.putExtra("claimsId", (String) claimsMap.get("id"));
                // Every row needs an "id" string, an integer "step" and a boolean "isLargeClaims",
                // read for all steps; a missing or differently typed value makes these casts
                // throw.
                int step = ((int) claimsMap.get("step"));
                boolean isLargeClaims = (boolean) claimsMap.get("isLargeClaims");
                // Step 1 opens claim type selection, step 2 a dead-pig photo screen (the large
                // variant when isLargeClaims is true), step 3 confirmation, and any other step the
                // claim details.
                if (step == 1) {
                    intent.setClass(getActivity(), ClaimsSelectTypeActivity.class);
                } else if (step == 2) {
                    if (isLargeClaims) {
                        intent.setClass(getActivity(), ClaimsLargeTakeDeadPigPhotoActivity.class);
                    } else {
                        intent.setClass(getActivity(), ClaimsTakeDeadPigPhotoActivity.class);
                    }
                } else if (step == 3) {
                    intent.setClass(getActivity(), ClaimsConfirmActivity.class);
                } else {
                    intent.setClass(getActivity(), ClaimsDetailActivity.class);
                }
                startActivity(intent);
            }
        });
    }
}
