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
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.renvonix.netlibrary.okhttp.exception.OkHttpException;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataHandle;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataListener;
import com.solbevik.pigface.enums.EnumUtil;
import com.solbevik.pigface.enums.InsuranceType;
import com.solbevik.pigface.model.ClaimsForm;
import com.solbevik.pigface.model.ClaimsVO;
import com.solbevik.pigface.model.DeadPigForm;
import com.solbevik.pigface.model.DeadPigVO;
import com.solbevik.pigface.model.PicturesForm;
import com.solbevik.pigface.model.PicturesVO;
import com.solbevik.pigface.net.RequestManager;
import com.solbevik.pigface.util.GPSUtils;
import com.solbevik.pigface.util.StringUtil;
import com.tencent.cos.xml.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Step 2 of a normal claim: the five media of each dead pig. From here the user can save progress
 * to the server or move on to ClaimsConfirmActivity.
 */
public class ClaimsTakeDeadPigPhotoActivity extends BaseAcitivity implements View.OnClickListener {
    private List<Map<String, Object>> dataList = new ArrayList<>(); // 储存死猪数据的集合
    private int surplusInsureNum=0; // 剩余保险头数

    private int step = 2;
    private String claimsId;
    private String insuranceId;
    private String peasantUserId; // 养殖户Id
    private String type; // 保险类型

    private View backBtnView;
    private Button saveProgressBtn;
    private Button nextStepBtn;
    private ClaimsVO claimsVO;
    private String peasantName;

    /**
     * Location and context are static so the static getters, used by ListViewAdapterByAddDeadPig,
     * can reach them. They are overwritten by whichever instance ran last.
     */
    private static String latitude;
    private static String longitude;
    private static String address;
    private static Context mContext;

    private boolean isLargeClaims;

    @Override
    protected void onCreate(Bundle savedInstanceStateBundle) {
        super.onCreate(savedInstanceStateBundle);
        setContentView(R.layout.activity_claims_take_dead_pig_photo);
        mContext = this;

        claimsId = getIntent().getStringExtra("claimsId");
        // Without a claimsId this is a new claim built from intent extras. Otherwise every field
        // is loaded from the server.
        if(StringUtils.isEmpty(claimsId)) {
            insuranceId = getIntent().getStringExtra("insuranceId");
            peasantUserId = getIntent().getStringExtra("peasantUserId");
            peasantName = getIntent().getStringExtra("peasantName");
            type = getIntent().getStringExtra("type");
            surplusInsureNum = getIntent().getIntExtra("surplusInsureNum",0);
            isLargeClaims = getIntent().getBooleanExtra("isLargeClaims",false);

            initViewData();
        }else {
            getClaims();
        }

        // 获取定位
        getLocation();

        // 初始化View控件
        initView();
    }

    private void initViewData(){
        TextView mName = findViewById(R.id.peasant_name);
        mName.setText(peasantName);

        TextView mType = findViewById(R.id.type);
        mType.setText(type);

        // Types other than these two keep the layout's default text colour.
        if(InsuranceType.FATTEN.getDesc().equals(type)){
            mType.setTextColor(ContextCompat.getColor(this,R.color.fatten));
        }else if(InsuranceType.FERTILE.getDesc().equals(type)){
            mType.setTextColor(ContextCompat.getColor(this,R.color.fertile));
        }

        TextView surplusInsureNumView = findViewById(R.id.surplus_insure_num);
        surplusInsureNumView.setText(String.valueOf(surplusInsureNum)+" 只");

        // 初始化listView
        ListView deadPigListView = findViewById(R.id.dead_pig_list);
        // One empty map gives the list a first row to fill. Until its five photos are taken,
        // checkDeadPig reports it as pig 1.
        if(dataList==null || dataList.size()==0){
            dataList.add(new HashMap<>());
        }

        ListViewAdapterByAddDeadPig simpleAdapter = new ListViewAdapterByAddDeadPig(this, dataList, R.layout.dead_pig_data_list, new String[] {}, new int[] {}, deadPigListView);
        deadPigListView.setAdapter(simpleAdapter);
        deadPigListView.setFocusable(false);
        this.setListViewHeightBasedOnChildren(deadPigListView);
    }

