/*
 * Shows one dead pig's details: its index, whether a problem was found and a horizontal strip of
 * its photos. When the passed video record carries an AI picture id, a second strip shows the
 * picture fetched from the server. Everything arrives as intent extras in onCreate. initView binds
 * the widgets, initData fills the index, the problem status and the first strip, and
 * getPictureById fills the second strip either directly or after the network reply. Each save
 * button hands its strip's list to saveFile, which saves the photos with a watermark of id, type,
 * time and address.
 */
package com.solbevik.pigface;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.renvonix.netlibrary.okhttp.exception.OkHttpException;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataListener;
import com.solbevik.pigface.model.PicturesVO;
import com.solbevik.pigface.net.RequestManager;
import com.solbevik.pigface.util.DateUtil;
import com.solbevik.pigface.util.SaveNetPhotoUtils;

import java.util.ArrayList;
import java.util.List;

public class DeadPigDetailActivity extends BaseAcitivity implements View.OnClickListener{

    private View backBtnView;
    private TextView pigIndexTextView;
    private TextView resultLabelTextView;
    private TextView isProblemTextView;
    private Button savePhotoBtn;
    private Button saveAiPhotoBtn;

    private GridView photoGview;
    private GridView aiPhotoGview;

    private boolean isProblem;
    private int pigIndex;
    private List<PicturesVO> deadPigPictureList = new ArrayList<PicturesVO>();
    /**
     * Starts empty and is never null. Only a successful AI picture request adds to it, and that
     * request runs once from onCreate, so it holds at most one entry.
     */
    private List<PicturesVO> aiDeadPigPictureList = new ArrayList<PicturesVO>();
    private PicturesVO pigFaceVideo;
    /**
     * Created only when an AI picture is requested, so that both network callbacks can dismiss it.
     */
    private QMUITipDialog tipDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dead_pig_detail);

        // Missing extras fall back to false, 0 and null. initData skips a null photo list, and
        // getPictureById treats a null pigFaceVideo as one without an AI picture.
        this.isProblem = getIntent().getBooleanExtra("isProblem", false);
        this.pigIndex = getIntent().getIntExtra("index", 0);
        deadPigPictureList = (List) getIntent().getSerializableExtra("deadPigPictureList");
        this.pigFaceVideo = (PicturesVO) getIntent().getSerializableExtra("pigFaceVideo");

        // initView must run first, because initData, getPictureById and the save buttons all use
        // the widgets it binds.
        initView();
        initData();
        getPictureById();
    }

    private void initView() {

        backBtnView = findViewById(R.id.back_btn);
        backBtnView.setOnClickListener(this);

        pigIndexTextView = findViewById(R.id.pig_index);
        resultLabelTextView = findViewById(R.id.ai_pigface_result_label);
        isProblemTextView = findViewById(R.id.pig_problem);

        savePhotoBtn = findViewById(R.id.save_house_img);
        savePhotoBtn.setOnClickListener(this);

        saveAiPhotoBtn = findViewById(R.id.save_house_img2);
        saveAiPhotoBtn.setOnClickListener(this);

        photoGview = findViewById(R.id.dead_pig_photo_list);
        aiPhotoGview = findViewById(R.id.ai_dead_pig_photo_list);
    }

    @Override
    public void onClick(View v) {
        // Compares view identities, since each button is bound exactly once in initView.
        if(backBtnView == v){
            finish();
        }else if (savePhotoBtn == v){
            saveFile(deadPigPictureList);
        }else if (saveAiPhotoBtn == v){
            saveFile(aiDeadPigPictureList);
        }
    }

    private void initData(){

        // Concatenating with an empty string turns the int into text. Passing the int to setText
        // directly would make it be read as a string resource id.
        pigIndexTextView.setText(pigIndex + "");
        if(isProblem){
            isProblemTextView.setText("发现问题");
            isProblemTextView.setTextColor(ContextCompat.getColor(this, R.color.warning_color));
        }else{
            isProblemTextView.setText("未发现问题");
        }

        // A null list leaves the first strip without an adapter. An empty list still runs through
        // and gives a width of 0.
        if(deadPigPictureList != null){
            /** 动态计算GridView的宽度开始 */
            // 获得GridView中列的数量
            int size = deadPigPictureList.size();
            int columnWidth = 80;
            DisplayMetrics dm = getResources().getDisplayMetrics();
            float density = dm.density;
            // The width in pixels is (80 dp column + 4 dp) per picture, times the screen density.
            // For example, 3 pictures at density 2.0 give 84 × 3 × 2 = 504 px.
            int allWidth = (int) ((columnWidth + 4) * size * density);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(allWidth, LinearLayout.LayoutParams.FILL_PARENT);
            photoGview.setLayoutParams(params);
            photoGview.setHorizontalSpacing(10);
            // 必须设置，让GridView排列"横着放的列表项"
            photoGview.setStretchMode(GridView.NO_STRETCH);
            // One column per picture puts every item in a single row, which is what makes the
            // strip horizontal.
            photoGview.setNumColumns(size);

            MyGridViewAdapterByDeadPig myGridViewAdapter = new MyGridViewAdapterByDeadPig(this, deadPigPictureList);
            photoGview.setAdapter(myGridViewAdapter);
        }
    }

    private void initAiDeadPigPictureList() {
        // Uses the same layout as the first strip in initData. On an empty list, the AI label and
        // the AI save button text are blanked instead.
        if(aiDeadPigPictureList != null && aiDeadPigPictureList.size() > 0){
            /** 动态计算GridView的宽度开始 */
            // 获得GridView中列的数量
            int size = aiDeadPigPictureList.size();
            int columnWidth = 80;
            DisplayMetrics dm = getResources().getDisplayMetrics();
            float density = dm.density;
            int allWidth = (int) ((columnWidth + 4) * size * density);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(allWidth, LinearLayout.LayoutParams.FILL_PARENT);
            aiPhotoGview.setLayoutParams(params);
            aiPhotoGview.setHorizontalSpacing(10);
            // 必须设置，让GridView排列"横着放的列表项"
            aiPhotoGview.setStretchMode(GridView.NO_STRETCH);
            aiPhotoGview.setNumColumns(size);

            MyGridViewAdapterByDeadPig myGridViewAdapter = new MyGridViewAdapterByDeadPig(this, aiDeadPigPictureList);
            aiPhotoGview.setAdapter(myGridViewAdapter);
        }else{
            // The button keeps its listener. Pressing it passes an empty list to saveFile, which
            // then saves nothing.
            resultLabelTextView.setText("");
            saveAiPhotoBtn.setText("");
        }
    }

    private void getPictureById() {
        // A missing video record, or a null or zero AI id, means no request is made. The AI strip
        // is then set up empty, which blanks its label and button.
        Long aiId = pigFaceVideo == null ? null : pigFaceVideo.getAiPictureId();
        if(aiId != null && aiId != 0){
            tipDialog = new QMUITipDialog.Builder(this)
                    .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                    .setTipWord("加载中")
                    .create();
            tipDialog.show();
            String id = String.valueOf(pigFaceVideo.getAiPictureId());
            RequestManager.getInstance().getPictureById(id, new DisposeDataListener() {
                @Override
                public void onSuccess(Object responseObj) {
                    // The reply is mapped onto a PicturesVO and added to the AI list, and the
                    // strip is rebuilt before the loading dialog closes.
                    PicturesVO data = JSONObject.toJavaObject((JSONObject)responseObj, PicturesVO.class);
                    aiDeadPigPictureList.add(data);
                    initAiDeadPigPictureList();
                    tipDialog.dismiss();
                }

                @Override
                public void onFailure(Object responseObj) {
                    tipDialog.dismiss();
                    // The failure object is cast to OkHttpException to read its message for the
                    // toast and the log.
                    String errMsg = ((OkHttpException) responseObj).getEmsg().toString();
                    Toast.makeText(DeadPigDetailActivity.this,errMsg,Toast.LENGTH_LONG).show();
                    LogUtility.e("errMsg",errMsg);
                }
            });
        }else{
            initAiDeadPigPictureList();
        }
    }

    private void saveFile(List<PicturesVO> photoList) {

        // The runtime permission check only runs from API 22 upward, that is, above LOLLIPOP.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // requestPermissions returns at once, so the save below runs in this same call
                // without waiting for the user's answer. 1 is the request code.
                ActivityCompat.requestPermissions(this, new
                        String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);//1为requestCode

            }
        }

        // A null or empty list saves nothing.
        if (photoList != null && photoList.size() > 0) {
            List<String> photoUrlLsit = new ArrayList<String>();
            List<String> watermarkLsit = new ArrayList<String>();

            // Builds two parallel lists: watermark entry i belongs to URL entry i.
            for (PicturesVO picturesVo : photoList) {
                photoUrlLsit.add(picturesVo.getUrl());
                Long id = picturesVo.getId();
                String idStr = "";
                if(id != null){
                    idStr = id.toString();
                }
                String des = "";
                if (picturesVo.getType() != null){
                    des = picturesVo.getType().getDesc();
                }
                String createTimeStr = DateUtil.date2Str(picturesVo.getCreateTime(),"yyyy-MM-dd HH:mm:ss");
                String info = picturesVo.getAddress();
                // Each watermark has four lines: the id (empty if null), the type description
                // (empty if no type), the creation time as yyyy-MM-dd HH:mm:ss, and the address.
                watermarkLsit.add(idStr + "\n" + des + "\n" + createTimeStr + "\n" + info);
            }
            SaveNetPhotoUtils.savePhoto(this, photoUrlLsit, watermarkLsit);
        }
    }
}
