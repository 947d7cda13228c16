/*
 * Backs a grid of claim-document photo slots, where each PicturesVO in the shared list becomes one
 * cell that either shows its uploaded image, opening the detail screen on tap, or offers a
 * take-photo entry. A tap on that entry needs the host activity to have a latitude; the user then
 * shoots one photo or picks several from the gallery. Each chosen file goes to uploadPic, whose
 * success callback fills the slot with the access URL and location and appends a new empty
 * PicturesVO as the next slot. Gallery picks are uploaded one at a time on a worker thread that
 * waits on countDownLatch, which the upload callbacks release. Every list change ends in
 * mNotifyDataSetChanged, so the grid and the activity's adapter setup refresh together.
 */
package com.solbevik.pigface;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.devil.library.media.MediaSelectorManager;
import com.devil.library.media.config.DVCameraConfig;
import com.devil.library.media.enumtype.DVMediaType;
import com.devil.library.media.listener.OnSelectMediaListener;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.solbevik.pigface.cos.COSListener;
import com.solbevik.pigface.enums.PicsType;
import com.solbevik.pigface.model.PicturesVO;
import com.solbevik.pigface.util.GlideEngine;
import com.solbevik.pigface.util.StringUtil;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.transfer.COSXMLUploadTask;
import com.tencent.cos.xml.transfer.TransferState;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * 大理赔里理赔资料的图片适配器
 */
public class MyGridViewAdapterByLargeClaimsDatum extends BaseAdapter {
    private LayoutInflater mlayoutInflater;
    /**
     * Cast to Activity for the pickers and to ClaimsLargeTakeDeadPigPhotoActivity for the loading
     * dialog, so the adapter only works when built with that activity.
     */
    private Context mContext;  //操作Activity
    /**
     * Mutated in place: uploads fill slots and append an empty one, deletes clear or remove slots,
     * and the whole list is handed to the detail screen.
     */
    private List<PicturesVO> mData;  //数据列表
    private Bitmap bitmap = null;
    /**
     * Written by uploadPic and its success callback and read later by the two handlers, so a
     * handler shows whatever text was last written when its message runs.
     */
    private String mMessage;  //loading message
    /**
     * Recreated for each gallery file just before uploadPic, and counted down by either upload
     * callback. A camera upload counts down whatever latch is left, and counting down a released
     * latch has no effect.
     */
    private CountDownLatch countDownLatch;  //异步转同步

    /**
     * Keeps the caller's list reference, so changes made by either side are seen by the other.
     */
    public MyGridViewAdapterByLargeClaimsDatum(Context context, List<PicturesVO> data_list) {
        this.mContext = context;
        this.mlayoutInflater = LayoutInflater.from(context);
        this.mData = data_list;
    }