    private void initView(){
        this.backBtnView = this.findViewById(R.id.back_btn);
        this.backBtnView.setOnClickListener(this);

        this.saveProgressBtn = findViewById(R.id.save_progress);
        this.saveProgressBtn.setOnClickListener(this);

        this.nextStepBtn = findViewById(R.id.next_step);
        this.nextStepBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if(this.backBtnView == view){
            this.finish();
        }else if(this.saveProgressBtn == view){
            if(!this.checkDeadPig()){
                return;
            }

            this.saveClaims();
        }else if(this.nextStepBtn == view){
            if(!this.checkDeadPig()){
                return;
            }

            Intent intent = new Intent();
            // Rows go to the next screen as a JSON string.
            String deadPigListStr = JSONObject.toJSONString(dataList);
            // The current step, 2, tells the confirmation screen which step it came from.
            intent.putExtra("lastStep", this.step);
            intent.putExtra("claimsId", this.claimsId);
            intent.putExtra("insuranceId", this.insuranceId);
            intent.putExtra("peasantUserId", this.peasantUserId);
            intent.putExtra("peasantName", this.peasantName);
            intent.putExtra("type", this.type);
            intent.putExtra("surplusInsureNum", this.surplusInsureNum);
            intent.putExtra("dataList", deadPigListStr);
            intent.putExtra("isLargeClaims", this.isLargeClaims);

            intent.setClass(this, ClaimsConfirmActivity.class);
            startActivity(intent);
        }
    }

