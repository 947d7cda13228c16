/*
 * Lets a user record a batch of dead pigs for a claim. Each pig needs five captures: a face photo,
 * a face video, a whole-body photo, a group photo and a marked-part photo. The claim also needs a
 * row of document pictures and a claimed head count. onCreate either fills the screen from intent
 * extras for a new claim or loads an existing claim by id, and in both cases initViewData builds
 * the pig list and the sideways document grid. The save button turns the in-memory pig maps and
 * document list into a ClaimsForm, adds or updates it on the server, then reloads the claim, while
 * the next button hands the same state to ClaimsConfirmActivity. Location, address, context, the
 * document list and its grid views are static, so the static helpers and getters reach them
 * without an instance and every instance shares them.
 */
package com.solbevik.pigface;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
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
import com.solbevik.pigface.enums.PicsType;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClaimsLargeTakeDeadPigPhotoActivity extends BaseAcitivity implements View.OnClickListener {
    /**
     * One map per dead pig, holding keys such as pigFacePicture; getClaims replaces the list with
     * the server's rows, and checkDeadPig and saveClaims read the same keys.
     */
    private List<Map<String, Object>> dataList = new ArrayList<>(); // 储存死猪数据的集合
    /**
     * Shown under the pig list; it comes from the intent for a new claim or from the loaded
     * claim's insurance, and otherwise stays 0.
     */
    private int surplusInsureNum=0; // 剩余保险头数

    /**
     * Sent as the claim's progress step when saving and as lastStep to the confirm screen.
     */
    private int step = 2;
    /**
     * Empty until the claim exists; saveClaims adds when it is empty and updates when it is set,
     * and each successful save stores the returned id here.
     */
    private String claimsId;
    private String insuranceId;
    private String peasantUserId; // 养殖户Id
    /**
     * Holds the InsuranceType description text, not the enum; saveClaims maps it back with
     * EnumUtil.descOf and initViewData picks its colour by comparing descriptions.
     */
    private String type; // 保险类型

    private View backBtnView;
    private Button saveProgressBtn;
    private Button nextStepBtn;
    private ClaimsVO claimsVO;
    private String peasantName;

    /**
     * Latest fix from getLocation, as text, used as the fallback for any picture without
     * coordinates of its own; null when no fix was found.
     */
    private static String latitude;
    private static String longitude;
    /**
     * Filled later by the reverse lookup callback, so it can lag behind the coordinates; a failed
     * lookup keeps the earlier value.
     */
    private static String address;
    /**
     * Set in onCreate before getLocation and the grid setup, both of which read it statically.
     */
    private static Context mContext;

    /**
     * Document pictures whose last element is an empty PicturesVO used as the add slot; saveClaims
     * skips every entry without a URL, so that slot is never sent.
     */
    private static List<PicturesVO> datumPictureList = new ArrayList<>();
    private static HorizontalScrollView horizontalScrollView;
    private EditText claimsNumView;
    private TextView claimsNumWarning;
    private static GridView datumGridView;
    private static MyGridViewAdapterByLargeClaimsDatum myGridViewAdapter;

    /**
     * Taken from the intent or the loaded claim and passed on unchanged when saving and to the
     * confirm screen.
     */
    private boolean isLargeClaims;

    @Override
    protected void onCreate(Bundle savedInstanceStateBundle) {
        super.onCreate(savedInstanceStateBundle);
        setContentView(R.layout.activity_claims_large_take_dead_pig_photo);
        mContext = this;

        // Reset on every create because the list is static and would otherwise keep pictures from
        // an earlier instance.
        datumPictureList = new ArrayList<>();

        claimsId = getIntent().getStringExtra("claimsId");
        // No id means a new claim: header data comes from the extras and the screen is built at
        // once; otherwise getClaims builds it when the server answers.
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

    /**
     * Fills the header, the pig list and the document grid from the fields; runs once for a new
     * claim and again after each successful getClaims, building fresh adapters every time.
     */
    private void initViewData(){
        TextView mName = findViewById(R.id.peasant_name);
        mName.setText(peasantName);

        TextView mType = findViewById(R.id.type);
        mType.setText(type);

        // Because type holds a description, the colour is chosen by matching InsuranceType
        // descriptions; any other value keeps the layout's colour.
        if(InsuranceType.FATTEN.getDesc().equals(type)){
            mType.setTextColor(ContextCompat.getColor(this,R.color.fatten));
        }else if(InsuranceType.FERTILE.getDesc().equals(type)){
            mType.setTextColor(ContextCompat.getColor(this,R.color.fertile));
        }

        TextView surplusInsureNumView = findViewById(R.id.surplus_insure_num);
        surplusInsureNumView.setText(String.valueOf(surplusInsureNum)+" 只");

        // 初始化listView
        ListView deadPigListView = findViewById(R.id.dead_pig_list);
        // An empty list still shows one blank row, so a new claim starts with pig 1 ready to fill,
        // and checkDeadPig rejects that row until all five captures exist.
        if(dataList==null || dataList.size()==0){
            dataList.add(new HashMap<>());
        }

        // The adapter receives the same dataList reference that checkDeadPig, saveClaims and the
        // next step read.
        ListViewAdapterByAddLargeDeadPig simpleAdapter = new ListViewAdapterByAddLargeDeadPig(this, dataList, R.layout.dead_pig_data_list, new String[] {}, new int[] {}, deadPigListView);
        deadPigListView.setAdapter(simpleAdapter);
        deadPigListView.setFocusable(false);
        // Sizes the list to the summed height of its rows using the override below.
        this.setListViewHeightBasedOnChildren(deadPigListView);

        // Adds the add slot when there are no document pictures; when the server returns pictures,
        // getClaims appends the slot itself, so this branch is skipped.
        if(datumPictureList == null || datumPictureList.size() == 0) {
            ClaimsLargeTakeDeadPigPhotoActivity.datumPictureList.add(new PicturesVO());
        }

        // Stored statically for initDatumGridViewAdapter and the scroll handler.
        horizontalScrollView = findViewById(R.id.horizontal_scroll_view);
        datumGridView = findViewById(R.id.datum_photo_list);
        initDatumGridViewAdapter();
    }

    /**
     * Binds all three buttons to this activity's onClick and keeps the count field and its warning
     * label for checkDeadPig, saveClaims and getClaims.
     */
    private void initView(){
        this.backBtnView = this.findViewById(R.id.back_btn);
        this.backBtnView.setOnClickListener(this);

        this.saveProgressBtn = findViewById(R.id.save_progress);
        this.saveProgressBtn.setOnClickListener(this);

        this.nextStepBtn = findViewById(R.id.next_step);
        this.nextStepBtn.setOnClickListener(this);

        claimsNumView = findViewById(R.id.claims_num);
        claimsNumWarning = findViewById(R.id.claims_num_warning);
    }

    @Override
    public void onClick(View view) {
        // Both save and next return early unless checkDeadPig passes, which ensures every pig has
        // its five captures and the count field is not empty before Integer.valueOf reads it.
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
            // The pig maps travel as one JSON string, while the document list, add slot included,
            // goes as a Serializable extra.
            String deadPigListStr = JSONObject.toJSONString(dataList);
            intent.putExtra("lastStep", this.step);
            intent.putExtra("claimsId", this.claimsId);
            intent.putExtra("insuranceId", this.insuranceId);
            intent.putExtra("peasantUserId", this.peasantUserId);
            intent.putExtra("peasantName", this.peasantName);
            intent.putExtra("type", this.type);
            intent.putExtra("surplusInsureNum", this.surplusInsureNum);
            intent.putExtra("dataList", deadPigListStr);
            intent.putExtra("datumPictureList", (Serializable) datumPictureList);
            intent.putExtra("isLargeClaims", this.isLargeClaims);
            intent.putExtra("largeClaimsNum", Integer.valueOf(claimsNumView.getText().toString()));

            intent.setClass(this, ClaimsConfirmActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Loads the claim by claimsId and copies its header fields, pig rows, document pictures, count
     * and large-claim flag into this activity, then rebuilds the screen; on failure the fields
     * stay as they were and only the message is shown.
     */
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
                // Keeps the server's id as text for the later update.
                claimsId = String.valueOf(claimsVO.getId());

                // 剩余保险头数
                if (claimsVO.getInsurance() != null) {
                    surplusInsureNum = claimsVO.getInsurance().getSurplusInsuredNumber();
                }

                // Absent ids stay null so saveClaims can send null instead of parsing them.
                peasantUserId = claimsVO.getPeasantUserId() == null ? null : String.valueOf(claimsVO.getPeasantUserId());
                peasantName = claimsVO.getPeasantName();
                insuranceId = claimsVO.getInsuranceId() == null ? null : String.valueOf(claimsVO.getInsuranceId());
                type = claimsVO.getType().getDesc();

                List<DeadPigVO> claimsDeadPigList = claimsVO.getClaimsDeadPigList();
                if (claimsDeadPigList != null) {
                    // Round-trips the VO list through JSON so each pig becomes a map with the keys
                    // checkDeadPig looks for, and OrderedField keeps the fields in JSON order; a
                    // null list from the server leaves the current rows in place.
                    dataList = JSONArray.parseObject(JSON.toJSONString(claimsDeadPigList), new TypeReference<List<Map<String, Object>>>() {
                    }, Feature.OrderedField);
                }

                List<PicturesVO> datumPictureVoList = claimsVO.getDatumPictureList();
                // Only a non-empty server list replaces the static list, and it gets the empty add
                // slot appended; otherwise the current list and its slot stay.
                if(datumPictureVoList != null && datumPictureVoList.size() > 0 ) {
                    ClaimsLargeTakeDeadPigPhotoActivity.datumPictureList = datumPictureVoList;
                    ClaimsLargeTakeDeadPigPhotoActivity.datumPictureList.add(new PicturesVO());
                }

                // The count goes into the field as text, which saveClaims and the next step parse
                // back.
                claimsNumView.setText(claimsVO.getClaimNumber() + "");

                isLargeClaims = claimsVO.getIsLargeClaims();

                // Runs only after every field above is set, because it reads them to build the
                // views.
                initViewData();

                //使加载中提示框消失
                tipDialog.dismiss();
            }

            @Override
            public void onFailure(Object responseObj) {
                //使加载中提示框消失
                tipDialog.dismiss();

                // The failure object is cast to OkHttpException, and its message is both toasted
                // and logged.
                OkHttpException exceptionObj = (OkHttpException) responseObj;
                String msg = exceptionObj.getEmsg().toString();
                Toast.makeText(ClaimsLargeTakeDeadPigPhotoActivity.this, msg, Toast.LENGTH_LONG).show();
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

        // Builds the request from the current fields: ids are parsed from text, and insuranceId is
        // set only when it is not empty.
        ClaimsForm claimsForm = new ClaimsForm();
        if (StringUtil.isNotEmpty(insuranceId)) {
            claimsForm.setInsuranceId(Long.valueOf(insuranceId));
        }
        claimsForm.setPeasantUserId(peasantUserId == null ? null : Long.valueOf(peasantUserId));
        claimsForm.setStep(this.step);
        // Turns the stored description back into the InsuranceType constant.
        claimsForm.setType(EnumUtil.descOf(type, InsuranceType.class));
        claimsForm.setIsLargeClaims(isLargeClaims);
        // Reached only after checkDeadPig, so the count text is not empty here.
        claimsForm.setClaimNumber(Integer.valueOf(claimsNumView.getText().toString()));

        // 死猪基础信息
        if (dataList != null) {

            List<DeadPigForm> deadPigList = new ArrayList<DeadPigForm>();

            // Each map goes back through JSON into a DeadPigVO, and each of its five pictures is
            // copied into a PicturesForm with id and URL; checkDeadPig, run before every save,
            // ensures all five keys are present.
            for (Map<String, Object> map : dataList) {
                JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(map));

                DeadPigVO deadPigVO = jsonObject.toJavaObject(DeadPigVO.class);
                DeadPigForm deadPigForm = new DeadPigForm();

                PicturesVO pigFacePicture = deadPigVO.getPigFacePicture();
                PicturesForm pigFaceImgForm = new PicturesForm();
                pigFaceImgForm.setId(pigFacePicture.getId());
                pigFaceImgForm.setUrl(pigFacePicture.getUrl());
                // Latitude, address and longitude are read once from the face picture and reused
                // for the video and the other three photos, with any empty value replaced by the
                // static fix. For example, a face picture with no latitude but a stored address
                // gets the static latitude and keeps its own address.
                String voLatitude = pigFacePicture.getLatitude();
                if(StringUtil.isEmpty(voLatitude)){
                    pigFaceImgForm.setLatitude(latitude);
                }else{
                    pigFaceImgForm.setLatitude(voLatitude);
                }
                String voAddress = pigFacePicture.getAddress();
                if(StringUtil.isEmpty(voAddress)){
                    pigFaceImgForm.setAddress(address);
                }else{
                    pigFaceImgForm.setAddress(voAddress);
                }
                String voLongitude = pigFacePicture.getLongitude();
                if(StringUtil.isEmpty(voLongitude)){
                    pigFaceImgForm.setLongitude(longitude);
                }else{
                    pigFaceImgForm.setLongitude(voLongitude);
                }
                deadPigForm.setPigFaceImg(pigFaceImgForm);

                PicturesVO pigFaceVideo = deadPigVO.getPigFaceVideo();
                PicturesForm pigFaceVideoForm = new PicturesForm();
                pigFaceVideoForm.setId(pigFaceVideo.getId());
                pigFaceVideoForm.setUrl(pigFaceVideo.getUrl());
                if(StringUtil.isEmpty(voLatitude)){
                    pigFaceVideoForm.setLatitude(latitude);
                }else{
                    pigFaceVideoForm.setLatitude(voLatitude);
                }
                if(StringUtil.isEmpty(voAddress)){
                    pigFaceVideoForm.setAddress(address);
                }else{
                    pigFaceVideoForm.setAddress(voAddress);
                }
                if(StringUtil.isEmpty(voLongitude)){
                    pigFaceVideoForm.setLongitude(longitude);
                }else{
                    pigFaceVideoForm.setLongitude(voLongitude);
                }
                deadPigForm.setPigFaceVideo(pigFaceVideoForm);

                PicturesVO wholePigPicture = deadPigVO.getWholePigPicture();
                PicturesForm wholePigImgForm = new PicturesForm();
                wholePigImgForm.setId(wholePigPicture.getId());
                wholePigImgForm.setUrl(wholePigPicture.getUrl());
                if(StringUtil.isEmpty(voLatitude)){
                    wholePigImgForm.setLatitude(latitude);
                }else{
                    wholePigImgForm.setLatitude(voLatitude);
                }
                if(StringUtil.isEmpty(voAddress)){
                    wholePigImgForm.setAddress(address);
                }else{
                    wholePigImgForm.setAddress(voAddress);
                }
                if(StringUtil.isEmpty(voLongitude)){
                    wholePigImgForm.setLongitude(longitude);
                }else{
                    wholePigImgForm.setLongitude(voLongitude);
                }
                deadPigForm.setWholePigImg(wholePigImgForm);

                PicturesVO groupPhotoPicture = deadPigVO.getGroupPhotoPicture();
                PicturesForm groupPhotoImgForm = new PicturesForm();
                groupPhotoImgForm.setId(groupPhotoPicture.getId());
                groupPhotoImgForm.setUrl(groupPhotoPicture.getUrl());
                if(StringUtil.isEmpty(voLatitude)){
                    groupPhotoImgForm.setLatitude(latitude);
                }else{
                    groupPhotoImgForm.setLatitude(voLatitude);
                }
                if(StringUtil.isEmpty(voAddress)){
                    groupPhotoImgForm.setAddress(address);
                }else{
                    groupPhotoImgForm.setAddress(voAddress);
                }
                if(StringUtil.isEmpty(voLongitude)){
                    groupPhotoImgForm.setLongitude(longitude);
                }else{
                    groupPhotoImgForm.setLongitude(voLongitude);
                }
                deadPigForm.setGroupPhotoImg(groupPhotoImgForm);

                PicturesVO markPartPicture = deadPigVO.getMarkPartPicture();
                PicturesForm markPartImgForm = new PicturesForm();
                markPartImgForm.setId(markPartPicture.getId());
                markPartImgForm.setUrl(markPartPicture.getUrl());
                if(StringUtil.isEmpty(voLatitude)){
                    markPartImgForm.setLatitude(latitude);
                }else{
                    markPartImgForm.setLatitude(voLatitude);
                }
                if(StringUtil.isEmpty(voAddress)){
                    markPartImgForm.setAddress(address);
                }else{
                    markPartImgForm.setAddress(voAddress);
                }
                if(StringUtil.isEmpty(voLongitude)){
                    markPartImgForm.setLongitude(longitude);
                }else{
                    markPartImgForm.setLongitude(voLongitude);
                }
                deadPigForm.setMarkPartImg(markPartImgForm);

                deadPigList.add(deadPigForm);
            }

            // A null dataList sends no pig list at all, while an empty one sends an empty list.
            claimsForm.setDeadPigList(deadPigList);
        }

        // This local name shadows the static field but refers to the same list.
        List<PicturesVO> datumPictureList = ClaimsLargeTakeDeadPigPhotoActivity.datumPictureList;
        if (datumPictureList!=null && datumPictureList.size()>0){
            List<PicturesForm> picturesFormList = new ArrayList<>();

            for (PicturesVO picturesVO : datumPictureList){
                // Entries without a URL, such as the trailing add slot, are left out.
                if (StringUtil.isEmpty(picturesVO.getUrl())){
                    continue;
                }
                PicturesForm picturesForm = new PicturesForm();
                picturesForm.setId(picturesVO.getId());
                // Each document picture is tagged CLAIMS_DATUM; here every picture keeps its own
                // location, and the static fix fills only values that are empty.
                picturesForm.setType(PicsType.CLAIMS_DATUM);
                picturesForm.setUrl(picturesVO.getUrl());
                picturesForm.setSort(picturesVO.getSort());
                if(StringUtil.isEmpty(picturesVO.getLatitude())){
                    picturesForm.setLatitude(latitude);
                }else{
                    picturesForm.setLatitude(picturesVO.getLatitude());
                }
                if(StringUtil.isEmpty(picturesVO.getAddress())){
                    picturesForm.setAddress(address);
                }else{
                    picturesForm.setAddress(picturesVO.getAddress());
                }
                if(StringUtil.isEmpty(picturesVO.getLongitude())){
                    picturesForm.setLongitude(longitude);
                }else{
                    picturesForm.setLongitude(picturesVO.getLongitude());
                }
                picturesFormList.add(picturesForm);
            }

            claimsForm.setDatumPictureList(picturesFormList);
        }

        // With no id the claim is added; otherwise the id is set on the form and the claim is
        // updated. Both paths use the same listener, which stores the returned id.
        if(StringUtils.isEmpty(claimsId)){
            RequestManager.getInstance().addClaims(claimsForm, getDisposeDataListener(tipDialog));
        }else {
            claimsForm.setId(Long.valueOf(claimsId));
            RequestManager.getInstance().updateClaims(claimsForm, getDisposeDataListener(tipDialog));
        }
    }

    /**
     * Shared by add and update. On success it stores the new id and calls getClaims, which opens
     * its own loading dialog and rebuilds the screen from the saved claim; then it toasts and
     * closes this dialog.
     */
    private DisposeDataListener getDisposeDataListener(QMUITipDialog tipDialog){
        return new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {

                JSONObject jsonObject = (JSONObject) responseObj;
                ClaimsVO claimsVO = jsonObject.toJavaObject(ClaimsVO.class);
                // 重新赋值claimsId
                claimsId = claimsVO.getId().toString();
                getClaims();

                Toast.makeText(ClaimsLargeTakeDeadPigPhotoActivity.this, "进度保存成功", Toast.LENGTH_LONG).show();

                //使加载中提示框消失
                tipDialog.dismiss();
            }

            @Override
            public void onFailure(Object responseObj) {
                //使加载中提示框消失
                tipDialog.dismiss();

                // Handled like a load failure: the dialog closes, and the message is toasted and
                // logged.
                OkHttpException exceptionObj = (OkHttpException) responseObj;
                String msg = exceptionObj.getEmsg().toString();
                Toast.makeText(ClaimsLargeTakeDeadPigPhotoActivity.this, msg, Toast.LENGTH_LONG).show();
                LogUtility.e("errMsg",msg);
            }
        };
    }

    /**
     * 检测照片是否完成拍摄
     * @return
     */
    private boolean checkDeadPig(){

        // Stops at the first pig missing any of the five captures and names it in a dialog, and
        // checks the count only when every pig passes. For example, with three pigs where only the
        // second lacks a video, index 1 is passed and the dialog names pig 2.
        for(int i=0; i<dataList.size(); i++){
            Map<String, Object> map = dataList.get(i);

            if(map.get("pigFacePicture")==null || map.get("pigFaceVideo")==null || map.get("wholePigPicture")==null ||
                    map.get("groupPhotoPicture")==null || map.get("markPartPicture")==null){
                showHintDialog(i);
                return false;
            }
        }

        String claimsNum = claimsNumView.getText().toString();
        if(StringUtil.isEmpty(claimsNum)){
            claimsNumWarning.setText("请输入理赔死猪数量");
            return false;
        }
        // Clears an earlier warning once a count is given.
        claimsNumWarning.setText("");

        return true;
    }

    /**
     * Overrides the base helper: it measures each row with unspecified size and adds one divider
     * between each pair of rows. For example, three rows of 100 px with a 2 px divider give 300 +
     * 2 × 2 = 304 px.
     */
    @Override
    public void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();

        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        int len = listAdapter.getCount();
        for (int i = 0; i < len; i++) { // listAdapter.getCount()返回数据项的数目
            // Each row view is built fresh, without a recycled view, only so it can be measured.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }

    // 获取经纬度（逆编码地址）
    public static boolean getLocation() {
        // Reads the fix through GPSUtils with the static context, so mContext must be set first;
        // with no fix it clears both coordinates, leaves address as it was and returns false.
        Location location = GPSUtils.getInstance(mContext).getLocation();

        if (location == null) {
            latitude = null;
            longitude = null;
            return false;
        }

        latitude = String.valueOf(location.getLatitude());
        longitude = String.valueOf(location.getLongitude());

        // The address arrives later in this callback; the method returns true as soon as the
        // coordinates are stored, without waiting for it.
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
        // i is zero-based, so index 0 is shown as pig 1; the close listener does nothing, so the
        // dialog only informs.
        CommomDialog dialog = new CommomDialog(this, R.style.dialog, "猪"+(i+1)+"\n "
                +"未完成拍摄", new CommomDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
            }
        });

        dialog.setNegativeButton(getResources().getString(R.string.ok));
        dialog.show();
    }

    /**
     * These static getters give the last fix and address without an activity instance, and each
     * may return null.
     */
    public static String getLatitude() {
        return latitude;
    }

    public static String getLongitude() {
        return longitude;
    }

    public static String getAddress() {
        return address;
    }

    /**
     * Gives the grid one fixed-width column per picture so the whole row scrolls sideways inside
     * the scroll view. With 3 pictures on a density 2.0 screen, the width is 3 × 77 × 2 = 462 px
     * and each column is 77 × 2 = 154 px.
     */
    public static void initDatumGridViewAdapter(){
        int size = datumPictureList.size();
        int length = 77;
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        float density = dm.density;
        int gridviewWidth = (int) (size * (length) * density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        datumGridView.setLayoutParams(params); // 注意本处还要对gridview的长度进行设置，否则不能水平滑动
        datumGridView.setStretchMode(GridView.NO_STRETCH);
        // One column per picture, add slot included, keeps every picture in a single row.
        datumGridView.setNumColumns(size); // 设置列数量=列表集合数
        datumGridView.setColumnWidth((int) (length * density));

        // A new adapter is built on each call, over the same static list.
        myGridViewAdapter = new MyGridViewAdapterByLargeClaimsDatum(mContext, ClaimsLargeTakeDeadPigPhotoActivity.datumPictureList);
        datumGridView.setAdapter(myGridViewAdapter);

        // The handler scrolls on the UI thread. The 100 ms delay lets the grid lay out first, so
        // the scroll reaches the new right end where the empty slot sits.
        updateHorizontalScrollView.sendMessageDelayed(updateHorizontalScrollView.obtainMessage(), 100);
    }

    /**
     * Whatever the message holds, it scrolls the stored scroll view to its right end; the handler
     * is created once with the class and shared by all instances.
     */
    private static Handler updateHorizontalScrollView = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            horizontalScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
        }
    };
}
