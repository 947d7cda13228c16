/*
 * Shows one insurance policy. The id comes from the "insuranceId" extra, and the policy is fetched
 * through RequestManager.getInsuranceById while a QMUI loading tip is visible. On success fastjson
 * maps the JSON response onto an InsuranceVO, and initData copies its fields into text views and
 * fills the colony-house list. On failure the error message is toasted. saveFile builds one
 * watermark string per photo and passes URLs and watermarks to SaveNetPhotoUtils, after requesting
 * storage permission where needed. The back button finishes.
 */
package com.solbevik.pigface;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.renvonix.netlibrary.okhttp.exception.OkHttpException;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataListener;
import com.solbevik.pigface.enums.InsuranceType;
import com.solbevik.pigface.model.InsuranceVO;
import com.solbevik.pigface.model.PicturesVO;
import com.solbevik.pigface.net.RequestManager;
import com.solbevik.pigface.util.DateUtil;
import com.solbevik.pigface.util.SaveNetPhotoUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 保单详情
 */
public class InsureDetailActivity extends BaseAcitivity implements View.OnClickListener {
    /**
     * Policy id read from the intent and sent with the request.
     */
    private String id;
    /**
     * Stays null until the request succeeds, and initData does nothing while it is null.
     */
    private InsuranceVO vo;
    private View backBtnView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insure_detail);
        // initView runs before getInsurance so the back button works while loading.
        id = getIntent().getStringExtra("insuranceId");
        initView();
        getInsurance();
    }

    private void initView(){
        backBtnView = findViewById(R.id.back_btn);
        backBtnView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(backBtnView == v){
            finish();
        }
    }

    private void saveFile(List<PicturesVO> photoList){
        // Checks only on API levels above Lollipop, asking for read and write storage with request
        // code 1. The method does not wait for the user's answer before continuing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            if (ActivityCompat.checkSelfPermission(InsureDetailActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(InsureDetailActivity.this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
        }

        // A null or empty list saves nothing.
        if(photoList != null && photoList.size() > 0){
            // The two lists stay parallel: the watermark at index i belongs to the URL at index i.
            List<String> photoUrlLsit = new ArrayList<>();
            List<String> watermarkLsit = new ArrayList<>();
            for(PicturesVO picturesVo : photoList){
                photoUrlLsit.add(picturesVo.getUrl());

                Long pictureId = picturesVo.getId();
                // Photos without a type get an empty line in their watermark.
                String type = "";

                if(picturesVo.getType() != null){
                    type = picturesVo.getType().getDesc();
                }
                String createTime = DateUtil.date2Str(picturesVo.getCreateTime(),"yyyy-MM-dd HH:mm:ss");
                String address = picturesVo.getAddress();

                // Four lines per watermark; for id 7 with no type this gives "7", an empty line,
                // the formatted time and the address. Java concatenation turns a null id or
                // address into "null".
                watermarkLsit.add(pictureId + "\n" + type + "\n" + createTime + "\n" + address);
            }
            SaveNetPhotoUtils.savePhoto(this,photoUrlLsit,watermarkLsit);
        }
    }

    private void getInsurance(){
        // Shown before the request and dismissed in both callbacks.
        final QMUITipDialog tipDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("加载中")
                .create();
        tipDialog.show();

        RequestManager.getInstance().getInsuranceById(id, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                // The success object is a fastjson JSONObject converted to InsuranceVO.
                JSONObject jsonObject = (JSONObject)responseObj;
                vo = jsonObject.toJavaObject(InsuranceVO.class);
                // Views are filled before the tip is dismissed.
                initData();
                tipDialog.dismiss();

            }

            @Override
            public void onFailure(Object responseObj) {
                tipDialog.dismiss();
                // The failure object is an OkHttpException, and its message is both toasted and
                // logged.
                String  errMsg = ((OkHttpException) responseObj).getEmsg().toString();
                Toast.makeText(InsureDetailActivity.this, errMsg, Toast.LENGTH_LONG).show();
                LogUtility.e("errMsg", errMsg);
            }
        });
    }

    private void housePhotoInit(){
    }

    private void environmentPhotoInit(){
    }

    private void initData(){
        // Without a policy no view is changed and the layout defaults remain.
        if(vo != null){
            TextView mName = findViewById(R.id.peasant_name);
            mName.setText(vo.getPeasantName());

            TextView mIdNumberNo = findViewById(R.id.id_number_no);
            mIdNumberNo.setText(vo.getPeasantIdNumber());

            TextView mPhoneNumber = findViewById(R.id.phone_number);
            mPhoneNumber.setText(vo.getPeasantPhone());

            TextView mAddress = findViewById(R.id.address);
            mAddress.setText(vo.getPeasantAddress());

            TextView mInsureType = findViewById(R.id.insure_type);
            InsuranceType type = vo.getType();
            // Only FATTEN and FERTILE get a color; other types keep the layout's text color.
            if(type ==  InsuranceType.FATTEN){
                mInsureType.setTextColor(ContextCompat.getColor(this,R.color.fatten));
            } else if(type == InsuranceType.FERTILE){
                mInsureType.setTextColor(ContextCompat.getColor(this,R.color.fertile));
            }
            mInsureType.setText(type.getDesc());

            TextView mInsureNum = findViewById(R.id.insure_num);
            // Insured and AI counts are shown with the unit " 只", e.g. "12 只".
            mInsureNum.setText(vo.getInsuredNumber().toString() + " 只");

            TextView mAiNum = findViewById(R.id.ai_num);
            mAiNum.setText(vo.getAiNumber().toString() + " 只" );

            TextView mPolicyNo = findViewById(R.id.policy_no);
            mPolicyNo.setText(vo.getPolicyNo());

            TextView mEffectiveTime = findViewById(R.id.effective_time);
            // Start date uses date2Str's one-argument form; the operation time below uses the
            // explicit date-time pattern.
            mEffectiveTime.setText(DateUtil.date2Str(vo.getStartDate()));

            TextView mActiveTime = findViewById(R.id.active_time);
            // Effective period shown in days, e.g. "365 天".
            mActiveTime.setText(vo.getEffectiveDays() + " 天" );

            TextView mInsureId = findViewById(R.id.insure_id);
            mInsureId.setText(vo.getId().toString() );

            TextView mStaffName = findViewById(R.id.staff_name);
            mStaffName.setText(vo.getOperationName());

            TextView mStaffPhone = findViewById(R.id.staff_phone);
            mStaffPhone.setText(vo.getOperationUserPhone());

            TextView mOperationTime = findViewById(R.id.operation_time);
            mOperationTime.setText(DateUtil.date2Str(vo.getCreateTime(),"yyyy-MM-dd HH:mm:ss"));

            ListView colonyHouseListView = findViewById(R.id.colony_house_detail_list);
            // Adapter over the policy's colony-house list. The list is made non-focusable, and its
            // height is set from its children after the adapter is attached.
            ListViewAdapterByColonyHouseDetail colonyHouseAdapter = new ListViewAdapterByColonyHouseDetail(this,vo.getColonyHouseVOList());
            colonyHouseListView.setAdapter(colonyHouseAdapter);
            colonyHouseListView.setFocusable(false);
            setListViewHeightBasedOnChildren(colonyHouseListView);
        }
    }
}
