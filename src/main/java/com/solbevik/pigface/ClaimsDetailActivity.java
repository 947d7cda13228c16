/*
 * Shows one claim in detail. The claim id comes from the "claimsId" intent extra, and onCreate
 * wires the back button and then requests the claim. The success callback maps the JSON response
 * onto a ClaimsVO kept in vo, and initData then fills the layout from it. The layout has applicant
 * and policy text fields, a dead-pig list whose height is set in code, and a horizontal strip of
 * supporting photos that appears only for large claims. A loading dialog covers the request and is
 * dismissed on both success and failure; a failure shows the OkHttpException message in a toast
 * and logs it.
 */
package com.solbevik.pigface;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.renvonix.netlibrary.okhttp.exception.OkHttpException;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataListener;
import com.solbevik.pigface.enums.InsuranceType;
import com.solbevik.pigface.model.ClaimsVO;
import com.solbevik.pigface.model.DeadPigVO;
import com.solbevik.pigface.model.InsuranceIO;
import com.solbevik.pigface.model.PicturesVO;
import com.solbevik.pigface.net.RequestManager;
import com.solbevik.pigface.util.DateUtil;

import java.util.List;
import java.util.Map;

/**
 * 理赔/查看详情
 */
public class ClaimsDetailActivity extends BaseAcitivity implements View.OnClickListener{

    private View backBtnView;

    /**
     * Claim id passed to RequestManager.getClaimsById; getStringExtra yields null when the caller
     * did not supply "claimsId".
     */
    private String claimsId;

