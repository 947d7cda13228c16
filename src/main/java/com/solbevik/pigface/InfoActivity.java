/*
 * Takes a local photo path and a remark from the launching intent, shows the photo, and asks for
 * the pig's unique number. On OK the number is required, and an empty remark triggers a
 * confirmation dialog first. updatePic then uploads the file to COS, and on success luru sends the
 * resulting access URL, the remark and the number to RequestManager. One loading dialog covers
 * both steps: it opens in updatePic and closes on upload failure or in either luru callback.
 * Cancel simply finishes.
 */
package com.solbevik.pigface;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvonix.netlibrary.okhttp.exception.OkHttpException;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataHandle;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataListener;
import com.squareup.picasso.Picasso;
import com.solbevik.pigface.cos.COSListener;
import com.solbevik.pigface.net.RequestManager;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.transfer.COSXMLUploadTask;
import com.tencent.cos.xml.transfer.TransferState;

import java.io.File;

/**
 * Shows a captured photo and its remark, asks for the pig's unique number, uploads the photo
 * to COS and enters it into the pig-face AI under that number.
 */
public class InfoActivity extends BaseAcitivity implements View.OnClickListener {
    ImageView mUrl;
    EditText mUUID;
    TextView mRemark;
    Button mOK, mCancel;
    /**
     * url is the local file path, remark comes from the intent as given, and uuid is read from
     * mUUID only when OK passes validation.
     */
    String url, remark, uuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        url = getIntent().getStringExtra("url");
        remark = getIntent().getStringExtra("remark");

        // A missing path ends the activity before any view or listener is wired.
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(this, "照片获取失败，请重试", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Only paths ending in "jpg" are accepted, so "a.jpg" passes and "a.mp4" is rejected with
        // a toast.
        if (!url.endsWith("jpg")) {
            Toast.makeText(this, "暂时支持图片录入，请不要拍视频", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        mUUID = findViewById(R.id.uuid);
        mRemark = findViewById(R.id.remark);
        mRemark.setText(remark);

        mOK = findViewById(R.id.ok);
        mOK.setOnClickListener(this);

        mCancel = findViewById(R.id.cancel);
        mCancel.setOnClickListener(this);

        mUrl = findViewById(R.id.url);
        String file = "file://" + new File(url).getPath();
        Picasso.with(this).load(file).into(mUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onClick(View v) {
        if (v == mOK) {
            // An empty number stops here; nothing is uploaded and no loading dialog appears.
            if (TextUtils.isEmpty(mUUID.getText())) {
                Toast.makeText(this, "请输入猪唯一编号后再录入", Toast.LENGTH_LONG).show();
                return;
            }
            uuid = mUUID.getText().toString();
            // The dialog text treats an empty remark as a failed location lookup, and the upload
            // then starts only if the user confirms.
            if (TextUtils.isEmpty(remark)){
                showMessageDialog("地理位置获取失败，请谨慎提交！");
                return;
            }
            updatePic();
        }
        // A separate check rather than an else branch; a view is only ever one of the two buttons.
        if (v == mCancel) {
            finish();
        }
    }

    private void showMessageDialog(String msg) {
        CommomDialog dialog = new CommomDialog(this, R.style.dialog, msg, new CommomDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                // Declining just closes the dialog; the loading dialog has not been shown yet, so
                // there is nothing to dismiss.
                if (confirm) {
                    updatePic();
                }
            }
        });
        dialog.setPositiveButton(getResources().getString(R.string.but_ok));
        dialog.setNegativeButton(getResources().getString(R.string.but_cancel));
        dialog.setTitle(getResources().getString(R.string.title_tip));
        dialog.show();
    }

    private void updatePic() {

        // Stays open until the upload fails or luru reports back.
        showLoadingDialog("上传资料信息中...");
        // The timestamp gives each upload for the same number its own key. For example, number
        // "A12" at millis 1234 gives "luru/A12-1234.jpg", which is then appended to
        // COSHelper.COS_PATH.
        String cos_path = "luru/"+uuid+"-"+System.currentTimeMillis()+".jpg";
        // Uploads the local file at url to COS_PATH plus the generated key; the outcome arrives
        // through the listener.
        COSHelper.upload(null,
                COSHelper.COS_PATH + cos_path,
                url, new COSListener() {
                    @Override
                    public void onStateChanged(TransferState state) {

                    }

                    @Override
                    public void onProgress(long complete, long target) {

                    }

                    @Override
                    public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                        setLoadingText("上传图片完成...");
                        // Replaces the text set just before, so the dialog ends up showing the
                        // recognition message.
                        setLoadingText("图片识别录入猪脸身份识别平台中...");

                        // The result is cast to the upload-task type to read accessUrl, the
                        // uploaded object's address that luru sends on.
                        COSXMLUploadTask.COSXMLUploadTaskResult cosxmlResult = (COSXMLUploadTask.COSXMLUploadTaskResult) result;
                        LogUtility.d("dada",cosxmlResult.accessUrl);
                        luru(cosxmlResult.accessUrl);

                    }

                    @Override
                    public void onFail(CosXmlRequest request, CosXmlClientException exception, CosXmlServiceException serviceException) {
                        // On failure the loading dialog closes and nothing is retried; the user
                        // can press OK again.
                        Toast.makeText(InfoActivity.this, "上传图片失败，请检测网络重试...", Toast.LENGTH_LONG).show();
                        dismissLoadingDialog();
                    }
                });

    }

    /**
     * Sends the remote URL, remark and number in one request. Both outcomes dismiss the loading
     * dialog, and the activity stays open after success.
     */
    private void luru(String accessUrl) {
        RequestManager.getInstance().luru(accessUrl, remark, uuid, new DisposeDataHandle(new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                dismissLoadingDialog();
                Toast.makeText(InfoActivity.this, "录入成功", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(Object responseObj) {
                dismissLoadingDialog();
                // The failure object is cast to OkHttpException, and its message is both shown and
                // logged.
                String msg = ((OkHttpException) responseObj).getEmsg().toString();
                Toast.makeText(InfoActivity.this, "录入失败：" + msg, Toast.LENGTH_LONG).show();
                LogUtility.e("errMsg", msg);
            }
        }));
    }

}
