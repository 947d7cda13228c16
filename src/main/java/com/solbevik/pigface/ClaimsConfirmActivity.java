package com.solbevik.pigface;

import android.content.Intent;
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
import com.solbevik.pigface.enums.PicsType;
import com.solbevik.pigface.model.ClaimsForm;
import com.solbevik.pigface.model.ClaimsVO;
import com.solbevik.pigface.model.DeadPigForm;
import com.solbevik.pigface.model.DeadPigVO;
import com.solbevik.pigface.model.PicturesForm;
import com.solbevik.pigface.model.PicturesVO;
import com.solbevik.pigface.net.RequestManager;
import com.solbevik.pigface.util.StringUtil;
import com.tencent.cos.xml.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Step 3 of every claim: each pig's face is checked by the AI, and the user chooses per pig
 * whether it is claimed. A face the AI knows is a pig claimed before; its row gets "isProblem"
 * true and, under "aiPictureId", the id of the earlier picture. From here the user can save
 * progress or move on to ClaimsSurplusLivePigActivity.
 */
public class ClaimsConfirmActivity extends BaseAcitivity implements View.OnClickListener {
    private List<Map<String, Object>> dataList = new ArrayList<>(); // 死猪数据
    private List<PicturesVO> datumPictureList = new ArrayList<>(); // 大面积理赔的资料照片

    private int step = 3;
    private int lastStep;
    private String claimsId;
    private String insuranceId;
    private String peasantUserId;
    private String peasantName;
    private String type;
    private int surplusInsureNum;
    private boolean isLargeClaims;
    private int largeClaimsNum;

    private View backBtnView;
    private Button saveProgressBtn;
    private Button nextStepBtn;
    private ListView deadPigListView;
    private ListViewAdapterByClaimsConfirm simpleAdapter;

