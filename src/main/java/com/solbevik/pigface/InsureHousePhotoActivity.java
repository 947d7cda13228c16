/*
 * Runs the house-photo step of an insurance entry flow, where each colony house holds one
 * environment photo followed by pig-count photos, shown through a list adapter. Data comes either
 * from intent extras, when lastStep is non-zero, or from the server, by fetching the saved
 * insurance by id. Before saving or moving on, pics2HouseAndEnvironment splits each house's
 * combined picture list back into environment and farm lists, requiredPhoto checks them, and
 * updateAiNum totals the pig counts of the farm photos. Saving posts an add or update request,
 * while moving on converts the houses to forms and starts InsureNumConfirmActivity. Location
 * values are static and read through static getters.
 */
package com.solbevik.pigface;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.renvonix.netlibrary.okhttp.exception.OkHttpException;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataHandle;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataListener;
import com.solbevik.pigface.enums.EnumUtil;
import com.solbevik.pigface.enums.InsuranceType;
import com.solbevik.pigface.model.ColonyHouseForm;
import com.solbevik.pigface.model.ColonyHouseVO;
import com.solbevik.pigface.model.InsuranceForm;
import com.solbevik.pigface.model.InsuranceVO;
import com.solbevik.pigface.model.PicturesVO;
import com.solbevik.pigface.net.RequestManager;
import com.solbevik.pigface.util.GPSUtils;
import com.solbevik.pigface.util.StringUtil;
import com.tencent.cos.xml.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class InsureHousePhotoActivity extends BaseAcitivity implements View.OnClickListener {

    private View backBtnView;
    /**
     * 保存进度
     */
    private Button saveProgressBtn;
    /**
     * 下步按钮
     */
    private Button nextStepBtn;

    private InsuranceVO insuranceVO;

    private String peasantUserId;

    private String insuranceId;

    private String name;

    private String type;

    /**
     * Sum of getPigAiNumber over every farm photo of every house, recomputed by updateAiNum; a
     * server load first sets it to the stored AI number.
     */
    private int aiNum;

    /**
     * This screen's place in the flow, sent as the saved step and as lastStep to the next screen.
     */
    private int step = 3;

    /**
     * Zero means no earlier step handed over data, so onCreate loads the insurance by insuranceId
     * instead.
     */
    private int lastStep;

    /**
     * Static, so the static getLocation can set these and the static getters can return the last
     * values from any instance.
     */
    private static String latitude;

    private static String longitude;

    private static String address;

    /**
     * Each house's picturesVOList keeps the environment photo at index 0 followed by farm photos;
     * pics2HouseAndEnvironment rebuilds the separate environment and farm lists from it.
     */
    private List<ColonyHouseVO> colonyHouseVOList = new ArrayList<>();

    /**
     * Set in onCreate before getLocation runs, because the static getLocation has no other context
     * to hand to GPSUtils.
     */
    private static Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insure_house_photo);
        this.mContext = getApplicationContext();
        insuranceId = getIntent().getStringExtra("insuranceId");
        lastStep = getIntent().getIntExtra("lastStep",0);
        // A non-zero lastStep means the previous screen passed the farmer details, so the houses
        // are built locally; otherwise everything is fetched and initViewData runs in the request
        // callback.
        if (0 != lastStep){
            name = getIntent().getStringExtra("name");
            type = getIntent().getStringExtra("type");
            peasantUserId = getIntent().getStringExtra("peasantUserId");
            colonyHouseVOList = new ArrayList<>();
            // 初始化: one house per environment photo handed on by the environment step, else one blank house
            List<PicturesVO> environmentPhotoList = (List<PicturesVO>) getIntent().getSerializableExtra("environmentPhotoList");
            if (environmentPhotoList == null) {
                initColonyHouseList(colonyHouseVOList);
            } else {
                for (PicturesVO environmentPhoto : environmentPhotoList) {
                    initColonyHouseList(colonyHouseVOList);
                    // Index 0 of the combined list is the environment slot, so the handed-on photo
                    // replaces the blank one there; e.g. three photos give three houses. The
                    // separate environment list keeps its blank entry until
                    // pics2HouseAndEnvironment rebuilds it.
                    colonyHouseVOList.get(colonyHouseVOList.size() - 1).getPicturesVOList().set(0, environmentPhoto);
                }
            }
            initViewData();
        } else {
            getInsurance();
        }
        // Runs after both branches and depends on mContext having been set above.
        getLocation();
        initView();
    }

    /**
     * Appends one house whose combined list is [environment, farm], both blank PicturesVO objects;
     * the same objects are held by the separate lists and by the combined list.
     */
    public static void initColonyHouseList(List<ColonyHouseVO> mColonyHouseVOList){
            // 初始化环境照和圈猪照各一张
            ColonyHouseVO colonyHouseVO = new ColonyHouseVO();
            // 圈猪照
            List<PicturesVO> housePhotoList = new ArrayList<>();
            housePhotoList.add(new PicturesVO());
            // 环境照
            List<PicturesVO> environmentPhotoList = new ArrayList<>();
            environmentPhotoList.add(new PicturesVO());
            colonyHouseVO.setFarmPictureList(housePhotoList);
            colonyHouseVO.setEnvironmentPictureList(environmentPhotoList);
            List<PicturesVO> picturesVOList = new ArrayList<>();
            picturesVOList.addAll(environmentPhotoList);
            picturesVOList.addAll(housePhotoList);
            colonyHouseVO.setPicturesVOList(picturesVOList);
            mColonyHouseVOList.add(colonyHouseVO);
    }

    private void initView(){
        backBtnView = findViewById(R.id.back_btn);
        backBtnView.setOnClickListener(this);
        saveProgressBtn = findViewById(R.id.save_progress);
        saveProgressBtn.setOnClickListener(this);
        nextStepBtn = findViewById(R.id.next_step);
        nextStepBtn.setOnClickListener(this);
    }

    private void initViewData(){
        TextView mName = findViewById(R.id.peasant_name);
        mName.setText(name);
        TextView mType = findViewById(R.id.type);
        mType.setText(type);
        String fatten = InsuranceType.FATTEN.getDesc();
        String fertile = InsuranceType.FERTILE.getDesc();
        // Colours the type label only when it matches one of the two insurance descriptions; any
        // other text keeps the layout's colour.
        if (fatten.equals(type)){
            mType.setTextColor(ContextCompat.getColor(this, R.color.fatten));
        } else if (fertile.equals(type)){
            mType.setTextColor(ContextCompat.getColor(this, R.color.fertile));
        }

        ListView colonyHouseListView = findViewById(R.id.colony_house_list);
        final ListViewAdapterByAddColonyHouse colonyHouseAdapter = new ListViewAdapterByAddColonyHouse(this, colonyHouseVOList);
        colonyHouseListView.setAdapter(colonyHouseAdapter);
        colonyHouseListView.setFocusable(false);
        setListViewHeightBasedOnChildren(colonyHouseListView);
    }

    @Override
    public void onClick(View view) {
        if (backBtnView == view){
            finish();
        } else if(saveProgressBtn == view){
            // 校验照片
            if (!requiredPhoto()){
                return;
            }
            saveInsure();
        } else if (nextStepBtn == view){
            if (!requiredPhoto()){
                return;
            }
            // Must follow requiredPhoto, since updateAiNum reads the farm lists that requiredPhoto
            // just rebuilt.
            updateAiNum();
            Intent intent = new Intent();
            // Passing step 3 as lastStep makes the next screen read every extra set here.
            intent.putExtra("lastStep",step);
            intent.putExtra("insuranceId",insuranceId);
            intent.putExtra("peasantUserId", peasantUserId);
            intent.putExtra("name", name);
            intent.putExtra("type", type);
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude",longitude);
            intent.putExtra("address", address);
            intent.putExtra("aiNum", aiNum);
            // Round-trips through JSON so ColonyHouseVO fields map by name onto ColonyHouseForm,
            // giving a list that can be put in the intent as Serializable.
            List<ColonyHouseForm> colonyHouseForms = JSONObject.parseArray(JSON.toJSONString(colonyHouseVOList),
                    ColonyHouseForm.class);
            intent.putExtra("colonyHouseFormList", (Serializable) colonyHouseForms);
            intent.putExtra("colonyHouseNum", colonyHouseForms.size());
            intent.setClass(this, InsureNumConfirmActivity.class);
            startActivity(intent);
        }
    }

    private void getInsurance(){
        QMUITipDialog tipDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("加载中")
                .create();
        tipDialog.show();
        RequestManager.getInstance().getInsuranceById(insuranceId, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                JSONObject jsonObject = (JSONObject) responseObj;
                insuranceVO = jsonObject.toJavaObject(InsuranceVO.class);
                peasantUserId = String.valueOf(insuranceVO.getPeasantUserId());
                name = insuranceVO.getPeasantName();
                type = insuranceVO.getType().getDesc();
                aiNum = insuranceVO.getAiNumber();
                // Replaces the list wholesale, so initViewData has to run afterwards to bind a new
                // adapter to it.
                colonyHouseVOList = insuranceVO.getColonyHouseVOList();
                for (ColonyHouseVO colonyHouseVO : colonyHouseVOList) {
                    // Rebuilds each combined list as environment photos, then farm photos, then
                    // one blank entry at the end.
                    List<PicturesVO> picturesVOList = new ArrayList<>();
                    picturesVOList.addAll(colonyHouseVO.getEnvironmentPictureList());
                    picturesVOList.addAll(colonyHouseVO.getFarmPictureList());
                    // This trailing blank entry is the one pics2HouseAndEnvironment leaves out
                    // through its upper bound of size - 1.
                    picturesVOList.add(new PicturesVO());
                    colonyHouseVO.setPicturesVOList(picturesVOList);
                }
                initViewData();
                tipDialog.dismiss();
            }

            @Override
            public void onFailure(Object responseObj) {
                tipDialog.dismiss();
                OkHttpException okHttpException = (OkHttpException) responseObj;
                // The failure object is cast to OkHttpException and its message is both shown and
                // logged.
                String errMsg = okHttpException.getEmsg().toString();
                Toast.makeText(InsureHousePhotoActivity.this, errMsg, Toast.LENGTH_LONG).show();
                LogUtility.e("errMsg", errMsg);
            }
        });
    }

    private void saveInsure(){
        QMUITipDialog tipDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("进度保存中")
                .create();
        tipDialog.show();
        InsuranceForm insuranceForm = new InsuranceForm();
        // Long.valueOf needs peasantUserId to hold a numeric string.
        insuranceForm.setPeasantUserId(Long.valueOf(peasantUserId));
        insuranceForm.setStep(step);
        // Turns the displayed type description back into its InsuranceType constant.
        insuranceForm.setType(EnumUtil.descOf(type, InsuranceType.class));
        // 计算ai数量
        updateAiNum();
        insuranceForm.setAiNumber(aiNum);
        List<ColonyHouseForm> colonyHouseForms = JSONObject.parseArray(JSON.toJSONString(colonyHouseVOList),
                ColonyHouseForm.class);
        insuranceForm.setColonyHouseFormList(colonyHouseForms);
        // No id yet means the insurance was never stored, so it is created; otherwise the stored
        // record is updated with this id.
        if (StringUtils.isEmpty(insuranceId)){
            RequestManager.getInstance().addInsure(insuranceForm, getDisposeDataListener(tipDialog));
        } else {
            insuranceForm.setId(Long.valueOf(insuranceId));
            RequestManager.getInstance().updateInsure(insuranceForm, getDisposeDataListener(tipDialog));
        }
    }

    /**
     * 获取请求监听器
     */
    private DisposeDataListener getDisposeDataListener(final QMUITipDialog tipDialog){
        return new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                JSONObject jsonObject = (JSONObject) responseObj;
                InsuranceVO insuranceVO = jsonObject.toJavaObject(InsuranceVO.class);
                // Keeping the returned id sends later saves to updateInsure; getInsurance then
                // reloads the record and rebuilds the list from the server copy.
                insuranceId = insuranceVO.getId().toString();
                getInsurance();
                Toast.makeText(InsureHousePhotoActivity.this, "进度保存成功", Toast.LENGTH_LONG).show();
                tipDialog.dismiss();
            }

            @Override
            public void onFailure(Object responseObj) {
                tipDialog.dismiss();
                OkHttpException okHttpException = (OkHttpException) responseObj;
                String errMsg = okHttpException.getEmsg().toString();
                Toast.makeText(InsureHousePhotoActivity.this, errMsg, Toast.LENGTH_LONG).show();
                LogUtility.e("errMsg", errMsg);
            }
        };
    }

    /**
     * 照片必填
     */
    private boolean requiredPhoto(){
        // 分解圈猪照和环境照
        pics2HouseAndEnvironment();
        // 1-based house number used in the hint message.
        int index = 1;
        for (ColonyHouseVO colonyHouseVO : colonyHouseVOList) {
            // Stops at the first house missing a photo, so only that house is reported.
            if (StringUtil.isEmpty(colonyHouseVO.getEnvironmentPictureList().get(0).getUrl())) {
                showHintDialog(index, "环境照片");
                return false;
            }
            // An empty farm list makes get(0) throw, and the catch reports that case as a missing
            // count photo as well.
            try {
                List<PicturesVO> farmPictureList = colonyHouseVO.getFarmPictureList();
                if (StringUtil.isEmpty(farmPictureList.get(0).getUrl())){
                    showHintDialog(index, "点数照片");
                    return false;
                }
            } catch (Exception e) {
                showHintDialog(index, "点数照片");
                return false;
            }
            index ++;
        }
        return true;
    }

    /**
     * 获取位置信息
     */
    public static boolean getLocation() {
        // Reads the current fix from GPSUtils using the stored application context.
        Location location = GPSUtils.getInstance(mContext).getLocation();
        // Without a fix, false is returned and the static coordinates and address keep their
        // earlier values.
        if(location == null){
            return false;
        }
        latitude = String.valueOf(location.getLatitude()); // 获取纬度
        longitude = String.valueOf(location.getLongitude());// 获取经度
        // The address is filled in asynchronously, so getAddress returns the previous value until
        // the reply arrives; a failed lookup leaves it unchanged.
        RequestManager.getInstance().getAddress(latitude, longitude, new DisposeDataHandle(new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                JSONObject jsonObject = (JSONObject) responseObj;
                address = jsonObject.getString("address");
            }

            @Override
            public void onFailure(Object responseObj) {

            }
        }));
        return true;
    }

    /**
     * 提示框
     */
    private void showHintDialog(int index, String msg){
        // Message reads as house number N must have at least one photo of the given kind; closing
        // the dialog does nothing further.
        CommomDialog dialog = new CommomDialog(this, R.style.dialog,
                "圈舍" + index + " 必须拍摄至少一张 " + msg, new CommomDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
            }
        });
        dialog.setPositiveButton(getResources().getString(R.string.ok));
        dialog.show();
    }

    /**
     * 更新AI数量
     */
    private void updateAiNum(){
        // Reset first so that repeated calls do not accumulate; e.g. two houses whose farm photos
        // count 4 and 6, and 5, give 15.
        aiNum = 0;
        for (ColonyHouseVO colonyHouseVO : colonyHouseVOList) {
            List<PicturesVO> picturesVOList = colonyHouseVO.getFarmPictureList();
            for (PicturesVO picturesVO : picturesVOList) {
                aiNum += picturesVO.getPigAiNumber();
            }
        }
    }

    /**
     * 分解圈猪照和环境照
     */
    private void pics2HouseAndEnvironment(){
        for (ColonyHouseVO colonyHouseVO : colonyHouseVOList) {
            List<PicturesVO> picturesVOList = colonyHouseVO.getPicturesVOList();
            // 第一张为环境照
            colonyHouseVO.setEnvironmentPictureList(picturesVOList.subList(0,1));
            // The upper bound size - 1 skips the final entry; for [env, farm1, farm2, blank] of
            // size 4 the farm list becomes [farm1, farm2].
            colonyHouseVO.setFarmPictureList(picturesVOList.subList(1, picturesVOList.size() - 1));
        }
    }

    public static String getLatitude() {
        return latitude;
    }

    public static String getLongitude() {
        return longitude;
    }

    public static String getAddress() {
        return address;
    }
}
