/*
 * Lets the user pick one of two insurance types for a peasant's insurance record and either save
 * that choice or move on to the photo step. onCreate reads an "insuranceId" extra. When it is
 * empty, the peasant details come from the other intent extras. Otherwise getInsurance loads the
 * record from the server and fills both the details and the preselected type. Tapping a type panel
 * highlights it and stores that type's description text in type. Save and next both pass through
 * requiredType first, and a successful save stores the returned id so later saves update rather
 * than add.
 */
package com.solbevik.pigface;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.renvonix.netlibrary.okhttp.exception.OkHttpException;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataListener;
import com.solbevik.pigface.enums.EnumUtil;
import com.solbevik.pigface.enums.InsuranceType;
import com.solbevik.pigface.model.InsuranceForm;
import com.solbevik.pigface.model.InsuranceVO;
import com.solbevik.pigface.net.RequestManager;
import com.tencent.cos.xml.utils.StringUtils;

public class InsureSelectTypeActivity extends BaseAcitivity implements View.OnClickListener {
    private View backBtnView;                        // 返回按钮
    private View fattenBtnView;                      // 肥猪险
    private View fertileBtnView;                     // 能繁母猪险
    private Button saveProgressBtn;
    private Button nextStepBtn;
    private ImageView selectFattenView;
    private ImageView selectFertileView;
    private TextView warningTextView;
    private InsuranceVO insuranceVO;
    private String peasantUserId;
    private String name;
    private String idNumberNo;
    private String phoneNumber;
    private String address;
    /**
     * Holds the description string of the chosen InsuranceType, not the enum itself; saveInsure
     * converts it back with EnumUtil.descOf, and null means nothing is chosen yet.
     */
    private String type;                            // 险种类型
    /**
     * Empty or null means a new record: saveInsure then adds instead of updating. It is filled
     * from the intent or from the save response.
     */
    private String insuranceId;
    /**
     * This screen's fixed step number, sent both in the saved form and as "lastStep" to the next
     * screen.
     */
    private int step = 1;

    /**
     * initView runs before either branch because the getInsurance callback writes to the panel
     * views it looks up.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insure_select_type);
        insuranceId = getIntent().getStringExtra("insuranceId");
        initView();
        if (StringUtils.isEmpty(insuranceId)) {
            peasantUserId = getIntent().getStringExtra("peasantUserId");
            name = getIntent().getStringExtra("name");
            idNumberNo = getIntent().getStringExtra("idNumberNo");
            phoneNumber = getIntent().getStringExtra("phoneNumber");
            address = getIntent().getStringExtra("address");
            initData();
        } else {
            getInsurance();
        }
    }

    /**
     * Called directly for a new record, or from the getInsurance success callback once the fields
     * are filled from the server.
     */
    private void initData() {
        TextView mName = findViewById(R.id.peasant_name);
         mName.setText(name);
        TextView mIdNumberNo = findViewById(R.id.id_number_no);
        mIdNumberNo.setText(idNumberNo);
        TextView mPhoneNumber = findViewById(R.id.phone_number);
        mPhoneNumber.setText(phoneNumber);
        TextView mAddress = findViewById(R.id.address);
        mAddress.setText(address);
    }

    private void initView() {
        warningTextView = findViewById(R.id.warning);
        backBtnView = findViewById(R.id.back_btn);
        backBtnView.setOnClickListener(this);

        fattenBtnView = findViewById(R.id.fatten);
        fattenBtnView.setOnClickListener(this);
        selectFattenView = findViewById(R.id.select_fatten);
        fertileBtnView = findViewById(R.id.fertile);
        fertileBtnView.setOnClickListener(this);
        selectFertileView = findViewById(R.id.select_fertile);
        saveProgressBtn = findViewById(R.id.save_progress);
        saveProgressBtn.setOnClickListener(this);
        nextStepBtn = findViewById(R.id.next_step);
        nextStepBtn.setOnClickListener(this);
   }