    /**
     * Claim being displayed, assigned only in the success callback just before initData, which
     * reads it throughout and so must not run earlier.
     */
    private ClaimsVO vo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_claims_detail);

        claimsId  = getIntent().getStringExtra("claimsId");

        initView();

        getClaimsById();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        backBtnView = findViewById(R.id.back_btn);
        backBtnView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (backBtnView == view) {
            finish();
        }
    }

    /**
     * 获取理赔信息
     */
    private void getClaimsById() {
        final QMUITipDialog tipDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("加载中")
                .create();
        tipDialog.show();

        RequestManager.getInstance().getClaimsById(claimsId, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                JSONObject jsonObject = (JSONObject) responseObj;
                // The response is cast to a fastjson JSONObject and converted to ClaimsVO; the
                // dialog is dismissed only after initData has finished filling the views.
                vo = jsonObject.toJavaObject(ClaimsVO.class);
                initData();
                tipDialog.dismiss();
            }

            @Override
            public void onFailure(Object responseObj) {
                tipDialog.dismiss();
                // The failure payload is cast to OkHttpException, and its message is shown as a
                // long toast and logged under the tag "errMsg".
                String errMsg = ((OkHttpException)responseObj).getEmsg().toString();
                Toast.makeText(ClaimsDetailActivity.this, errMsg, Toast.LENGTH_LONG).show();
                LogUtility.e("errMsg", errMsg);
            }
        });
    }



    /**
     * 初始化控件数据
     */
    private void initData() {
        TextView mName = findViewById(R.id.peasant_name);
        mName.setText(vo.getPeasantName());//申请理赔人姓名

        TextView mIdNumberNo = findViewById(R.id.id_number_no);
        mIdNumberNo.setText(vo.getPeasantIdNumber());//身份证号

        TextView mPhoneNumber = findViewById(R.id.phone_number);
        mPhoneNumber.setText(vo.getPeasantPhone());//联系电话

        TextView mAddress = findViewById(R.id.address);
        mAddress.setText(vo.getPeasantAddress());//联系地址

        TextView mInsureType = findViewById(R.id.claims_type);
        mInsureType.setText(vo.getType().getDesc());//理赔类型

        //根据保险类型设置对应的颜色
        InsuranceType type = vo.getType();
        // Only FATTEN and FERTILE get a colour; any other type keeps the colour set in the layout.
        if (type == InsuranceType.FATTEN){
            mInsureType.setTextColor(ContextCompat.getColor(this,R.color.fatten));
        } else if(type == InsuranceType.FERTILE){
            mInsureType.setTextColor(ContextCompat.getColor(this,R.color.fertile));
        }

        TextView mClaimsNum = findViewById(R.id.claims_num);
        Integer problemNumber = vo.getProblemNumber();
        Integer claimNumber = vo.getClaimNumber();
        // A large claim with at least one problem pig claims none, and every photographed pig
        // counts as not claimed. Example: deadPigNumber 10 and problemNumber 2 show "0 只 （10
        // 只不理赔）". Otherwise claimNumber is shown and the rest of deadPigNumber is listed as not
        // claimed, so 10 and 7 give "7 只 （3 只不理赔）".
        if (vo.getIsLargeClaims() && problemNumber > 0){
            mClaimsNum.setText("0 只" + " （" + vo.getDeadPigNumber() + " 只不理赔）");//申请理赔数量
        } else {
            mClaimsNum.setText(claimNumber + " 只" + " （" + (vo.getDeadPigNumber() - claimNumber) + " 只不理赔）");//申请理赔数量
        }

        TextView mTakePhotoTotal = findViewById(R.id.take_photo_total);
        mTakePhotoTotal.setText(vo.getDeadPigNumber() + " 只");//已拍照数量

        TextView mDiscernNum = findViewById(R.id.discern_num);
        mDiscernNum.setText(vo.getProblemNumber() + " 只 发现问题");//识别问题

        InsuranceIO insurance = vo.getInsurance();
        // Policy number, insured count and insurance id are filled only when the claim carries an
        // insurance; otherwise those views keep their layout text.
        if (insurance != null){
            TextView mPolicyNo = findViewById(R.id.policy_no);
            mPolicyNo.setText(insurance.getPolicyNo());//保单号

            TextView mInsureNum = findViewById(R.id.insure_num);
            mInsureNum.setText(insurance.getInsuredNumber() + " 只");//保险数量

            TextView mInsureId = findViewById(R.id.insure_id);
            mInsureId.setText(insurance.getId().toString());//保险ID
        }

        TextView mStaffName = findViewById(R.id.staff_name);
        mStaffName.setText(vo.getOperationName());//保险员姓名

        TextView mStaffPhone = findViewById(R.id.staff_phone);
        mStaffPhone.setText(vo.getOperationUserPhone());//保险员电话

        TextView mOperationTime = findViewById(R.id.operation_time);
        mOperationTime.setText(DateUtil.date2Str(vo.getCreateTime(),"yyyy-MM-dd HH:mm:ss"));//操作时间

        List<DeadPigVO> claimsDeadPigList = vo.getClaimsDeadPigList();
        // Each DeadPigVO is serialized to JSON and parsed back as a Map keyed by its JSON property
        // names, keeping field order (OrderedField), because the adapter takes a list of maps.
        List<Map<String, Object>> deadPigDataList = JSONArray.parseObject(JSON.toJSONString(claimsDeadPigList),
                new TypeReference<List<Map<String, Object>>>() {}, Feature.OrderedField);

        // Only the "deadPigPictureList" key is passed and no target view ids are given.
        ListView deadPigListView = findViewById(R.id.deap_pig_list);
        //创建一个简单适配器
        ListViewAdapterByDeadPig simpleAdapter = new ListViewAdapterByDeadPig(
                this,
                deadPigDataList,//绑定数据
                R.layout.dead_pig_detail_data_list,//指定布局文件
                new String[]{"deadPigPictureList"},
                new int[]{ }    //Map中对应的值
        );
        //给 deadPigListView 添加适配器
        deadPigListView.setAdapter(simpleAdapter);
        // 设置禁止焦点
        deadPigListView.setFocusable(false);
        //必须通过代码的方式来调整 listview的高度
        setListViewHeightBasedOnChildren(deadPigListView);


        LinearLayout datumLinearLayout = findViewById(R.id.datum);

        GridView datumGridView = findViewById(R.id.datum_photo_list);

        List<PicturesVO> datumPictureList = vo.getDatumPictureList();

        // Photos are shown only for a large claim with a non-empty list; otherwise the whole datum
        // container is hidden. All photos sit in one row with one column each, and the width is
        // computed as photos × (80 + 4) dp converted by screen density. For example, 3 photos at
        // density 2.0 give 3 × 84 × 2 = 504 px.
        if (vo.getIsLargeClaims() && datumPictureList != null && datumPictureList.size() > 0){
            int size = datumPictureList.size();
            int length = 80;
            DisplayMetrics dm = getResources().getDisplayMetrics();
            float density = dm.density;
            int gridviewWidth = (int) (size * (length + 4) * density);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth, LinearLayout.LayoutParams.MATCH_PARENT);
            datumGridView.setLayoutParams(params);
            // The spacing value is in pixels. NO_STRETCH keeps the columns from widening to fill
            // the computed width.
            datumGridView.setHorizontalSpacing(10);
            datumGridView.setStretchMode(GridView.NO_STRETCH);
            datumGridView.setNumColumns(size);

            MyGridViewAdapterByDeadPig myGridViewAdapter = new MyGridViewAdapterByDeadPig(this ,datumPictureList);
            datumGridView.setAdapter(myGridViewAdapter);
        } else {
            datumLinearLayout.setVisibility(View.GONE);
        }
    }



}
