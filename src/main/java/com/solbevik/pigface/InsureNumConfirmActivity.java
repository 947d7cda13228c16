/*
 * Final step of the insurance flow: shows the farmer, type and house count passed on by the photo
 * step, starts the insured-number field at the AI total, and submits. Extras are read only when
 * lastStep is non-zero. Submitting builds an InsuranceForm at step 4 with the shown number, the AI
 * total and the house forms, then calls add or update depending on whether an insuranceId exists.
 * On success it starts NavigationActivity on the insure tab.
 */
package com.solbevik.pigface;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.renvonix.netlibrary.okhttp.exception.OkHttpException;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataListener;
import com.solbevik.pigface.enums.EnumUtil;
import com.solbevik.pigface.enums.InsuranceType;
import com.solbevik.pigface.model.ColonyHouseForm;
import com.solbevik.pigface.model.InsuranceForm;
import com.solbevik.pigface.net.RequestManager;
import com.tencent.cos.xml.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class InsureNumConfirmActivity extends BaseAcitivity implements View.OnClickListener {

    private View backBtnView;
    /**
     * 投保数确认
     */
    private Button doneBtn;

    private String insuranceId;

    private String peasantUserId;

    private String type;

    private String name;

    private int aiNum;

    private int colonyHouseNum;

    /**
     * Saved as this form's step, one past the photo step's 3.
     */
    private int step = 4;

    private int lastStep;

    private String latitude;

    private String longitude;

    private String address;

    private TextView insureNumView;

    private TextView errorMsgView;

    /**
     * Passed through unchanged from the photo step into the submitted form.
     */
    private List<ColonyHouseForm> colonyHouseFormList = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insure_num_confirm);
        initData();
        initView();
    }

    private void initData(){
        lastStep = getIntent().getIntExtra("lastStep", 0);
        // With lastStep zero none of these extras are read, so the fields keep their defaults.
        if (0 != lastStep){
            insuranceId = getIntent().getStringExtra("insuranceId");
            peasantUserId = getIntent().getStringExtra("peasantUserId");
            type = getIntent().getStringExtra("type");
            latitude = getIntent().getStringExtra("latitude");
            longitude = getIntent().getStringExtra("longitude");
            address = getIntent().getStringExtra("address");
            colonyHouseNum = getIntent().getIntExtra("colonyHouseNum", 0);
            colonyHouseFormList = (List<ColonyHouseForm>) getIntent().getSerializableExtra("colonyHouseFormList");
            aiNum = getIntent().getIntExtra("aiNum",0);
        }
        // Read whatever lastStep is, unlike the other extras.
        name = getIntent().getStringExtra("name");
        TextView mName = findViewById(R.id.peasant_name);
        mName.setText(name);
        TextView mType = findViewById(R.id.type);
        mType.setText(type);
        String fatten = InsuranceType.FATTEN.getDesc();
        String fertile = InsuranceType.FERTILE.getDesc();
        if (fatten.equals(type)){
            mType.setTextColor(ContextCompat.getColor(this, R.color.fatten));
        } else if (fertile.equals(type)){
            mType.setTextColor(ContextCompat.getColor(this, R.color.fertile));
        }
        TextView colonyHouseNumView = findViewById(R.id.colony_house_num);
        // The count comes from the colonyHouseNum extra, not from the size of colonyHouseFormList.
        colonyHouseNumView.setText("共 " + colonyHouseNum + " 个");
    }

    private void initView(){
        backBtnView = findViewById(R.id.back_btn);
        backBtnView.setOnClickListener(this);
        insureNumView = findViewById(R.id.insure_num);
        // Starts the insured-number field at the AI total; e.g. an aiNum of 15 shows "15".
        insureNumView.setText("" + aiNum);
        errorMsgView = findViewById(R.id.errorMsg);
        doneBtn = findViewById(R.id.done);
        doneBtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        if (backBtnView == view) {
            finish();
        } else if (doneBtn == view) {
            String insureNum = insureNumView.getText().toString();
            // Empty text blocks the submit and shows the prompt; otherwise any earlier error is
            // cleared before saving.
            if (StringUtils.isEmpty(insureNum)) {
                errorMsgView.setText("请输入确认投保数");
                return;
            }
            errorMsgView.setText("");
            saveInsure();
        }
    }

    private void saveInsure() {
        QMUITipDialog tipDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("保存中")
                .create();
        tipDialog.show();
        InsuranceForm insuranceForm = new InsuranceForm();
        insuranceForm.setStep(step);
        insuranceForm.setPeasantUserId(Long.valueOf(peasantUserId));
        insuranceForm.setType(EnumUtil.descOf(type, InsuranceType.class));
        String insureNum = insureNumView.getText().toString();
        // Integer.valueOf parses the field text, so it needs to hold plain digits.
        insuranceForm.setInsuredNumber(Integer.valueOf(insureNum));
        insuranceForm.setAiNumber(aiNum);
        insuranceForm.setColonyHouseFormList(colonyHouseFormList);
        // Without an insuranceId the insurance is created; otherwise the stored record with that
        // id is updated.
        if (StringUtils.isEmpty(insuranceId)) {
            RequestManager.getInstance().addInsure(insuranceForm, getDisposeDataListener(tipDialog));
        } else {
            insuranceForm.setId(Long.valueOf(insuranceId));
            RequestManager.getInstance().updateInsure(insuranceForm, getDisposeDataListener(tipDialog));
        }
    }

    private DisposeDataListener getDisposeDataListener(final QMUITipDialog tipDialog){
        return new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                Intent intent = new Intent();
                // Tells NavigationActivity which tab to show, here the insure tab.
                intent.putExtra("fragment", R.id.navigation_insure);
                intent.setClass(InsureNumConfirmActivity.this, NavigationActivity.class);
                startActivity(intent);
                Toast.makeText(InsureNumConfirmActivity.this, "提交成功", Toast.LENGTH_LONG).show();
                tipDialog.dismiss();
            }

            @Override
            public void onFailure(Object responseObj) {
                tipDialog.dismiss();
                OkHttpException okHttpException = (OkHttpException) responseObj;
                // The failure object is cast to OkHttpException, and its message is shown and
                // logged while the user stays on this screen.
                String errMsg = okHttpException.getEmsg().toString();
                Toast.makeText(InsureNumConfirmActivity.this, errMsg, Toast.LENGTH_LONG).show();
                LogUtility.e("errMsg", errMsg);
            }
        };
    }
}
