/*
 * Lets a user photograph a farm's environment for an insurance application, uploads each photo to
 * Tencent COS, and then either saves progress to the server or moves on to the house-photo screen.
 * onCreate takes the applicant's name, type and user id from intent extras when lastStep is
 * nonzero; otherwise it fetches the insurance record by id and fills them from that. Both paths
 * end in initViewData, which binds environmentPhotoList to the grid. Each successful upload
 * appends to that shared list. getLocation stores device coordinates and looks up an address
 * asynchronously, and saveInsure uses these for any photo that has no location of its own.
 */
package com.solbevik.pigface;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.devil.library.media.MediaSelectorManager;
import com.devil.library.media.config.DVCameraConfig;
import com.devil.library.media.enumtype.DVMediaType;
import com.devil.library.media.listener.OnSelectMediaListener;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.renvonix.netlibrary.okhttp.exception.OkHttpException;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataHandle;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataListener;
import com.solbevik.pigface.cos.COSListener;
import com.solbevik.pigface.enums.EnumUtil;
import com.solbevik.pigface.enums.InsuranceType;
import com.solbevik.pigface.enums.PicsType;
import com.solbevik.pigface.model.ColonyHouseForm;
import com.solbevik.pigface.model.InsuranceForm;
import com.solbevik.pigface.model.InsuranceVO;
import com.solbevik.pigface.model.PicturesForm;
import com.solbevik.pigface.model.PicturesVO;
import com.solbevik.pigface.net.RequestManager;
import com.solbevik.pigface.util.GPSUtils;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.transfer.COSXMLUploadTask;
import com.tencent.cos.xml.transfer.TransferState;
import com.tencent.cos.xml.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InsureEnvironmentPhotoActivity extends BaseAcitivity implements View.OnClickListener {
    /**
     * Step number handed in by the caller; zero sends onCreate down the branch that loads the
     * insurance by insuranceId.
     */
    private int lastStep;
    private String insuranceId;
    private InsuranceVO insuranceVO;
    private String peasantUserId;
    private String name;
    private String type;
    /**
     * Filled asynchronously by the address lookup in getLocation, so it can still be null when
     * saving if the lookup has not returned or has failed.
     */
    private String address;
    /**
     * Device coordinates kept as strings; latitude stays null until a fix is obtained, and onClick
     * checks it to retry before opening the camera.
     */
    private String longitude;
    private String latitude;
    /**
     * Photos in capture order; the grid adapter reads this same list, so each addition is followed
     * by notifyDataSetChanged, and the list position becomes the sort value when saving.
     */
    private List<PicturesVO> environmentPhotoList = new ArrayList<>();
    private GridView photoGview;
    private MyGridViewAdapter photoAdapter;
    private View backBtnView;
    private View photoBtn;
    private Button saveProgressBtn;
    private Button nextStepBtn;
    /**
     * Step this screen reports both to the server in saveInsure and as lastStep to the house-photo
     * screen.
     */
    private int step = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insure_environment_photo);
        insuranceId = getIntent().getStringExtra("insuranceId");
        lastStep = getIntent().getIntExtra("lastStep", 0);
        if (lastStep != 0) { //如果当前投保已经建立
            name = getIntent().getStringExtra("name");
            type = getIntent().getStringExtra("type");
            peasantUserId = getIntent().getStringExtra("peasantUserId");
            initViewData();
        } else {
            getInsurance();
        }
        // Location is requested on every creation so coordinates are usually ready before the
        // first photo; if no fix is available here, the photo button tries again.
        getLocation();
        initView();
    }

    private void initViewData() {
        TextView mName = findViewById(R.id.peasant_name);
        mName.setText(name);
        TextView mType = findViewById(R.id.type);
        mType.setText(type);
        String fatten = InsuranceType.FATTEN.getDesc();
        String fertile = InsuranceType.FERTILE.getDesc();
        // Type text is compared with the enum descriptions; any other value keeps the layout's
        // default colour.
        if (fatten.equals(type)) {
            mType.setTextColor(ContextCompat.getColor(this, R.color.fatten));
        } else if (fertile.equals(type)) {
            mType.setTextColor(ContextCompat.getColor(this, R.color.fertile));
        }

        photoGview = findViewById(R.id.environment_photo_grid_view);
        // uploadPic refreshes photoAdapter after each upload, so this method must have run before
        // the first upload finishes.
        photoAdapter = new MyGridViewAdapter(this, environmentPhotoList);
        photoGview.setAdapter(photoAdapter);
    }

    private void initView() {
        backBtnView = findViewById(R.id.back_btn);
        backBtnView.setOnClickListener(this);
        photoBtn = findViewById(R.id.take_photo_btn);
        photoBtn.setOnClickListener(this);
        saveProgressBtn = findViewById(R.id.save_progress);
        saveProgressBtn.setOnClickListener(this);
        nextStepBtn = findViewById(R.id.next_step);
        nextStepBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (backBtnView == view) {
            finish();
        } else if (saveProgressBtn == view) {
            if (!requiredPhoto()) {
                return;
            }
            saveInsure();
        } else if (nextStepBtn == view) {
            if (!requiredPhoto()) {
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("lastStep", step);
            intent.putExtra("insuranceId", insuranceId);
            intent.putExtra("peasantUserId", peasantUserId);
            intent.putExtra("name", name);
            intent.putExtra("type", type);
            intent.putExtra("environmentNum", environmentPhotoList.size());
            // The cast works because the field is an ArrayList; the house screen receives the
            // photos taken here together with their count.
            intent.putExtra("environmentPhotoList", (Serializable) environmentPhotoList);
            intent.setClass(this, InsureHousePhotoActivity.class);
            startActivity(intent);
        } else if (photoBtn == view) {
            // If no coordinates have been stored yet, another fix is attempted, and the camera is
            // not opened while none is available.
            if (latitude == null) {
                if (!getLocation()) {
                    return;
                }
            }
            takePhoto();
        }
    }
    private void showHintDialog() {
        // The close listener is empty, so confirming triggers no further action beyond the
        // dialog's own handling.
        CommomDialog dialog = new CommomDialog(this, R.style.dialog, "必须拍摄至少一张环境图片", new CommomDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
            }
        });

        dialog.setPositiveButton(getResources().getString(R.string.ok));
        dialog.show();
    }

    /**
     * 开始拍照
     */
    private void takePhoto() {
        //构建一个专用的拍照参数设置对象
        DVCameraConfig config = MediaSelectorManager.getDefaultCameraConfigBuilder()
                //设置是否需要图片裁剪
                .needCrop(false)
                //设置裁剪比例
                .cropSize(1, 1, 200, 200)
                .mediaType(DVMediaType.PHOTO)
                .flashLightEnable(true)
                .build();

        MediaSelectorManager.openCameraWithConfig( this, config, new OnSelectMediaListener() {
            @Override
            public void onSelectMedia( List<String> li_path ) {
                // Only the first returned path is used; an empty path shows a retry toast, and a
                // path not ending in "jpg" is ignored without any message.
                String url = li_path.get(0);
                if (TextUtils.isEmpty(url)) {
                    Toast.makeText(InsureEnvironmentPhotoActivity.this, "获取照片失败，请重试", Toast.LENGTH_LONG).show();
                    return;
                }
                if (url.endsWith("jpg")) {
                    uploadPic(url);
                }
            }
        });
    }

    private void uploadPic(String url) {
        showLoadingDialog("上传图片中");
        // The object key is "environment/" plus the current time in milliseconds plus ".jpg", so
        // two uploads in the same millisecond would get the same key.
        String key = "environment/" + System.currentTimeMillis() + ".jpg";
        COSHelper.upload(null, COSHelper.COS_PATH + key, url, new COSListener() {
            @Override
            public void onStateChanged(TransferState state) {
            }
            @Override
            public void onProgress(long complete, long target) {
            }
            @Override
            public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                setLoadingText("上传图片完成");
                // The result is cast to the upload-task result to read accessUrl, which is the URL
                // stored with the photo and later sent in the form.
                COSXMLUploadTask.COSXMLUploadTaskResult uploadTaskResult = (COSXMLUploadTask.COSXMLUploadTaskResult) result;
                String imgUrl = uploadTaskResult.accessUrl;
                LogUtility.d("imageUrl", imgUrl);
                // New pictures carry a URL and the environment type. Because id, address and
                // coordinates are empty, saving falls back to the activity's current location values.
                PicturesVO picturesVO = new PicturesVO();
                picturesVO.setUrl(imgUrl);
                picturesVO.setType(PicsType.PIG_ENVIRONMENT);
                environmentPhotoList.add(picturesVO);
                // The loading dialog is closed and the grid redrawn only here; on failure the list
                // is left unchanged, so a failed upload adds nothing.
                dismissLoadingDialog();
                photoAdapter.notifyDataSetChanged();
            }
            @Override
            public void onFail(CosXmlRequest request, CosXmlClientException exception, CosXmlServiceException serviceException) {
                Toast.makeText(InsureEnvironmentPhotoActivity.this, "上传图片失败，请检测网络重试", Toast.LENGTH_LONG).show();
                dismissLoadingDialog();
            }
        });
    }

    //获取投保
    private void getInsurance() {
        QMUITipDialog tipDialog = new QMUITipDialog.Builder(this).setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING).setTipWord("加载中").create();
        tipDialog.show();
        // insuranceId comes from the intent; this branch runs only when lastStep was zero.
        RequestManager.getInstance().getInsuranceById(insuranceId, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                JSONObject jsonObject = (JSONObject) responseObj;
                insuranceVO = jsonObject.toJavaObject(InsuranceVO.class);
                peasantUserId = String.valueOf(insuranceVO.getPeasantUserId());
                name = insuranceVO.getPeasantName();
                // type is kept as the enum's description text, which saveInsure converts back with
                // EnumUtil.descOf and initViewData compares for colouring.
                type = insuranceVO.getType().getDesc();
                initViewData();
                tipDialog.dismiss();
            }
            @Override
            public void onFailure(Object responseObj) {
                tipDialog.dismiss();
                // The grid is built here too, so a photo uploaded after a failed lookup is shown.
                initViewData();
                // The failure object is cast to OkHttpException to read its error message for the
                // toast and the log.
                String message = ((OkHttpException)responseObj).getEmsg().toString();
                Toast.makeText(InsureEnvironmentPhotoActivity.this, message, Toast.LENGTH_LONG).show();
                LogUtility.e("errMsg", message);
            }
        });
    }

    private void saveInsure() {
        QMUITipDialog tipDialog = new QMUITipDialog.Builder(this).setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING).setTipWord("进度保存中").create();
        tipDialog.show();

        //封装投保表单类
        InsuranceForm insuranceForm = new InsuranceForm();
        insuranceForm.setStep(step);
        // peasantUserId must be a decimal number string here, or Long.valueOf throws
        // NumberFormatException.
        insuranceForm.setPeasantUserId(Long.valueOf(peasantUserId));
        insuranceForm.setType(EnumUtil.descOf(type, InsuranceType.class));
        //封装环境图片表单
        if (environmentPhotoList != null) {
            // Each photo is the environment picture of its own house, as the house screen holds one per house.
            List<ColonyHouseForm> colonyHouseFormList = new ArrayList<>();
            // Counter giving each photo its list position as sort order: the first photo gets 0,
            // the second 1, and so on.
            int i = 0;
            for (PicturesVO vo: environmentPhotoList) {
                PicturesForm picturesForm = new PicturesForm();
                picturesForm.setId(vo.getId());
                picturesForm.setType(PicsType.PIG_ENVIRONMENT);
                picturesForm.setUrl(vo.getUrl());
                picturesForm.setSort(i);
                String voAddress = vo.getAddress();
                // Address, latitude and longitude each fall back on their own. For example, a
                // loaded photo with a stored address but an empty latitude keeps its own address
                // and takes the device's current latitude.
                if (StringUtils.isEmpty(voAddress)) {
                    picturesForm.setAddress(address);
                } else {
                    picturesForm.setAddress(voAddress);
                }
                String voLatitude = vo.getLatitude();
                if (StringUtils.isEmpty(voLatitude)) {
                    picturesForm.setLatitude(latitude);
                } else {
                    picturesForm.setLatitude(voLatitude);
                }
                String voLongitude = vo.getLongitude();
                if (StringUtils.isEmpty(voLongitude)) {
                    picturesForm.setLongitude(longitude);
                } else {
                    picturesForm.setLongitude(voLongitude);
                }
                i++;
                ColonyHouseForm colonyHouseForm = new ColonyHouseForm();
                colonyHouseForm.setEnvironmentPictureList(Collections.singletonList(picturesForm));
                colonyHouseFormList.add(colonyHouseForm);
            }
            insuranceForm.setColonyHouseFormList(colonyHouseFormList);
        }

        //if空为新增/else为更新
        if (StringUtils.isEmpty(insuranceId)) {
            RequestManager.getInstance().addInsure(insuranceForm, getDisposeDataListener(tipDialog));
        } else {
            insuranceForm.setId(Long.valueOf(insuranceId));
            RequestManager.getInstance().updateInsure(insuranceForm, getDisposeDataListener(tipDialog));
        }
    }
    //成功提交表单回调函数
    private DisposeDataListener getDisposeDataListener(QMUITipDialog tipDialog) {
        // Used by both add and update; on success insuranceId takes the id the server returned, so
        // a second save on this screen becomes an update.
        return new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                JSONObject jsonObject = (JSONObject) responseObj;
                InsuranceVO insuranceVO = jsonObject.toJavaObject(InsuranceVO.class);
                // After the first successful add, this id is also what the next-step intent passes
                // on to the house screen.
                insuranceId = insuranceVO.getId().toString();
                Toast.makeText(InsureEnvironmentPhotoActivity.this,
                        "进度保存成功", Toast.LENGTH_LONG).show();
                tipDialog.dismiss();
            }
            @Override
            public void onFailure(Object responseObj) {
                tipDialog.dismiss();
                String message = ((OkHttpException)responseObj).getEmsg().toString();
                Toast.makeText(InsureEnvironmentPhotoActivity.this, message, Toast.LENGTH_LONG).show();
                LogUtility.e("errMsg", message);
            }
        };
    }

    private boolean requiredPhoto() {
        // Both save and next-step call this check; it shows the hint dialog and returns false when
        // the list is null or holds no photos.
        if (environmentPhotoList == null || environmentPhotoList.size() == 0) {
            showHintDialog();
            return false;
        }
        return true;
    }

    private boolean getLocation() {
        // Returns whether a fix was obtained. Coordinates are stored at once, while the address
        // arrives later through the callback, and a failed lookup leaves the previous address in
        // place.
        Location location = GPSUtils.getInstance(this).getLocation();
        if (location == null) {
            return false;
        }
        latitude = String.valueOf(location.getLatitude());
        longitude = String.valueOf(location.getLongitude());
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
}
