/*
 * Shows a summary of a farmer's remaining insured pigs for a claim and, once the user confirms,
 * builds a ClaimsForm from the launching Intent's extras and submits it. onCreate reads every
 * input from the Intent, including a JSON string of dead-pig rows, and fills the count views, then
 * initView wires the back and done buttons. saveClaims turns each row into a DeadPigForm carrying
 * five picture forms, adds the datum pictures that have a URL, and calls addClaims or updateClaims
 * depending on whether a claimsId was passed. On success the callback runs inputPigFace, which
 * sends each claimed pig's face picture to luru, and then opens NavigationActivity. deadPigList is
 * filled by saveClaims and read by inputPigFace, so the entry step depends on the latest save.
 */
package com.solbevik.pigface;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.renvonix.netlibrary.okhttp.exception.OkHttpException;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataHandle;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataListener;
import com.solbevik.pigface.enums.EnumUtil;
import com.solbevik.pigface.enums.InsuranceType;
import com.solbevik.pigface.model.ClaimsForm;
import com.solbevik.pigface.model.DeadPigForm;
import com.solbevik.pigface.model.DeadPigVO;
import com.solbevik.pigface.model.PicturesForm;
import com.solbevik.pigface.model.PicturesVO;
import com.solbevik.pigface.net.RequestManager;
import com.solbevik.pigface.util.StringUtil;
import com.tencent.cos.xml.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ClaimsSurplusLivePigActivity extends BaseAcitivity implements View.OnClickListener{

    private String peasantName;
    private String peasantUserId;
    private String type;
    private int surplusInsureNum;
    private long claimsNum;
    private long notClaimsNum;
    private  boolean isLargeClaims;
    private String claimsId;
    private String insuranceId;
    /**
     * Used instead of claimsNum when isLargeClaims is set, both for the displayed counts and as
     * the form's claim number.
     */
    private int largeClaimsNum;
    /**
     * Rebuilt on every save, so pressing done twice does not accumulate pigs from earlier
     * attempts.
     */
    private List<DeadPigForm> deadPigList = new ArrayList<>();
    /**
     * Replaced in onCreate by the Intent extra, so it can become null when the extra is absent;
     * saveClaims checks for null before using it.
     */
    private List<PicturesVO> datumPictureList = new ArrayList<>();
    /**
     * Fixed at 4 and sent as the form's step; nothing in this class changes it.
     */
    private int step = 4;

    /**
     * Raw rows parsed from the Intent's JSON; saveClaims converts each one to a DeadPigVO.
     */
    private List<Map<String, Object>> dataList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claims_surplus_live_pig);

        peasantName = getIntent().getStringExtra("peasantName");
        claimsId = getIntent().getStringExtra("claimsId");
        insuranceId = getIntent().getStringExtra("insuranceId");
        peasantUserId = getIntent().getStringExtra("peasantUserId");
        type = getIntent().getStringExtra("type");
        // Missing numeric extras default to 0, and a missing flag defaults to a normal claim.
        surplusInsureNum = getIntent().getIntExtra("surplusInsureNum", 0);
        claimsNum = getIntent().getLongExtra("claimsNum", 0);
        notClaimsNum = getIntent().getLongExtra("notClaimsNum", 0);
        isLargeClaims = getIntent().getBooleanExtra("isLargeClaims", false);
        // Unchecked cast of the serialized extra; the empty-list default above is discarded.
        datumPictureList = (List)getIntent().getSerializableExtra("datumPictureList");
        largeClaimsNum = getIntent().getIntExtra("largeClaimsNum", 0);

        TextView mName = findViewById(R.id.peasant_name);
        mName.setText(peasantName);

        TextView mType = findViewById(R.id.type);
        mType.setText(type);
        // The type text is coloured by matching the InsuranceType description; any other value
        // keeps the layout's default colour.
        if(InsuranceType.FATTEN.getDesc().equals(type)){
            mType.setTextColor(ContextCompat.getColor(this, R.color.fatten));
        }else if(InsuranceType.FERTILE.getDesc().equals(type)){
            mType.setTextColor(ContextCompat.getColor(this, R.color.fertile));
        }

        String dataStr = getIntent().getStringExtra("dataList");
        // The parsed JSONArray is itself a List whose elements are JSONObjects, which implement
        // Map, so the cast matches the field's type.
        dataList = (List) JSONArray.parse(dataStr);

        TextView surplusInsureNumView = findViewById(R.id.surplus_insure_num);
        TextView takePigNumView = findViewById(R.id.take_pig_num);
        TextView mClaimsNumView = findViewById(R.id.confirm_claims_num);
        TextView mNotClaimsNumView = findViewById(R.id.not_claims_num);
        TextView surplusInsureNumView2 = findViewById(R.id.surplus_insure_num2);
        TextView mClaimsNumView2 = findViewById(R.id.confirm_claims_num2);
        TextView mResultNumView = findViewById(R.id.result_num);

        surplusInsureNumView2.setText(String.valueOf(surplusInsureNum));
        surplusInsureNumView.setText(String.valueOf(surplusInsureNum) + " 只");
        // The number of photographed pigs shown is simply the row count.
        takePigNumView.setText(String.valueOf(dataList.size()));

        // Large claim: if any pigs are marked not claimed, all largeClaimsNum pigs count as not
        // claimed. Example: surplus 10, largeClaimsNum 3, notClaimsNum 0 gives confirmed 3 and
        // result 7; with notClaimsNum 2 it gives confirmed 0, not claimed 3 and result 10.
        if(isLargeClaims){//大赔付
            if(notClaimsNum > 0){
                mClaimsNumView.setText(String.valueOf(0));
                mNotClaimsNumView.setText(String.valueOf(largeClaimsNum));
                mClaimsNumView2.setText(String.valueOf(0));
                mResultNumView.setText(String.valueOf(surplusInsureNum));
            }else{
                mClaimsNumView.setText(String.valueOf(largeClaimsNum));
                mNotClaimsNumView.setText("0");
                mClaimsNumView2.setText(String.valueOf(largeClaimsNum));
                mResultNumView.setText(String.valueOf(surplusInsureNum - largeClaimsNum));
            }

        }else{
            // Normal claim: counts come straight from the extras. Example: surplus 10 and
            // claimsNum 4 give a result of 6, computed as a long.
            mClaimsNumView.setText(String.valueOf(claimsNum));
            mNotClaimsNumView.setText(String.valueOf(notClaimsNum));
            mClaimsNumView2.setText(String.valueOf(claimsNum));
            mResultNumView.setText(String.valueOf(surplusInsureNum - claimsNum));
        }

        initView();
    }

    private View backBtnView;
    private Button doneBtn;

    private void initView(){
        backBtnView  = findViewById(R.id.back_btn);
        backBtnView.setOnClickListener(this);

        doneBtn = findViewById(R.id.done);
        doneBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Views are matched by reference against the fields set in initView.
        if (backBtnView == view) {
            finish();
        }else if (doneBtn == view) {
            saveClaims();
        }
    }

    private void saveClaims(){
        // The loading dialog stays open until one of the request callbacks dismisses it.
        final QMUITipDialog tipDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("新建理赔中")
                .create();
        tipDialog.show();

        ClaimsForm claimsForm = new ClaimsForm();
        // insuranceId is optional and only parsed when present, while peasantUserId is always
        // parsed.
        if(StringUtil.isNotEmpty(insuranceId)) {
            claimsForm.setInsuranceId(Long.valueOf(insuranceId));
        }

        claimsForm.setPeasantUserId(Long.valueOf(peasantUserId));
        claimsForm.setStep(step);
        // The displayed type description is mapped back to its InsuranceType value for the form.
        claimsForm.setType(EnumUtil.descOf(type, InsuranceType.class));
        claimsForm.setIsLargeClaims(isLargeClaims);

        if(isLargeClaims){//大赔单
            // The claim number is set only for large claims; otherwise the form leaves it unset.
            claimsForm.setClaimNumber(largeClaimsNum);
        }

        if(dataList != null){
            deadPigList = new ArrayList<>();

            PicturesVO pictureVO;
            String voLatitude;
            String voAddress;
            String voLongitude;
            JSONObject json;
            DeadPigVO deadPig;
            DeadPigForm deadPigForm;
            PicturesForm pictureForm;

            for(Map<String, Object> map : dataList){
                // Each map is turned into a JSON string and back, giving both a JSONObject and a
                // typed DeadPigVO; the JSONObject is kept for the aiPictureId read below.
                json = JSONObject.parseObject(JSON.toJSONString(map));
                deadPig = json.toJavaObject(DeadPigVO.class);

                deadPigForm = new DeadPigForm();
                deadPigForm.setId(deadPig.getId());
                deadPigForm.setIsClaims(deadPig.getIsClaims());
                deadPigForm.setIsProblem(deadPig.getIsProblem());

                pictureVO = deadPig.getPigFacePicture();
                pictureForm = new PicturesForm();
                pictureForm.setId(pictureVO.getId());
                pictureForm.setUrl(pictureVO.getUrl());
                // The face picture's latitude, address and longitude are held in locals and copied
                // onto the other four picture forms, so all five share that location.
                voLatitude = pictureVO.getLatitude();
                pictureForm.setLatitude(voLatitude);
                voAddress = pictureVO.getAddress();
                pictureForm.setAddress(voAddress);
                voLongitude = pictureVO.getLongitude();
                pictureForm.setLongitude(voLongitude);

                if(deadPigForm.getIsClaims()){
                    // The timestamp written to the remarks is read back by inputPigFace and passed
                    // to luru as both uuid and remark. This only happens for pigs marked as
                    // claimed. The pig's index in this save follows the timestamp, so pigs saved
                    // in the same millisecond still get distinct uuids.
                    pictureForm.setRemarks(String.valueOf(System.currentTimeMillis()) + deadPigList.size());
                }

                deadPigForm.setPigFaceImg(pictureForm);

                // The video form keeps its own id and URL but takes its location from the face
                // picture.
                pictureVO = deadPig.getPigFaceVideo();

                pictureForm = new PicturesForm();
                pictureForm.setId(pictureVO.getId());
                pictureForm.setUrl(pictureVO.getUrl());
                // aiPictureId is taken from the row's JSON, not from the DeadPigVO. A small id
                // arrives as an Integer, so it is read as a Long there.
                pictureForm.setAiPictureId(json.getLong("aiPictureId"));
                pictureForm.setLatitude(voLatitude);
                pictureForm.setAddress(voAddress);
                pictureForm.setLongitude(voLongitude);

                deadPigForm.setPigFaceVideo(pictureForm);

                // The whole-pig, group-photo and mark-part forms repeat the same pattern: own id
                // and URL, shared location.
                pictureVO = deadPig.getWholePigPicture();
                pictureForm = new PicturesForm();
                pictureForm.setId(pictureVO.getId());
                pictureForm.setUrl(pictureVO.getUrl());
                pictureForm.setLatitude(voLatitude);
                pictureForm.setAddress(voAddress);
                pictureForm.setLongitude(voLongitude);

                deadPigForm.setWholePigImg(pictureForm);

                pictureVO = deadPig.getGroupPhotoPicture();
                pictureForm = new PicturesForm();
                pictureForm.setId(pictureVO.getId());
                pictureForm.setUrl(pictureVO.getUrl());
                pictureForm.setLatitude(voLatitude);
                pictureForm.setAddress(voAddress);
                pictureForm.setLongitude(voLongitude);

                deadPigForm.setGroupPhotoImg(pictureForm);

                pictureVO = deadPig.getMarkPartPicture();
                pictureForm = new PicturesForm();
                pictureForm.setId(pictureVO.getId());
                pictureForm.setUrl(pictureVO.getUrl());
                pictureForm.setLatitude(voLatitude);
                pictureForm.setAddress(voAddress);
                pictureForm.setLongitude(voLongitude);

                deadPigForm.setMarkPartImg(pictureForm);

                deadPigList.add(deadPigForm);
            }

            // Only set when rows exist; with a null dataList the form carries no dead-pig list.
            claimsForm.setDeadPigList(deadPigList);

        }

        // Datum pictures without a URL are skipped; these are the only picture forms that carry a
        // sort value.
        if(datumPictureList != null && datumPictureList.size() > 0) {
            List<PicturesForm> picturesFormList = new ArrayList<>();
            PicturesForm picturesForm;
            for (PicturesVO pictures : datumPictureList) {
                if(StringUtil.isEmpty(pictures.getUrl())){
                    continue;
                }
                picturesForm = new PicturesForm();
                picturesForm.setId(pictures.getId());
                picturesForm.setUrl(pictures.getUrl());
                picturesForm.setSort(pictures.getSort());
                picturesForm.setLatitude(pictures.getLatitude());
                picturesForm.setAddress(pictures.getAddress());
                picturesForm.setLongitude(pictures.getLongitude());
                picturesFormList.add(picturesForm);
            }

            claimsForm.setDatumPictureList(picturesFormList);
        }

        // No claimsId means a new claim is created; otherwise the same form, given that id,
        // updates the existing claim.
        if(StringUtils.isEmpty(claimsId)){
            RequestManager.getInstance().addClaims(claimsForm,  getDisposeDataListener(tipDialog));
        }else{
            claimsForm.setId(Long.valueOf(claimsId));
            RequestManager.getInstance().updateClaims(claimsForm,  getDisposeDataListener(tipDialog));
        }
    }

    /**
     * 请求回调处理
     */
    private DisposeDataListener getDisposeDataListener(QMUITipDialog tipDialog){
        return new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                //将病死猪信息录入AI模型
                inputPigFace();

                Toast.makeText(ClaimsSurplusLivePigActivity.this, "保存成功",
                        Toast.LENGTH_LONG).show();
                tipDialog.dismiss();

                //-----------------------------------back to sub page-----------------------------------
                Intent intent = new Intent();
                // The fragment extra tells NavigationActivity to show the claims tab.
                intent.putExtra("fragment", R.id.navigation_claims);
                intent.setClass(ClaimsSurplusLivePigActivity.this, NavigationActivity.class);
                startActivity(intent);
            }

            @Override
            public void onFailure(Object responseObj) {
                tipDialog.dismiss();

                // The failure object is cast to OkHttpException to read its message for the toast
                // and log.
                String errorMsg = ((OkHttpException) (responseObj)).getEmsg().toString();

                Toast.makeText(ClaimsSurplusLivePigActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                LogUtility.e("errMsg",errorMsg);
            }
        };
    }

    /**
     * 将病死猪信息录入AI模型
     */
    private void inputPigFace(){
        if(deadPigList != null && deadPigList.size() > 0){
            for(DeadPigForm deadPigForm : deadPigList){
                if(deadPigForm.getIsClaims()) {
                    PicturesForm pigFace = deadPigForm.getPigFaceImg();
                    if (pigFace != null) {
                        String uuid = pigFace.getRemarks();
                        String imageUrl = pigFace.getUrl();

                        luru(imageUrl, uuid, uuid);
                    }
                }
            }
        }
    }

    /**
     * 录入
     */
    private void luru(String imageUrl, String uuid,String remark){
        // The request takes remark before uuid; here both carry the same value. Both callbacks are
        // empty, so the result of each entry is ignored.
        RequestManager.getInstance().luru(imageUrl,  remark,  uuid, new DisposeDataHandle(new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
            }

            @Override
            public void onFailure(Object responseObj) {}
        }));
    }
}