    private void getClaims(){
        //显示加载中
        QMUITipDialog tipDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("加载中")
                .create();
        tipDialog.show();

        RequestManager.getInstance().getClaimsById(claimsId, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                JSONObject jsonObject = (JSONObject) responseObj;
                claimsVO = jsonObject.toJavaObject(ClaimsVO.class);
                claimsId = String.valueOf(claimsVO.getId());

                // 剩余保险头数
                if (claimsVO.getInsurance() != null) {
                    // Without an insurance object, the remaining count keeps its current value,
                    // which is 0 on this path.
                    surplusInsureNum = claimsVO.getInsurance().getSurplusInsuredNumber();
                }

                peasantUserId = claimsVO.getPeasantUserId() == null ? null : String.valueOf(claimsVO.getPeasantUserId());
                peasantName = claimsVO.getPeasantName();
                // A claim made without an insurance keeps insuranceId null, so saveClaims leaves it
                // out rather than parsing the text "null".
                insuranceId = claimsVO.getInsuranceId() == null ? null : String.valueOf(claimsVO.getInsuranceId());
                type = claimsVO.getType().getDesc();

                List<DeadPigVO> claimsDeadPigList = claimsVO.getClaimsDeadPigList();
                if (claimsDeadPigList != null) {
                    // Dead-pig rows are round-tripped through JSON into plain maps so they share
                    // one shape with rows built on this screen. OrderedField keeps the field order
                    // of the serialized objects. An empty server list leaves dataList empty, and
                    // initViewData then adds one blank row.
                    dataList = JSONArray.parseObject(JSON.toJSONString(claimsDeadPigList), new TypeReference<List<Map<String, Object>>>() {
                    }, Feature.OrderedField);
                }

                isLargeClaims = claimsVO.getIsLargeClaims();

                initViewData();

                //使加载中提示框消失
                tipDialog.dismiss();
            }

            @Override
            public void onFailure(Object responseObj) {
                //使加载中提示框消失
                tipDialog.dismiss();

                OkHttpException exceptionObj = (OkHttpException) responseObj;
                String msg = exceptionObj.getEmsg().toString();
                Toast.makeText(ClaimsTakeDeadPigPhotoActivity.this, msg, Toast.LENGTH_LONG).show();
                LogUtility.e("errMsg",msg);
            }
        });
    }

    /**
     * 保存理赔申请
     */
    private void saveClaims(){
        //显示加载中
        QMUITipDialog tipDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("进度保存中")
                .create();
        tipDialog.show();

        ClaimsForm claimsForm = new ClaimsForm();
        if (StringUtil.isNotEmpty(insuranceId)) {
            claimsForm.setInsuranceId(Long.valueOf(insuranceId));
        }
        claimsForm.setPeasantUserId(peasantUserId == null ? null : Long.valueOf(peasantUserId));
        // The step is saved with the claim as its progress marker.
        claimsForm.setStep(this.step);
        claimsForm.setType(EnumUtil.descOf(type, InsuranceType.class));
        claimsForm.setIsLargeClaims(isLargeClaims);

        // 死猪基础信息
        if (dataList != null) {

            List<DeadPigForm> deadPigList = new ArrayList<DeadPigForm>();

            for (Map<String, Object> map : dataList) {
                JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(map));

                DeadPigVO deadPigVO = jsonObject.toJavaObject(DeadPigVO.class);
                DeadPigForm deadPigForm = new DeadPigForm();

                // The five pictures are read without null checks. This relies on checkDeadPig,
                // which runs before every saveClaims call in onClick and rejects any row missing
                // one of these five keys.
                PicturesVO pigFacePicture = deadPigVO.getPigFacePicture();
                deadPigForm.setPigFaceImg(toForm(pigFacePicture, pigFacePicture));
                deadPigForm.setPigFaceVideo(toForm(deadPigVO.getPigFaceVideo(), pigFacePicture));
                deadPigForm.setWholePigImg(toForm(deadPigVO.getWholePigPicture(), pigFacePicture));
                deadPigForm.setGroupPhotoImg(toForm(deadPigVO.getGroupPhotoPicture(), pigFacePicture));
                deadPigForm.setMarkPartImg(toForm(deadPigVO.getMarkPartPicture(), pigFacePicture));

                deadPigList.add(deadPigForm);
            }

            claimsForm.setDeadPigList(deadPigList);
        }

        // Without a claimsId the claim is created. Otherwise the same form is sent as an update
        // carrying that id.
        if(StringUtils.isEmpty(claimsId)){
            RequestManager.getInstance().addClaims(claimsForm, getDisposeDataListener(tipDialog));
        }else {
            claimsForm.setId(Long.valueOf(claimsId));
            RequestManager.getInstance().updateClaims(claimsForm, getDisposeDataListener(tipDialog));
        }
    }

    private DisposeDataListener getDisposeDataListener(QMUITipDialog tipDialog){
        return new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {

                JSONObject jsonObject = (JSONObject) responseObj;
                ClaimsVO claimsVO = jsonObject.toJavaObject(ClaimsVO.class);
                // 重新赋值claimsId
                claimsId = claimsVO.getId().toString();
                getClaims();

                Toast.makeText(ClaimsTakeDeadPigPhotoActivity.this, "进度保存成功", Toast.LENGTH_LONG).show();

                //使加载中提示框消失
                tipDialog.dismiss();
            }

            @Override
            public void onFailure(Object responseObj) {
                //使加载中提示框消失
                tipDialog.dismiss();

                OkHttpException exceptionObj = (OkHttpException) responseObj;
                String msg = exceptionObj.getEmsg().toString();
                Toast.makeText(ClaimsTakeDeadPigPhotoActivity.this, msg, Toast.LENGTH_LONG).show();
                LogUtility.e("errMsg",msg);
            }
        };
    }

    /**
     * 检测照片是否完成拍摄
     * @return
     */
    private boolean checkDeadPig(){

        for(int i=0; i<dataList.size(); i++){
            Map<String, Object> map = dataList.get(i);

            // Only the first incomplete row is reported. Index i is zero-based, so i = 0 shows as
            // pig 1 in the dialog.
            if(map.get("pigFacePicture")==null || map.get("pigFaceVideo")==null || map.get("wholePigPicture")==null ||
                    map.get("groupPhotoPicture")==null || map.get("markPartPicture")==null){
                showHintDialog(i);
                return false;
            }
        }

        return true;
    }

    /**
     * The picture as a form. The pig-face picture's latitude, address and longitude are used for
     * all five media of a pig; each falls back to the current device location only when the
     * pig-face picture lacks it.
     */
    private PicturesForm toForm(PicturesVO picture, PicturesVO pigFacePicture) {
        PicturesForm form = new PicturesForm();
        form.setId(picture.getId());
        form.setUrl(picture.getUrl());
        form.setLatitude(StringUtil.isEmpty(pigFacePicture.getLatitude()) ? latitude : pigFacePicture.getLatitude());
        form.setAddress(StringUtil.isEmpty(pigFacePicture.getAddress()) ? address : pigFacePicture.getAddress());
        form.setLongitude(StringUtil.isEmpty(pigFacePicture.getLongitude()) ? longitude : pigFacePicture.getLongitude());
        return form;
    }

    // 获取经纬度（逆编码地址）
    public static boolean getLocation() {
        // This relies on mContext, which onCreate sets before calling it. Without a fix, latitude
        // and longitude become null but address keeps whatever the last successful lookup stored.
        Location location = GPSUtils.getInstance(mContext).getLocation();

        if (location == null) {
            latitude = null;
            longitude = null;
            return false;
        }

        latitude = String.valueOf(location.getLatitude());
        longitude = String.valueOf(location.getLongitude());

        // The address arrives asynchronously. A save made before the reply uses the old address
        // value. A failed lookup leaves address unchanged.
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

    /***
     * 提示的对话框
     */
    private void showHintDialog(int i){
        CommomDialog dialog = new CommomDialog(this, R.style.dialog, "猪"+(i+1)+"\n "
                +"未完成拍摄", new CommomDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
            }
        });

        dialog.setNegativeButton(getResources().getString(R.string.ok));
        dialog.show();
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