    /**
     * Number of rows whose AI check has not answered yet. The loading dialog stays until it is 0.
     */
    private int checkingNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claims_confirm);

        initView();

        claimsId = getIntent().getStringExtra("claimsId");
        lastStep = getIntent().getIntExtra("lastStep", 0);
        // A non-zero lastStep means the photo step sent the rows and the claim's fields. Otherwise
        // only claimsId came (from the claims list) and the claim is loaded from the server.
        if (lastStep != 0) {
            insuranceId = getIntent().getStringExtra("insuranceId");
            peasantUserId = getIntent().getStringExtra("peasantUserId");
            peasantName = getIntent().getStringExtra("peasantName");
            type = getIntent().getStringExtra("type");
            surplusInsureNum = getIntent().getIntExtra("surplusInsureNum", 0);
            isLargeClaims = getIntent().getBooleanExtra("isLargeClaims", false);
            largeClaimsNum = getIntent().getIntExtra("largeClaimsNum", 0);
            // Only the large claim's photo step sends datum pictures.
            List<PicturesVO> datumList = (List<PicturesVO>) getIntent().getSerializableExtra("datumPictureList");
            if (datumList != null) {
                datumPictureList = datumList;
            }
            String dataStr = getIntent().getStringExtra("dataList");
            if (StringUtil.isNotEmpty(dataStr)) {
                dataList = JSONArray.parseObject(dataStr, new TypeReference<List<Map<String, Object>>>() {
                }, Feature.OrderedField);
            }
            // Every pig starts as claimed, so each row's choice has a value before the user taps.
            for (Map<String, Object> map : dataList) {
                map.put("isClaims", true);
            }

            initViewData();
            checkPigFaces();
        } else {
            getClaims();
        }
    }

    private void initView() {
        backBtnView = findViewById(R.id.back_btn);
        backBtnView.setOnClickListener(this);

        saveProgressBtn = findViewById(R.id.save_progress);
        saveProgressBtn.setOnClickListener(this);

        nextStepBtn = findViewById(R.id.next_step);
        nextStepBtn.setOnClickListener(this);

        deadPigListView = findViewById(R.id.dead_pig_list);
        deadPigListView.setFocusable(false);
    }

    private void initViewData() {
        TextView mName = findViewById(R.id.peasant_name);
        mName.setText(peasantName);

        TextView mType = findViewById(R.id.type);
        mType.setText(type);
        if (InsuranceType.FATTEN.getDesc().equals(type)) {
            mType.setTextColor(ContextCompat.getColor(this, R.color.fatten));
        } else if (InsuranceType.FERTILE.getDesc().equals(type)) {
            mType.setTextColor(ContextCompat.getColor(this, R.color.fertile));
        }

        TextView surplusInsureNumView = findViewById(R.id.surplus_insure_num);
        surplusInsureNumView.setText(String.valueOf(surplusInsureNum) + " 只");

        simpleAdapter = new ListViewAdapterByClaimsConfirm(this, dataList, R.layout.claims_confirm_data_list,
                new String[]{}, new int[]{}, deadPigListView);
        deadPigListView.setAdapter(simpleAdapter);
        setListViewHeightBasedOnChildren(deadPigListView);
    }

    @Override
    public void onClick(View view) {
        if (backBtnView == view) {
            finish();
        } else if (saveProgressBtn == view) {
            if (!checkedAll()) {
                return;
            }
            saveClaims();
        } else if (nextStepBtn == view) {
            if (!checkedAll()) {
                return;
            }
            long claimsNum = 0;
            long notClaimsNum = 0;
            for (Map<String, Object> map : dataList) {
                if (Boolean.TRUE.equals(map.get("isClaims"))) {
                    claimsNum++;
                } else {
                    notClaimsNum++;
                }
            }

            Intent intent = new Intent();
            intent.putExtra("lastStep", step);
            intent.putExtra("claimsId", claimsId);
            intent.putExtra("insuranceId", insuranceId);
            intent.putExtra("peasantUserId", peasantUserId);
            intent.putExtra("peasantName", peasantName);
            intent.putExtra("type", type);
            intent.putExtra("surplusInsureNum", surplusInsureNum);
            // The counts are longs, as ClaimsSurplusLivePigActivity reads them with getLongExtra.
            intent.putExtra("claimsNum", claimsNum);
            intent.putExtra("notClaimsNum", notClaimsNum);
            intent.putExtra("isLargeClaims", isLargeClaims);
            intent.putExtra("largeClaimsNum", largeClaimsNum);
            intent.putExtra("datumPictureList", (Serializable) datumPictureList);
            intent.putExtra("dataList", JSONObject.toJSONString(dataList));
            intent.setClass(this, ClaimsSurplusLivePigActivity.class);
            startActivity(intent);
        }
    }

    private void getClaims() {
        final QMUITipDialog tipDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("加载中")
                .create();
        tipDialog.show();

        RequestManager.getInstance().getClaimsById(claimsId, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                JSONObject jsonObject = (JSONObject) responseObj;
                ClaimsVO claimsVO = jsonObject.toJavaObject(ClaimsVO.class);
                claimsId = String.valueOf(claimsVO.getId());

                if (claimsVO.getInsurance() != null) {
                    surplusInsureNum = claimsVO.getInsurance().getSurplusInsuredNumber();
                }
                peasantUserId = claimsVO.getPeasantUserId() == null ? null : String.valueOf(claimsVO.getPeasantUserId());
                peasantName = claimsVO.getPeasantName();
                // A claim made without an insurance keeps insuranceId null.
                insuranceId = claimsVO.getInsuranceId() == null ? null : String.valueOf(claimsVO.getInsuranceId());
                type = claimsVO.getType().getDesc();
                isLargeClaims = Boolean.TRUE.equals(claimsVO.getIsLargeClaims());
                largeClaimsNum = claimsVO.getClaimNumber() == null ? 0 : claimsVO.getClaimNumber();
                if (claimsVO.getDatumPictureList() != null) {
                    datumPictureList = claimsVO.getDatumPictureList();
                }

                List<DeadPigVO> claimsDeadPigList = claimsVO.getClaimsDeadPigList();
                dataList = new ArrayList<>();
                if (claimsDeadPigList != null) {
                    // Rows become plain maps, the shape the adapter and the next screen use.
                    dataList = JSONArray.parseObject(JSON.toJSONString(claimsDeadPigList), new TypeReference<List<Map<String, Object>>>() {
                    }, Feature.OrderedField);
                }
                // A saved choice is kept; a row without one starts as claimed.
                for (Map<String, Object> map : dataList) {
                    if (map.get("isClaims") == null) {
                        map.put("isClaims", true);
                    }
                }

                initViewData();
                tipDialog.dismiss();
                checkPigFaces();
            }

            @Override
            public void onFailure(Object responseObj) {
                tipDialog.dismiss();
                String msg = ((OkHttpException) responseObj).getEmsg().toString();
                Toast.makeText(ClaimsConfirmActivity.this, msg, Toast.LENGTH_LONG).show();
                LogUtility.e("errMsg", msg);
            }
        });
    }

    /**
     * Checks every row's face anew. A row's "isProblem" is unset until its answer comes.
     */
    private void checkPigFaces() {
        for (Map<String, Object> map : dataList) {
            map.remove("isProblem");
            map.remove("aiPictureId");
        }
        checkUncheckedPigFaces();
    }

    /**
     * Sends the rows still without an "isProblem" to the AI, one request each, under the loading
     * dialog.
     */
    private void checkUncheckedPigFaces() {
        List<Map<String, Object>> uncheckedList = new ArrayList<>();
        for (Map<String, Object> map : dataList) {
            if (map.get("isProblem") == null) {
                uncheckedList.add(map);
            }
        }
        if (uncheckedList.isEmpty()) {
            return;
        }
        checkingNum = uncheckedList.size();
        showLoadingDialog("AI识别中");
        for (Map<String, Object> map : uncheckedList) {
            checkPigFace(map);
        }
    }

    private void checkPigFace(final Map<String, Object> map) {
        DeadPigVO deadPigVO = JSON.parseObject(JSON.toJSONString(map)).toJavaObject(DeadPigVO.class);
        PicturesVO pigFacePicture = deadPigVO.getPigFacePicture();
        if (pigFacePicture == null || StringUtil.isEmpty(pigFacePicture.getUrl())) {
            // shibie sends nothing for an empty URL, so this row is counted as answered here.
            pigFaceChecked();
            return;
        }
        // The AI answers a JSON object with the matched face's uuid and remark, or false when no
        // stored face matches.
        RequestManager.getInstance().shibie(pigFacePicture.getUrl(), new DisposeDataHandle(new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                if (responseObj instanceof JSONObject) {
                    String remark = ((JSONObject) responseObj).getString("remark");
                    getAiPicture(map, remark);
                } else {
                    map.put("isProblem", false);
                    pigFaceChecked();
                }
            }

            @Override
            public void onFailure(Object responseObj) {
                String msg = ((OkHttpException) responseObj).getEmsg().toString();
                Toast.makeText(ClaimsConfirmActivity.this, "AI识别失败：" + msg, Toast.LENGTH_LONG).show();
                LogUtility.e("errMsg", msg);
                pigFaceChecked();
            }
        }));
    }

    /**
     * A matched face is a pig claimed before. The picture entered under the matched remark is the
     * one DeadPigDetailActivity shows as the AI's result.
     */
    private void getAiPicture(final Map<String, Object> map, String remark) {
        map.put("isProblem", true);
        if (StringUtil.isEmpty(remark)) {
            pigFaceChecked();
            return;
        }
        RequestManager.getInstance().getPictureByRemark(remark, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                Long aiPictureId = ((JSONObject) responseObj).getLong("id");
                if (aiPictureId != null) {
                    map.put("aiPictureId", aiPictureId);
                }
                pigFaceChecked();
            }

            @Override
            public void onFailure(Object responseObj) {
                LogUtility.e("errMsg", ((OkHttpException) responseObj).getEmsg().toString());
                pigFaceChecked();
            }
        });
    }

    private void pigFaceChecked() {
        checkingNum--;
        if (checkingNum <= 0) {
            dismissLoadingDialog();
            simpleAdapter.notifyDataSetChanged();
        }
    }

    /**
     * True when every row has its AI answer. Otherwise the rows without one are checked again and
     * the user is asked to wait.
     */
    private boolean checkedAll() {
        for (Map<String, Object> map : dataList) {
            if (map.get("isProblem") == null) {
                Toast.makeText(this, "AI识别未完成，请稍后", Toast.LENGTH_LONG).show();
                checkUncheckedPigFaces();
                return false;
            }
        }
        return true;
    }

    /**
     * 保存理赔进度
     */
    private void saveClaims() {
        final QMUITipDialog tipDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("进度保存中")
                .create();
        tipDialog.show();

        ClaimsForm claimsForm = new ClaimsForm();
        if (StringUtil.isNotEmpty(insuranceId)) {
            claimsForm.setInsuranceId(Long.valueOf(insuranceId));
        }
        claimsForm.setPeasantUserId(peasantUserId == null ? null : Long.valueOf(peasantUserId));
        claimsForm.setStep(step);
        claimsForm.setType(EnumUtil.descOf(type, InsuranceType.class));
        claimsForm.setIsLargeClaims(isLargeClaims);
        if (isLargeClaims) {
            claimsForm.setClaimNumber(largeClaimsNum);
        }

        List<DeadPigForm> deadPigList = new ArrayList<>();
        for (Map<String, Object> map : dataList) {
            DeadPigVO deadPigVO = JSON.parseObject(JSON.toJSONString(map)).toJavaObject(DeadPigVO.class);
            DeadPigForm deadPigForm = new DeadPigForm();
            deadPigForm.setId(deadPigVO.getId());
            deadPigForm.setIsClaims(deadPigVO.getIsClaims());
            deadPigForm.setIsProblem(deadPigVO.getIsProblem());

            // The face picture's location stands for all five media of the pig.
            PicturesVO pigFacePicture = deadPigVO.getPigFacePicture();
            deadPigForm.setPigFaceImg(toPicturesForm(pigFacePicture, pigFacePicture));
            PicturesForm pigFaceVideoForm = toPicturesForm(deadPigVO.getPigFaceVideo(), pigFacePicture);
            pigFaceVideoForm.setAiPictureId((Long) map.get("aiPictureId"));
            deadPigForm.setPigFaceVideo(pigFaceVideoForm);
            deadPigForm.setWholePigImg(toPicturesForm(deadPigVO.getWholePigPicture(), pigFacePicture));
            deadPigForm.setGroupPhotoImg(toPicturesForm(deadPigVO.getGroupPhotoPicture(), pigFacePicture));
            deadPigForm.setMarkPartImg(toPicturesForm(deadPigVO.getMarkPartPicture(), pigFacePicture));
            deadPigList.add(deadPigForm);
        }
        claimsForm.setDeadPigList(deadPigList);

        if (datumPictureList != null && datumPictureList.size() > 0) {
            List<PicturesForm> picturesFormList = new ArrayList<>();
            for (PicturesVO picturesVO : datumPictureList) {
                // The photo step's trailing empty slot has no URL and is not sent.
                if (StringUtil.isEmpty(picturesVO.getUrl())) {
                    continue;
                }
                PicturesForm picturesForm = toPicturesForm(picturesVO, picturesVO);
                picturesForm.setType(PicsType.CLAIMS_DATUM);
                picturesForm.setSort(picturesVO.getSort());
                picturesFormList.add(picturesForm);
            }
            claimsForm.setDatumPictureList(picturesFormList);
        }

        DisposeDataListener listener = new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                ClaimsVO claimsVO = ((JSONObject) responseObj).toJavaObject(ClaimsVO.class);
                claimsId = claimsVO.getId().toString();
                Toast.makeText(ClaimsConfirmActivity.this, "进度保存成功", Toast.LENGTH_LONG).show();
                tipDialog.dismiss();
                // Reloading gives the rows and pictures their server ids for later saves.
                getClaims();
            }

            @Override
            public void onFailure(Object responseObj) {
                tipDialog.dismiss();
                String msg = ((OkHttpException) responseObj).getEmsg().toString();
                Toast.makeText(ClaimsConfirmActivity.this, msg, Toast.LENGTH_LONG).show();
                LogUtility.e("errMsg", msg);
            }
        };
        if (StringUtils.isEmpty(claimsId)) {
            RequestManager.getInstance().addClaims(claimsForm, listener);
        } else {
            claimsForm.setId(Long.valueOf(claimsId));
            RequestManager.getInstance().updateClaims(claimsForm, listener);
        }
    }

    /**
     * A form of the picture, located where locationVO was taken. A missing picture gives an empty
     * form.
     */
    private PicturesForm toPicturesForm(PicturesVO picturesVO, PicturesVO locationVO) {
        PicturesForm picturesForm = new PicturesForm();
        if (picturesVO != null) {
            picturesForm.setId(picturesVO.getId());
            picturesForm.setUrl(picturesVO.getUrl());
            picturesForm.setType(picturesVO.getType());
        }
        if (locationVO != null) {
            picturesForm.setLatitude(locationVO.getLatitude());
            picturesForm.setLongitude(locationVO.getLongitude());
            picturesForm.setAddress(locationVO.getAddress());
        }
        return picturesForm;
    }
}
