/*
 * Drives the editable list of dead pigs in ClaimsLargeTakeDeadPigPhotoActivity, where each row is
 * a Map in the shared mData list showing five media slots: pig face photo, face video, whole pig,
 * group photo and marked part. The first row's button appends an empty row, and every other row's
 * button deletes its row after a confirm dialog. Tapping a slot label goes through a location
 * check, then the camera or gallery, then uploadPic. uploadPic sends the file to Tencent COS and,
 * on success, stores a picture map under the slot's key in mData, so the next rebind shows the
 * thumbnail and the retake label.
 */
package com.solbevik.pigface;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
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
import com.solbevik.pigface.model.DeadPigVO;
import com.solbevik.pigface.model.PicturesVO;
import com.solbevik.pigface.util.GlideEngine;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.transfer.COSXMLUploadTask;
import com.tencent.cos.xml.transfer.TransferState;
import com.tencent.cos.xml.utils.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListViewAdapterByAddLargeDeadPig extends SimpleAdapter {
    /**
     * The list passed to the constructor; this adapter adds, removes and fills rows in it
     * directly, so the caller's list changes with every edit.
     */
    private List<Map<String, Object>> mData;

    private Context mContext;

    /**
     * Receives the loading-dialog calls during uploads and the list-height recalculation after
     * rows are added or removed.
     */
    private ClaimsLargeTakeDeadPigPhotoActivity activity;
    private ListView listView;

    /**
     * Casts context to ClaimsLargeTakeDeadPigPhotoActivity, so any other Context throws
     * ClassCastException here; listView is kept only to hand back to
     * setListViewHeightBasedOnChildren.
     */
    public ListViewAdapterByAddLargeDeadPig(Context context, List<Map<String, Object>> data,
                                            int resource, String[] from, int[] to,
                                            ListView listView) {
        super(context, data, resource, from, to);
        mData = data;
        mContext = context;
        this.activity = (ClaimsLargeTakeDeadPigPhotoActivity)context;
        this.listView = listView;
    }

    /**
     * Every listener and image is set again on each call, so a recycled row never keeps handlers
     * from its old position; the positions the listeners capture are refreshed by the
     * notifyDataSetChanged calls after each change.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Child views are looked up once per newly inflated row and cached in the tag; recycled
        // rows reuse that ViewHolder.
        if (convertView == null) {
            // 获得ViewHolder对象
            convertView = LinearLayout.inflate(mContext, R.layout.dead_pig_data_list, null);
            holder = new ViewHolder();
            holder.addDeadPigTextView = convertView.findViewById(R.id.add_dead_pig);
            holder.pigIndexTextView = convertView.findViewById(R.id.pig_index);
            holder.pigFaceTextView = convertView.findViewById(R.id.pig_face);
            holder.pigFaceImgView = convertView.findViewById(R.id.pig_face_img);
            holder.retakeTextView = convertView.findViewById(R.id.retake);
            holder.pigFaceVideoTextView = convertView.findViewById(R.id.pig_face_video);
            holder.pigFaceVideoImgView = convertView.findViewById(R.id.pig_face_video_img);
            holder.retakeTextView1 = convertView.findViewById(R.id.retake1);
            holder.wholePigTextView = convertView.findViewById(R.id.whole_pig);
            holder.wholePigImgView = convertView.findViewById(R.id.whole_pig_img);
            holder.retakeTextView2 = convertView.findViewById(R.id.retake2);
            holder.groupPhotoTextView = convertView.findViewById(R.id.group_photo);
            holder.groupPhotoImgView = convertView.findViewById(R.id.group_photo_img);
            holder.retakeTextView3 = convertView.findViewById(R.id.retake3);
            holder.markPartTextView = convertView.findViewById(R.id.mark_part);
            holder.markPartImgView = convertView.findViewById(R.id.mark_part_img);
            holder.retakeTextView4 = convertView.findViewById(R.id.retake4);
            holder.horizontalScrollView = convertView.findViewById(R.id.horizontal_scroll_view);
            holder.arrowImageView = convertView.findViewById(R.id.arrow);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        // Only row 0 carries the add button, so the first pig can never be deleted; the appended
        // empty map binds as a pig with every slot empty.
        if (position == 0) {
            holder.addDeadPigTextView.setText("添加");
            holder.addDeadPigTextView.setTextColor(mContext.getColor(R.color.button_color));
            holder.addDeadPigTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mData.add(new HashMap<>());
                    notifyDataSetChanged();
                    // Called after notifyDataSetChanged so the height is worked out with the new
                    // row count.
                    activity.setListViewHeightBasedOnChildren(listView);
                }
            });
        } else {
            holder.addDeadPigTextView.setText("删除");
            holder.addDeadPigTextView.setTextColor(mContext.getColor(R.color.warning_color));
            holder.addDeadPigTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showHintDialog(position);
                }
            });
        }
        // Labels are 1-based: position 0 shows 1.
        holder.pigIndexTextView.setText(position + 1 + "");
        ViewHolder newHolder = holder;
        // On each drag, diff is the number of content pixels still to the right of the visible
        // area. With content width 1000, scrollX 700 and view width 290, diff is 10, which is at
        // most 30, so the hint arrow is hidden; scrolling back left shows it again. Returning
        // false leaves the scroll itself to the HorizontalScrollView.
        holder.horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_MOVE) {
                    HorizontalScrollView scrollView = (HorizontalScrollView) v;
                    View view = scrollView.getChildAt(0);
                    int diff = (view.getMeasuredWidth() - (scrollView.getScrollX() + scrollView.getWidth()));
                    if (diff <= 30) {
                        newHolder.arrowImageView.setImageDrawable(null);
                    } else {
                        newHolder.arrowImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.arrow));
                    }
                }
                return false;
            }
        });
        // The row map is turned into DeadPigVO through a JSON round trip, so the maps uploadPic
        // stores under keys such as pigFacePicture are read back through the matching PicturesVO
        // getters; a freshly added empty row gives null for every slot and an empty URL.
        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(mData.get(position)));
        DeadPigVO deadPigVO = jsonObject.toJavaObject(DeadPigVO.class);
        PicturesVO pigFacePicture = deadPigVO.getPigFacePicture();
        String pigFaceImgUrl = "";
        if (pigFacePicture != null) {
            pigFaceImgUrl = pigFacePicture.getUrl();
        }
        // The same three steps repeat for each slot: load the thumbnail, set the retake overlay,
        // and attach a tap handler with the slot's key, which is both the mData key written by
        // uploadPic and the value that switches pigFaceVideo to video recording.
        Glide.with(mContext).load(pigFaceImgUrl).into(holder.pigFaceImgView);
        changeRetakeTextView(pigFaceImgUrl, holder.retakeTextView);
        clickTextViewToTakePhoto(position, holder.pigFaceTextView, "pigFacePicture");

        PicturesVO pigFaceVideo = deadPigVO.getPigFaceVideo();
        String pigFaceVideoImgUrl = "";
        if (pigFaceVideo != null) {
            pigFaceVideoImgUrl = pigFaceVideo.getUrl();
        }
        Glide.with(mContext).load(pigFaceVideoImgUrl).into(holder.pigFaceVideoImgView);
        changeRetakeTextView(pigFaceVideoImgUrl, holder.retakeTextView1);
        clickTextViewToTakePhoto(position, holder.pigFaceVideoTextView, "pigFaceVideo");

        PicturesVO wholePigPicture = deadPigVO.getWholePigPicture();
        String wholePigImgUrl = "";
        if (wholePigPicture != null) {
            wholePigImgUrl = wholePigPicture.getUrl();
        }
        Glide.with(mContext).load(wholePigImgUrl).into(holder.wholePigImgView);
        changeRetakeTextView(wholePigImgUrl, holder.retakeTextView2);
        clickTextViewToTakePhoto(position, holder.wholePigTextView, "wholePigPicture");

        PicturesVO groupPhotoPicture = deadPigVO.getGroupPhotoPicture();
        String groupPhotoImgUrl = "";
        if (groupPhotoPicture != null) {
            groupPhotoImgUrl = groupPhotoPicture.getUrl();
        }
        Glide.with(mContext).load(groupPhotoImgUrl).into(holder.groupPhotoImgView);
        changeRetakeTextView(groupPhotoImgUrl, holder.retakeTextView3);
        clickTextViewToTakePhoto(position, holder.groupPhotoTextView, "groupPhotoPicture");

        PicturesVO markPartPicture = deadPigVO.getMarkPartPicture();
        String markPartImgUrl = "";
        if (markPartPicture != null) {
            markPartImgUrl = markPartPicture.getUrl();
        }
        Glide.with(mContext).load(markPartImgUrl).into(holder.markPartImgView);
        changeRetakeTextView(markPartImgUrl, holder.retakeTextView4);
        clickTextViewToTakePhoto(position, holder.markPartTextView, "markPartPicture");

        return convertView;
    }

    /**
     * Without a known latitude, the tap only calls the activity's getLocation and opens nothing,
     * so media are only captured once coordinates exist for uploadPic to record. With a latitude,
     * the video slot goes straight to the camera, and the photo slots get a chooser where item 0
     * opens the camera and item 1 the gallery.
     */
    private void clickTextViewToTakePhoto(int index,TextView textView, String imageType) {
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String latitude = ClaimsLargeTakeDeadPigPhotoActivity.getLatitude();
                if (null == latitude) {
                    if (!ClaimsLargeTakeDeadPigPhotoActivity.getLocation()) {
                        return;
                    }
                } else if ("pigFaceVideo".equals(imageType)) {
                    takePhoto(index, imageType);
                } else {
                    final String[] items = new String[]{"拍照","从相册中选择"};
                    QMUIDialog.CheckableDialogBuilder checkableDialogBuilder = new QMUIDialog.CheckableDialogBuilder(mContext)
                            .addItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    if (i == 0) {
                                        takePhoto(index, imageType);
                                    } else if (i == 1) {
                                        selectPhoto(index, imageType);
                                    }
                                    dialog.dismiss();
                                }
                            });
                    checkableDialogBuilder.show();
                }
            }
        });
    }

    /**
     * Single-image gallery picker; the loop uploads the first result into row index and would send
     * any further result to the following rows, one upload per file.
     */
    private void selectPhoto(int index, final String imageType) {
        PictureSelector.create((Activity)mContext)
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(GlideEngine.createGlideEngine())
                .maxSelectNum(100).minSelectNum(1).imageSpanCount(4)
                .isPreviewImage(false).isCamera(false)
                .selectionMode(PictureConfig.SINGLE)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        int mIndex = index;
                        for (LocalMedia localMedia : result) {
                            String path = localMedia.getRealPath();
                            uploadPic(path, mIndex, imageType);
                            mIndex++;
                        }
                    }
                    @Override
                    public void onCancel() {
                        // 取消
                    }
                });
    }

    /**
     * A non-empty URL means the slot already holds media, so the overlay reads 重拍; otherwise the
     * text is cleared and Color.alpha(0), which is 0, gives a transparent background.
     */
    private void changeRetakeTextView(String imgUrl, TextView textView) {
        if (!StringUtils.isEmpty(imgUrl)) {
            textView.setText("重拍");
            textView.setBackgroundColor(mContext.getColor(R.color.retake_btn));
        } else {
            textView.setText("");
            textView.setBackgroundColor(Color.alpha(0));
        }
    }

    /**
     * Records video for the pigFaceVideo slot, limited to 10–15 seconds, and takes a photo for
     * every other slot.
     */
    private void takePhoto(int index, String imageType) {
        DVMediaType mediaType = DVMediaType.PHOTO;

        if ("pigFaceVideo".equals(imageType)) {
            mediaType = DVMediaType.VIDEO;
        }
        DVCameraConfig cameraConfig = MediaSelectorManager.getDefaultCameraConfigBuilder()
                .needCrop(false)                                    //是否裁剪图片
                .cropSize(1, 1, 200, 200)        //裁剪宽高比 裁剪图片的大小
                .mediaType(mediaType)          //拍摄类型
                .minDuration(10)                   //允许录像的最小时长 单位秒
                .maxDuration(15)                   //允许录像的最大时长 单位秒
                .flashLightEnable(true)             //是否支持闪光灯
                .build();

        MediaSelectorManager.openCameraWithConfig((Activity) mContext, cameraConfig, new OnSelectMediaListener() {
            @Override
            public void onSelectMedia(List<String> li_path) {

                // Only the first returned path is used; an empty path shows a retry toast, and a
                // path ending in neither jpg nor mp4 is dropped without any message.
                String url = li_path.get(0);
                if (TextUtils.isEmpty(url)) {
                    Toast.makeText(mContext, "获取照片失败，请重试", Toast.LENGTH_LONG).show();
                    return;
                }
                if (url.endsWith("jpg") || url.endsWith("mp4")) {
                    uploadPic(url, index, imageType);
                }
            }
        });
    }

    /**
     * The loading dialog stays up for the whole upload, and both the success and failure callbacks
     * dismiss it. On success, mData[index][imageType] gets a map holding the public URL, the
     * activity's current address and coordinates, the PicsType for the slot and a timestamp, and
     * the rebind then shows the thumbnail.
     */
    private void uploadPic(String url, int index, String imageType) { // 上传图片到腾讯COS
        activity.showLoadingDialog("上传图片中");
        // The object name is the upload time in milliseconds plus an extension chosen from the
        // local file's suffix, e.g. dead_pig/123456.jpg or dead_pig/123456.mp4.
        String cosPath = "dead_pig/" + System.currentTimeMillis();
        if (url.endsWith("mp4")) {
            cosPath += ".mp4";
        } else {
            cosPath += ".jpg";
        }
        COSHelper.upload(null, COSHelper.COS_PATH + cosPath, url, new COSListener() {
            @Override
            public void onStateChanged(TransferState state) {
            }

            @Override
            public void onProgress(long complete, long target) {
            }

            @Override
            public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                activity.setLoadingText("上传图片完成");
                // accessUrl is read by casting the result to COSXMLUploadTaskResult; a result of
                // any other type would throw ClassCastException here.
                COSXMLUploadTask.COSXMLUploadTaskResult uploadTaskResult = (COSXMLUploadTask.COSXMLUploadTaskResult) result;
                LogUtility.d("imageUrl", uploadTaskResult.accessUrl);
                Map<String, Object> map = new HashMap<>();
                map.put("url", uploadTaskResult.accessUrl);
                map.put("address", ClaimsLargeTakeDeadPigPhotoActivity.getAddress());
                map.put("latitude", ClaimsLargeTakeDeadPigPhotoActivity.getLatitude());
                map.put("longitude", ClaimsLargeTakeDeadPigPhotoActivity.getLongitude());
                // An imageType outside these five keys leaves the map without a type.
                if ("pigFacePicture".equals(imageType))
                    map.put("type", PicsType.CLAIMS_PIG_FACE);
                else if ("pigFaceVideo".equals(imageType))
                    map.put("type", PicsType.CLAIMS_PIG_FACE_VIDEO);
                else if ("wholePigPicture".equals(imageType))
                    map.put("type", PicsType.CLAIMS_WHOLE_PIG);
                else if ("groupPhotoPicture".equals(imageType))
                    map.put("type", PicsType.CLAIMS_GROUP_PHOTO);
                else if ("markPartPicture".equals(imageType))
                    map.put("type", PicsType.CLAIMS_MARK_PART);

                // The device clock at upload completion, not the time the media was captured.
                map.put("createTime", new Date());
                // index is the row position captured when the slot was tapped.
                mData.get(index).put(imageType, map);
                notifyDataSetChanged();
                activity.dismissLoadingDialog();
            }

            @Override
            public void onFail(CosXmlRequest request, CosXmlClientException exception,
                               CosXmlServiceException serviceException) {
                // mData is not touched on failure, so the slot keeps whatever media it had before.
                Toast.makeText(mContext, "上传图片失败，请检测网络重试", Toast.LENGTH_LONG).show();
                activity.dismissLoadingDialog();
            }
        });
    }

    /**
     * The message numbers the pig as index + 1, matching the row label; only a confirmed close
     * removes the row and resizes the list, while cancelling leaves mData as it was.
     */
    private void showHintDialog(int index) {
        final CommomDialog dialog = new CommomDialog(mContext, R.style.dialog, "确认删除 猪" + (index + 1) , new CommomDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if (confirm) {
                    mData.remove(index);
                    notifyDataSetChanged();
                    activity.setListViewHeightBasedOnChildren(listView);
                }
            }
        });
        dialog.setPositiveButton(mContext.getResources().getString(R.string.deleted));
        dialog.setPositiveButtonColor(ContextCompat.getColor(mContext, R.color.warning_color));
        dialog.setNegativeButton(mContext.getResources().getString(R.string.but_cancel));
        dialog.show();
    }

    /**
     * Caches a row's child views; the retake overlays retakeTextView and retakeTextView1 to
     * retakeTextView4 sit on the slots in the order pig face, face video, whole pig, group photo,
     * marked part.
     */
    static class ViewHolder {
        public TextView addDeadPigTextView;
        public TextView pigIndexTextView;
        public TextView pigFaceTextView;
        public ImageView pigFaceImgView;
        public TextView retakeTextView;
        public TextView pigFaceVideoTextView;
        public ImageView pigFaceVideoImgView;
        public TextView retakeTextView1;
        public TextView wholePigTextView;
        public ImageView wholePigImgView;
        public TextView retakeTextView2;
        public TextView groupPhotoTextView;
        public ImageView groupPhotoImgView;
        public TextView retakeTextView3;
        public TextView markPartTextView;
        public ImageView markPartImgView;
        public TextView retakeTextView4;
        public HorizontalScrollView horizontalScrollView;
        public ImageView arrowImageView;
    }
}