    @Override
    public int getCount() {
        // A null list yields zero cells, so getView is never asked for a position.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = mlayoutInflater.inflate(R.layout.datum_photo_data_list, null);
            holder = new ViewHolder();
            holder.photoImageView = convertView.findViewById(R.id.image);
            holder.deleteImageView = convertView.findViewById(R.id.delete);
            holder.takePhotoTextView = convertView.findViewById(R.id.take_photo);
            holder.labelTextView = convertView.findViewById(R.id.datum_photo_label);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PicturesVO picturesVO = mData.get(position);
        // Slots without a URL show no delete icon.
        if (StringUtil.isEmpty(picturesVO.getUrl())) {
            holder.deleteImageView.setImageDrawable(null);
        }

        // Labels are 1-based: position 0 shows the datum_photo string followed by 1.
        holder.labelTextView.setText(mContext.getResources().getString(R.string.datum_photo) + (position + 1));

        PicturesVO vo = mData.get(position);
        if (vo != null && StringUtil.isNotEmpty(vo.getUrl())) {
            Glide.with(mContext).load(vo.getUrl()).into(holder.photoImageView);
            holder.photoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 跳转到图片详情页
                    Intent intent = new Intent();
                    intent.setClass(mContext, ImageDetailsActivity.class);
                    intent.putExtra("imagePosition", position);
                    intent.putExtra("imageCount", mData.size() - 1);
                    // The cast only succeeds if the list object is Serializable, as an ArrayList
                    // is.
                    intent.putExtra("picturesVOList", (Serializable) mData);
                    mContext.startActivity(intent);
                }
            });
        } else {
            holder.takePhotoTextView.setText(R.string.datum_photo);
            // A recycled cell drops the photo and its listener, so taps reach the take-photo text.
            Glide.with(mContext).clear(holder.photoImageView);
            holder.photoImageView.setOnClickListener(null);
            holder.photoImageView.setClickable(false);
        }

        // Every cell, filled or not, gets the take-photo listener, and its upload goes into this
        // position.
        clickTextViewToTakePhoto(position, holder.takePhotoTextView);

        holder.deleteImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is deleted until the user confirms in showHintDialog.
                showHintDialog(position);
            }
        });

        return convertView;
    }

    /**
     * 点击拍照TextView选中图片
     *
     * @param index        图片位置
     * @param textView     拍照TextView
     */
    private void clickTextViewToTakePhoto(final int index,final TextView textView) {
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //获取地理位置信息
                String latitude = ClaimsLargeTakeDeadPigPhotoActivity.getLatitude();
                // With no latitude yet, getLocation is called and the tap ends either way: false
                // returns early and true falls out of the if with nothing left to do, so the user
                // must tap again once a position is known.
                if (latitude == null) {
                    //未获取位置
                    if (!ClaimsLargeTakeDeadPigPhotoActivity.getLocation()) {
                        return;
                    }
                } else {
                    // Item 0 leads to the camera and item 1 to the gallery, matching the which
                    // values handled below.
                    String[] items = new String[]{"\u62cd\u7167", "\u4ece\u76f8\u518c\u4e2d\u9009\u62e9"};
                    QMUIDialog.CheckableDialogBuilder checkableDialogBuilder = new QMUIDialog.CheckableDialogBuilder(mContext)
                            .addItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        // 拍照
                                        takePhoto(index);
                                    } else if (which == 1) {
                                        // 从相册中选择
                                        selectPhoto(index);
                                    }
                                    // The dialog closes after the chosen picker has been started.
                                    dialog.dismiss();
                                }
                            });
                    checkableDialogBuilder.show();
                }
            }
        });
    }

    /**
     * 从相册中选择
     */
    private void selectPhoto(final int index) {
        // Allows 1 to 100 images with no camera tile and no preview, and moves the uploads to a
        // worker thread because each await blocks until its upload finishes, which must not happen
        // on the main thread.
        PictureSelector.create((Activity) mContext)
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(GlideEngine.createGlideEngine())
                .maxSelectNum(100)
                .minSelectNum(1)
                .imageSpanCount(4)
                .isPreviewImage(false)
                .isCamera(false)
                .selectionMode(PictureConfig.MULTIPLE)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(final List<LocalMedia> result) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Must come before the Looper.myLooper call below, which returns
                                // null on a thread without a prepared Looper.
                                Looper.prepare();
                                // The first file goes to the tapped slot, each later one to the
                                // empty slot at the end of the list. For example, with index 2 and
                                // three pictures, the slots are 2, 3 and 4.
                                int nowIndex = index;
                                // 上传图片到服务器之后，得到accessUrl，再显示图片
                                for (LocalMedia localMedia : result) {
                                    String path = localMedia.getRealPath();
                                    // Assigned before uploadPic so that upload's callbacks count
                                    // down this latch and no earlier one.
                                    countDownLatch = new CountDownLatch(1);
                                    // uploadPic reaches the loading dialog through
                                    // messageShowHandler, so calling it from this worker thread
                                    // still shows the dialog on the handler's thread.
                                    uploadPic(path, nowIndex);
                                    // The loop moves on only when an upload callback counts down
                                    // or the thread is interrupted; an interrupt skips the wait
                                    // for this file only.
                                    try {
                                        // 等待子线程执行(await)完成后，在进入下一次循环
                                        countDownLatch.await();
                                    } catch (InterruptedException e) {
                                        // 中断状态被清除
                                        e.printStackTrace();
                                    }
                                    // Only a successful upload appends an empty slot, so after a
                                    // failed one the next file takes the slot it left empty.
                                    nowIndex = mData.size() - 1;
                                }
                                // The uploads are done, so the loop below returns at once and the
                                // thread ends.
                                Looper.myLooper().quitSafely();
                                // (又叫消息轮询)将当前线程转化为监听某条消息队列的循环模式
                                Looper.loop();
                            }
                        }).start();
                    }

                    // Cancelling the gallery uploads nothing and leaves the list unchanged.
                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * 拍照
     */
    private void takePhoto(final int index) {
        // Opens the camera for an uncropped photo and uploads the first returned path into the
        // tapped slot.
        DVCameraConfig cameraConfig = MediaSelectorManager.getDefaultCameraConfigBuilder()
                .needCrop(false)/*是否裁剪*/
                .cropSize(1, 1, 200, 200)/*裁剪宽高比*/
                .mediaType(DVMediaType.PHOTO)/*媒体类型*/
                .minDuration(10).maxDuration(15)/*最小最大录制时长*/
                .flashLightEnable(true)/*开关闪光灯*/
                .build();
        MediaSelectorManager.openCameraWithConfig((Activity) mContext,
                cameraConfig, new OnSelectMediaListener() {
                    @Override
                    public void onSelectMedia(List<String> li_path) {
                        String url = li_path.get(0);
                        // TextUtils.isEmpty treats null and an empty path alike, so either shows a
                        // long failure toast and stops.
                        if (TextUtils.isEmpty(url)) {
                            Toast.makeText(mContext, "\u83b7\u53d6\u7167\u7247\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Paths ending in anything but jpg or mp4, for example .png or .jpeg, are
                        // dropped without a message.
                        if (url.endsWith("jpg") || url.endsWith("mp4")) {
                            uploadPic(url, index);
                        }
                    }
                });
    }

    /**
     * 上传图片到腾讯COS
     */
    private void uploadPic(String url, final int position) {
        // The text joins the type description, the 1-based slot number and a suffix; for position
        // 2 the number shown is 3.
        mMessage = PicsType.CLAIMS_DATUM.getDesc() + (position + 1) + "\u4e0a\u4f20\u56fe\u7247\u4e2d";
        // Handlers made with the no-argument constructor post to the thread that built the
        // adapter, so this works when called from the gallery worker thread.
        messageShowHandler.sendMessage(messageShowHandler.obtainMessage());
        // 描述图片的名字
        String fileName = "datum/" + System.currentTimeMillis();
        if (url.endsWith("mp4")) {
            fileName += ".mp4";
        } else {
            fileName += ".jpg";
        }
        // Cast before the upload starts, so a host of any other type throws ClassCastException
        // here and nothing is uploaded.
        final ClaimsLargeTakeDeadPigPhotoActivity activity = (ClaimsLargeTakeDeadPigPhotoActivity) mContext;
        COSHelper.upload(null, COSHelper.COS_PATH + fileName, url, new COSListener() {
            @Override
            public void onStateChanged(TransferState state) {

            }

            @Override
            public void onProgress(long complete, long target) {
            }

            @Override
            public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                mMessage = PicsType.CLAIMS_DATUM.getDesc() + (position + 1) + "\u4e0a\u4f20\u56fe\u7247\u5b8c\u6210";
                // messageSetHandler only updates the text of the dialog already shown instead of
                // opening a new one.
                messageSetHandler.sendMessage(messageSetHandler.obtainMessage());
                COSXMLUploadTask.COSXMLUploadTaskResult uploadTaskResult =
                        (COSXMLUploadTask.COSXMLUploadTaskResult) result;
                // accessUrl is the address stored in the slot and later loaded by Glide in
                // getView.
                String imageUrl = uploadTaskResult.accessUrl;
                LogUtility.d("imageUrl", imageUrl);

                PicturesVO picturesVO = mData.get(position);
                picturesVO.setType(PicsType.CLAIMS_DATUM);
                picturesVO.setUrl(imageUrl);
                // Location comes from the activity's static getters when the upload completes, not
                // when the photo was picked.
                picturesVO.setLatitude(ClaimsLargeTakeDeadPigPhotoActivity.getLatitude());
                picturesVO.setLongitude(ClaimsLargeTakeDeadPigPhotoActivity.getLongitude());
                picturesVO.setAddress(ClaimsLargeTakeDeadPigPhotoActivity.getAddress());
                // sort is the 0-based slot index.
                picturesVO.setSort(position);
                // 上传成功，增加选项
                mData.add(new PicturesVO());
                // Released only after the empty slot is appended, because the gallery thread reads
                // mData.size() as soon as await returns and needs that new slot as its next
                // target.
                if (countDownLatch != null) {
                    // 子线程执行完成一次，计时器就-1 (countDown常用于子线程执行完成之后调用)
                    countDownLatch.countDown();
                }
                // Dismissed after each upload; the next gallery file shows it again through
                // messageShowHandler.
                activity.dismissLoadingDialog();
                mNotifyDataSetChanged();
            }

            @Override
            public void onFail(CosXmlRequest request, CosXmlClientException exception, CosXmlServiceException serviceException) {
                // A failure appends no slot, so the target stays empty and the next gallery file
                // reuses it; the latch is still released so the loop goes on.
                Toast.makeText(mContext, "\u4e0a\u4f20\u56fe\u7247\u5931\u8d25\uff0c\u8bf7\u68c0\u6d4b\u7f51\u7edc\u91cd\u8bd5", Toast.LENGTH_LONG).show();
                if (countDownLatch != null) {
                    // 子线程执行完成一次，计时器就-1 (countDown常用于子线程执行完成之后调用)
                    countDownLatch.countDown();
                }
                activity.dismissLoadingDialog();
            }
        });
    }

    // 显示数据Handler，显示loadingDialog
    private Handler messageShowHandler = new Handler() {
        // Both handlers ignore the Message and read mMessage when they run.
        @Override
        public void handleMessage(Message msg) {
            ClaimsLargeTakeDeadPigPhotoActivity activity = (ClaimsLargeTakeDeadPigPhotoActivity) mContext;
            activity.showLoadingDialog(mMessage);
        }
    };

    // 设置数据Handler，通过mMessage设置loadingDialog的message
    private Handler messageSetHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ClaimsLargeTakeDeadPigPhotoActivity activity = (ClaimsLargeTakeDeadPigPhotoActivity) mContext;
            activity.setLoadingText(mMessage);
        }
    };

    /**
     * 显示删除对话框
     *
     * @param index 图片位置
     */
    private void showHintDialog(final int index) {
        // Names the slot by its 1-based number, matching the labels in getView.
        String msg = "\u786e\u8ba4\u5220\u9664" + PicsType.CLAIMS_DATUM.getDesc() + (index + 1);
        CommomDialog dialog = new CommomDialog(mContext, R.style.dialog, msg,
                new CommomDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        if (confirm) {
                            // Slot 0 is only cleared, so a delete never removes the first cell;
                            // any other slot is removed, shifting later slots and their labels
                            // down by one.
                            if (index == 0) {
                                mData.get(index).setUrl("");
                            } else {
                                mData.remove(index);
                            }
                            mNotifyDataSetChanged();
                        }
                    }
                });
        dialog.setPositiveButton(mContext.getResources().getString(R.string.deleted));
        dialog.setPositiveButtonColor(ContextCompat.getColor(mContext, R.color.warning_color));
        dialog.setNegativeButton(mContext.getResources().getString(R.string.but_cancel));
        dialog.show();
    }

    /**
     * Every list change goes through here so the grid redraws and then the activity's static
     * initDatumGridViewAdapter runs.
     */
    private void mNotifyDataSetChanged() {
        notifyDataSetChanged();
        ClaimsLargeTakeDeadPigPhotoActivity.initDatumGridViewAdapter();
    }

    /**
     * Caches the four child views of one inflated cell so rebinding skips findViewById.
     */
    static class ViewHolder {
        private ImageView deleteImageView;
        private TextView takePhotoTextView;
        public ImageView photoImageView;
        private TextView labelTextView;
    }
}