    /**
     * Picks the action by comparing v against the stored views. Choosing one panel resets the
     * other to the plain border and clears its tick, so at most one type appears selected. Back
     * closes the screen without saving.
     */
    public void onClick(View v) {
        if (backBtnView == v) {
            finish();
        } else if (fattenBtnView == v) {
            fattenBtnView.setBackground(ContextCompat.getDrawable(this, R.drawable.insure_type_selected_border));
            fertileBtnView.setBackground(ContextCompat.getDrawable(this, R.drawable.insure_type_border));
            selectFattenView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.selected_type_icon));
            selectFertileView.setImageDrawable(null);
            type = InsuranceType.FATTEN.getDesc();
        } else if (fertileBtnView == v) {
            fertileBtnView.setBackground(ContextCompat.getDrawable(this, R.drawable.insure_type_selected_border));
            fattenBtnView.setBackground(ContextCompat.getDrawable(this, R.drawable.insure_type_border));
            selectFertileView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.selected_type_icon));
            selectFattenView.setImageDrawable(null);
            type = InsuranceType.FERTILE.getDesc();
        } else if (saveProgressBtn == v) {
            // Save is refused, with a prompt shown, until a type is chosen.
            if (!requiredType())  {
               return;
           }
            saveInsure();
        } else if (nextStepBtn == v) {
            if (!requiredType())  {
                return;
            }
            // Of the peasant details, only the id and name are forwarded. insuranceId is still
            // null here if this record was never saved.
            Intent intent = new Intent();
            intent.putExtra("lastStep", step);
            intent.putExtra("insuranceId", insuranceId);
            intent.putExtra("peasantUserId", peasantUserId);
            intent.putExtra("name", name);
            intent.putExtra("type", type);
            intent.setClass(this, InsureEnvironmentPhotoActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Clearing the text on success removes a prompt left by an earlier refused tap.
     */
    private boolean requiredType() {
        if (StringUtils.isEmpty(type)) {
            warningTextView.setText("请点击选择");
            return false;
        } else {
            warningTextView.setText("");
            return true;
        }
    }

    /**
     * The loading dialog is dismissed on both the success and failure paths. On failure the fields
     * and panels keep their initial state.
     */
    private void getInsurance() {
        final QMUITipDialog tipDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("加载中")
                .create();
        tipDialog.show();
        RequestManager.getInstance().getInsuranceById(insuranceId, new DisposeDataListener() {
            public void onSuccess(Object responseObj) {
                JSONObject jsonObject = (JSONObject) responseObj;
                insuranceVO = jsonObject.toJavaObject(InsuranceVO.class);
                // The text fields stay null when the record lacks them, so their views show empty,
                // as when the extras lack them.
                peasantUserId = String.valueOf(insuranceVO.getPeasantUserId());
                name = insuranceVO.getPeasantName();
                idNumberNo = insuranceVO.getPeasantIdNumber();
                phoneNumber = insuranceVO.getPeasantPhone();
                address = insuranceVO.getPeasantAddress();
                // A record whose type is neither value leaves both panels unselected and type
                // null, so requiredType blocks save and next until the user picks one.
                if (insuranceVO.getType() == InsuranceType.FATTEN) {
                    fattenBtnView.setBackground(ContextCompat.getDrawable(InsureSelectTypeActivity.this, R.drawable.insure_type_selected_border));
                    fertileBtnView.setBackground(ContextCompat.getDrawable(InsureSelectTypeActivity.this, R.drawable.insure_type_border));
                    selectFattenView.setImageDrawable(ContextCompat.getDrawable(InsureSelectTypeActivity.this, R.drawable.selected_type_icon));
                    selectFertileView.setImageDrawable(null);
                    type = InsuranceType.FATTEN.getDesc();
                } else if (insuranceVO.getType() == InsuranceType.FERTILE) {
                    fertileBtnView.setBackground(ContextCompat.getDrawable(InsureSelectTypeActivity.this, R.drawable.insure_type_selected_border));
                    fattenBtnView.setBackground(ContextCompat.getDrawable(InsureSelectTypeActivity.this, R.drawable.insure_type_border));
                    selectFertileView.setImageDrawable(ContextCompat.getDrawable(InsureSelectTypeActivity.this, R.drawable.selected_type_icon));
                    selectFattenView.setImageDrawable(null);
                    type = InsuranceType.FERTILE.getDesc();
                }
                initData();
                tipDialog.dismiss();
            }

            public void onFailure(Object responseObj) {
                tipDialog.dismiss();
                // The failure object is assumed to be an OkHttpException; its message is shown as
                // a toast and logged.
                final OkHttpException oe = (OkHttpException) responseObj;
                String errMsg = oe.getEmsg().toString();
                Toast.makeText(InsureSelectTypeActivity.this, errMsg, Toast.LENGTH_LONG).show();
                LogUtility.e("errMsg", errMsg);
            }
        });
    }

    /**
     * Builds the form from step, the peasant id and the enum recovered from type. Without an id it
     * calls addInsure; with one it sets the id and calls updateInsure. Both paths share the
     * listener from getDisposeDataListener.
     */
    private void saveInsure() {
        final QMUITipDialog tipDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("进度保存中")
                .create();
        tipDialog.show();
        InsuranceForm insuranceForm = new InsuranceForm();
        insuranceForm.setStep(step);
        // peasantUserId must hold decimal digits here; Long.valueOf throws NumberFormatException
        // on null or other text.
        insuranceForm.setPeasantUserId(Long.valueOf(peasantUserId));
        insuranceForm.setType(EnumUtil.descOf(type, InsuranceType.class));
        if (StringUtils.isEmpty(insuranceId)) {
            RequestManager.getInstance().addInsure(insuranceForm, getDisposeDataListener(tipDialog));
        } else {
            insuranceForm.setId(Long.valueOf(insuranceId));
            RequestManager.getInstance().updateInsure(insuranceForm, getDisposeDataListener(tipDialog));
        }
    }

    /**
     * On success the returned record's id replaces insuranceId. A second save then takes the
     * update path, and next step forwards that id. The dialog is dismissed in both callbacks.
     */
    private DisposeDataListener getDisposeDataListener(final QMUITipDialog tipDialog) {
        return new DisposeDataListener() {
            public void onSuccess(Object responseObj) {
                JSONObject jsonObject = (JSONObject) responseObj;
                InsuranceVO insuranceVO = jsonObject.toJavaObject(InsuranceVO.class);
                insuranceId = insuranceVO.getId().toString();
                Toast.makeText(InsureSelectTypeActivity.this, "进度保存成功", Toast.LENGTH_LONG).show();
                tipDialog.dismiss();
            }

            public void onFailure(Object responseObj) {
                tipDialog.dismiss();
                final OkHttpException oe = (OkHttpException) responseObj;
                String errMsg = oe.getEmsg().toString();
                Toast.makeText(InsureSelectTypeActivity.this, errMsg, Toast.LENGTH_LONG).show();
                LogUtility.e("errMsg", errMsg);
            }
        };
    }

}
