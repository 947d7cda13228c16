/*
 * Shows one valid insurance policy. The id comes from the "insureId" intent extra, and
 * getInsuranceById fetches the policy behind a loading dialog. On success the JSON is mapped onto
 * an InsuranceVO, which initData writes into the layout. On failure the dialog closes and the
 * OkHttpException message is toasted and logged.
 */
package com.solbevik.pigface;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.renvonix.netlibrary.okhttp.exception.OkHttpException;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataListener;
import com.solbevik.pigface.enums.InsuranceType;
import com.solbevik.pigface.model.InsuranceVO;
import com.solbevik.pigface.net.RequestManager;
import com.solbevik.pigface.util.DateUtil;

/**
 * 有效保险/查看详情
 */
public class ClaimsEffectiveInsureDetailActivity extends BaseAcitivity implements View.OnClickListener{

    private View backBtnView;

    private String insureId;

    /**
     * Policy being displayed, set only in the success callback immediately before initData reads
     * it.
     */
    private InsuranceVO vo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_claims_effective_insure_detail);

        insureId = getIntent().getStringExtra("insureId");

        initView();

        getInsuranceById();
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
     * 获取保险信息
     */
    private void getInsuranceById() {
        final QMUITipDialog tipDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("加载中")
                .create();
        tipDialog.show();

        RequestManager.getInstance().getInsuranceById(insureId, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                JSONObject jsonObject = (JSONObject) responseObj;
                vo = jsonObject.toJavaObject(InsuranceVO.class);
                initData();
                tipDialog.dismiss();
            }

            @Override
            public void onFailure(Object responseObj) {
                tipDialog.dismiss();
                String errMsg = ((OkHttpException)responseObj).getEmsg().toString();
                Toast.makeText(ClaimsEffectiveInsureDetailActivity.this, errMsg, Toast.LENGTH_LONG).show();
                LogUtility.e("errMsg", errMsg);
            }
        });
    }

    /**
     * 初始化控件数据
     */
    private void initData() {
        TextView mName = findViewById(R.id.peasant_name);
        mName.setText(vo.getPeasantName());//投保人姓名

        TextView mIdNumberNo = findViewById(R.id.id_number_no);
        mIdNumberNo.setText(vo.getPeasantIdNumber());//身份证号

        TextView mPhoneNumber = findViewById(R.id.phone_number);
        mPhoneNumber.setText(vo.getPeasantPhone());//联系电话

        TextView mAddress = findViewById(R.id.address);
        mAddress.setText(vo.getPeasantAddress());//联系地址

        TextView mInsureType = findViewById(R.id.insure_type);
        InsuranceType type = vo.getType();
        mInsureType.setText(type.getDesc());//保险类型

        //根据保险类型设置对应的颜色
        if (type == InsuranceType.FATTEN){
            mInsureType.setTextColor(ContextCompat.getColor(this,R.color.fatten));
        } else if(type == InsuranceType.FERTILE){
            mInsureType.setTextColor(ContextCompat.getColor(this,R.color.fertile));
        }

        TextView mInsureNum = findViewById(R.id.insure_num);
        mInsureNum.setText(vo.getInsuredNumber() + " 只");//投保数量

        TextView mSurplusInsureNum = findViewById(R.id.surplus_insure_num);
        mSurplusInsureNum.setText(vo.getSurplusInsuredNumber() + " 只");//剩余投保数量

        TextView mClaimsFinshNum = findViewById(R.id.claims_finsh_num);
        // Claimed count is insured minus remaining. The minus and the string plus evaluate left to
        // right, so the number is computed first: 100 insured with 30 remaining shows "70 只".
        mClaimsFinshNum.setText(vo.getInsuredNumber() - vo.getSurplusInsuredNumber() + " 只");

        TextView mPolicyNo = findViewById(R.id.policy_no);
        mPolicyNo.setText(vo.getPolicyNo());//保单号

        TextView mEffectiveTime = findViewById(R.id.effective_time);
        // The policy start date is formatted by DateUtil as year-month-day hour:minute:second.
        mEffectiveTime.setText(DateUtil.date2Str(vo.getStartDate(),"yyyy-MM-dd HH:mm:ss"));//生效日期

        TextView mActiveTime = findViewById(R.id.active_time);
        mActiveTime.setText(vo.getEffectiveDays() + " 天");//有效时间
    }



}
