/*
 * Binds a list of maps, one per dead pig, to rows with five media slots: pig face photo, pig face
 * video, whole pig, group photo and marked part. Tapping a slot first needs a known latitude from
 * ClaimsTakeDeadPigPhotoActivity. It then opens the camera or the gallery, and the chosen file is
 * uploaded with COSHelper. On success the upload URL, location, type and time are stored under the
 * slot key in that row's map, and the list is redrawn. Row 0 carries an add button and other rows
 * a delete button; both change mData, notify the adapter and ask the activity to resize the list.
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

public class ListViewAdapterByAddDeadPig extends SimpleAdapter {

    /**
     * Row data, the same list handed to SimpleAdapter, so adds and removes here change the row
     * count it reports. Each map holds slot keys such as "pigFacePicture", whose values are the
     * maps built in uploadPic.
     */
    private List<Map<String, Object>> mData;

    private Context mContext;

    /**
     * The same object as mContext, cast once; it supplies the loading dialog and the list-height
     * recalculation.
     */
    private ClaimsTakeDeadPigPhotoActivity activity;

    /**
     * Handed back to the activity so it can recompute the list height whenever rows are added or
     * removed.
     */
    private ListView listView;

    public ListViewAdapterByAddDeadPig(Context context, List<Map<String, Object>> mapData, int resource,
                                       String[] from, int[] to, ListView listView) {
        super(context, mapData, resource, from, to);
        this.mData = mapData;
        this.mContext = context;
        // Throws ClassCastException unless the context is a ClaimsTakeDeadPigPhotoActivity; the
        // later (Activity) casts rely on this.
        this.activity = (ClaimsTakeDeadPigPhotoActivity) mContext;
        this.listView = listView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // View lookups run only when a new row view is inflated; recycled views reuse the holder
        // stored in their tag.
        if (convertView == null) {
            //获得ListView每一个item的view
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
            //绑定数据
            convertView.setTag(holder);
        } else {
            //得到缓存的view
            holder = (ViewHolder) convertView.getTag();
        }

        // Listeners and labels are set on every bind, not only at inflation, because a recycled
        // view may last have shown a different position.
        if (position == 0) {
            holder.addDeadPigTextView.setText("添加");
            holder.addDeadPigTextView.setTextColor(mContext.getColor(R.color.button_color));
            holder.addDeadPigTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty map parses to a DeadPigVO with every picture null, so the new row
                    // shows five empty slots.
                    mData.add(new HashMap<>());
                    notifyDataSetChanged();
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
        // Shown 1-based, so position 0 displays "1".
        holder.pigIndexTextView.setText(position + 1 + "");

        // holder is assigned in two branches, so it is not effectively final; this final copy lets
        // the touch listener capture it.
        final ViewHolder newHolder = holder;
        holder.horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only move events update the arrow. Returning false leaves the scroll view to
                // handle the touch itself.
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    HorizontalScrollView scrollView = (HorizontalScrollView) view;
                    View firstView = scrollView.getChildAt(0);
                    int measuredWidth = firstView.getMeasuredWidth();
                    int scrollX = scrollView.getScrollX();
                    int width = scrollView.getWidth();
                    // Remaining distance is content width minus scroll offset minus visible width.
                    // For example, 1000 - 680 - 300 = 20, which is at most 30, so the arrow is
                    // cleared.
                    if (measuredWidth - scrollX - width <= 30) { // 已经滑到右侧最后
                        newHolder.arrowImageView.setImageDrawable(null);
                    } else {
                        newHolder.arrowImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.arrow));
                    }
                }
                return false;
            }
        });

        // Round-trips the row map through a JSON string so fastjson can turn the nested maps
        // written by uploadPic into a typed DeadPigVO.
        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(mData.get(position)));
        DeadPigVO deadPigVO = jsonObject.toJavaObject(DeadPigVO.class);
        // 设置图片
        PicturesVO pigFacePicture = deadPigVO.getPigFacePicture();
        // Defaults to "" when the slot is empty, which changeRetakeTextView treats as having no
        // media.
        String pigFacePictureUrl = "";
        if (pigFacePicture != null) {
            pigFacePictureUrl = pigFacePicture.getUrl();
        }
        Glide.with(mContext).load(pigFacePictureUrl).into(holder.pigFaceImgView);
        changeRetakeTextView(pigFacePictureUrl, holder.retakeTextView);
        // The slot key must match both the DeadPigVO property read above and the map key written
        // in uploadPic, or the upload would never show up in this slot.
        clickTextViewToTakePhoto(position, holder.pigFaceTextView, "pigFacePicture");

        PicturesVO pigFaceVideo = deadPigVO.getPigFaceVideo();
        String faceVideoUrl = "";
        if (pigFaceVideo != null) {
            faceVideoUrl = pigFaceVideo.getUrl();
        }
        Glide.with(mContext).load(faceVideoUrl).into(holder.pigFaceVideoImgView);
        changeRetakeTextView(faceVideoUrl, holder.retakeTextView1);
        clickTextViewToTakePhoto(position, holder.pigFaceVideoTextView, "pigFaceVideo");

        PicturesVO wholePigPicture = deadPigVO.getWholePigPicture();
        String wholePigPictureUrl = "";
        if (wholePigPicture != null) {
            wholePigPictureUrl = wholePigPicture.getUrl();
        }
        Glide.with(mContext).load(wholePigPictureUrl).into(holder.wholePigImgView);
        changeRetakeTextView(wholePigPictureUrl, holder.retakeTextView2);
        clickTextViewToTakePhoto(position, holder.wholePigTextView, "wholePigPicture");

        PicturesVO groupPhotoPicture = deadPigVO.getGroupPhotoPicture();
        String groupPhotoPictureUrl = "";
        if (groupPhotoPicture != null) {
            groupPhotoPictureUrl = groupPhotoPicture.getUrl();
        }
        Glide.with(mContext).load(groupPhotoPictureUrl).into(holder.groupPhotoImgView);
        changeRetakeTextView(groupPhotoPictureUrl, holder.retakeTextView3);
        clickTextViewToTakePhoto(position, holder.groupPhotoTextView, "groupPhotoPicture");

        PicturesVO markPartPicture = deadPigVO.getMarkPartPicture();
        String markPartPictureUrl = "";
        if (markPartPicture != null) {
            markPartPictureUrl = markPartPicture.getUrl();
        }
        Glide.with(mContext).load(markPartPictureUrl).into(holder.markPartImgView);
        changeRetakeTextView(markPartPictureUrl, holder.retakeTextView4);
        clickTextViewToTakePhoto(position, holder.markPartTextView, "markPartPicture");

        return convertView;
    }

    /**
     * 点击照片 弹出照片、相册
     *
     * @param index
     * @param textView
     */
    private void clickTextViewToTakePhoto(final int index, TextView textView, final String imageType) {
        // The listener captures index and imageType at bind time; the tap is then routed to
        // camera, gallery or a location request.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String latitude = ClaimsTakeDeadPigPhotoActivity.getLatitude();
                // Without a latitude this tap only calls getLocation, whatever it returns; the
                // camera or the chooser opens on a later tap once a latitude exists.
                if (latitude == null) {
                    if (!ClaimsTakeDeadPigPhotoActivity.getLocation()) {
                        return;
                    }
                } else if ("pigFaceVideo".equals(imageType)) {
                    takePhoto(index, imageType);
                } else {
                    String[] items = {"拍照", "从相册中选择"};
                    QMUIDialog.CheckableDialogBuilder checkableDialogBuilder = new QMUIDialog.CheckableDialogBuilder(mContext)
                            .addItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is the item position in items: 0 is take photo, 1 is
                                    // choose from the album.
                                    if (which == 0) {
                                        takePhoto(index, imageType);
                                    } else if (which == 1) {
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
     * 相册选择照片
     *
     * @param index
     */
    private void selectPhoto(final int index, final String imageType) {
        // The mContext cast relies on the constructor's activity cast. Single selection mode is
        // used, although maxSelectNum is 100.
        PictureSelector.create((Activity) mContext)
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(GlideEngine.createGlideEngine())
                .maxSelectNum(100)  //最大图片选择数量 int
                .minSelectNum(1)    // 最小选择数量 int
                .imageSpanCount(4)  //每行显示个数 int
                .isPreviewImage(false)//是否可预览图片 true or false
                .isCamera(false)    //是否显示拍照按钮 ture or false
                .selectionMode(PictureConfig.SINGLE)// 多选 or 单选 PictureConfig.MULTIPLE or PictureConfig.SINGLE
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        // Item k of the result is uploaded for row index + k, so a single item
                        // lands on the tapped row.
                        int mIndex = index;
                        for (LocalMedia localMedia : result) {
                            // The real filesystem path is the upload source, and its suffix
                            // decides the object extension in uploadPic.
                            String path = localMedia.getRealPath();
                            uploadPic(path, mIndex, imageType);
                            mIndex++;
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * 设置中文字样
     *
     * @param imgUrl
     * @param textView
     */
    private void changeRetakeTextView(String imgUrl, TextView textView) {
        // A non-empty URL means the slot is filled, so the overlay reads "重拍". Otherwise it is
        // blanked, and Color.alpha(0) yields 0, a fully transparent color.
        if (!StringUtils.isEmpty(imgUrl)) {
            textView.setText("重拍");
            textView.setBackgroundColor(mContext.getColor(R.color.retake_btn));
        } else {
            textView.setText("");
            textView.setBackgroundColor(Color.alpha(0));
        }
    }

    /**
     * 拍照
     *
     * @param index
     */
    private void takePhoto(final int index, final String imageType) {
        // Video mode only for the video slot. The 10 to 15 duration limits apply only to video,
        // and the crop size is unused because needCrop is false.
        DVMediaType dvMediaType;
        if ("pigFaceVideo".equals(imageType)) {
            dvMediaType = DVMediaType.VIDEO;
        } else {
            dvMediaType = DVMediaType.PHOTO;
        }
        DVCameraConfig config = MediaSelectorManager.getDefaultCameraConfigBuilder()
                .needCrop(false)//关闭裁剪
                .cropSize(1, 1, 200, 200)//设置裁剪比例
                .mediaType(dvMediaType)//设置拍摄PHOTO、VIDEO模式  (默认：PHOTO)
                .minDuration(10)//视频最小拍摄时间
                .maxDuration(15)//视频最大拍摄时间
                .flashLightEnable(true)//开启闪光灯
                .build();
        // Only the first returned path is used.
        MediaSelectorManager.openCameraWithConfig((Activity) mContext, config, new OnSelectMediaListener() {
            @Override
            public void onSelectMedia(List<String> result) {
                //获取图片的url
                String url = result.get(0);
                // 避免空字符串
                if (TextUtils.isEmpty(url)) {
                    // An empty path gets a toast and no upload.
                    Toast.makeText(mContext, "获取照片失败，请重试",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Only paths ending in "jpg" or "mp4" are uploaded; any other suffix is ignored
                // without a message.
                if (url.endsWith("jpg") || url.endsWith("mp4")) {
                    //将获取到的图片上传 cos
                    uploadPic(url, index, imageType);
                }
            }
        });
    }

    /**
     * 将获取到的图片上传 cos
     *
     * @param url
     */
    private void uploadPic(String url, final int index, final String imageType) {
        // The loading dialog opened here is closed in both onSuccess and onFail.
        activity.showLoadingDialog("上传图片中");
        // The object name comes from the current time in milliseconds. For example, a path ending
        // "mp4" becomes "dead_pig/<millis>.mp4", and every other path gets ".jpg".
        String name = "dead_pig/" + System.currentTimeMillis();
        if (url.endsWith("mp4")) {
            name += ".mp4";
        } else {
            name += ".jpg";
        }
        COSHelper.upload(null, COSHelper.COS_PATH
                + name, url, new COSListener() {
                // Only onSuccess and onFail act; the state and progress callbacks are left empty.
                @Override
                public void onStateChanged(TransferState state) {
                    // SUCCESS 任务完成
                    // WAITING 等待中
                    // IN_PROGRESS 上传中
                    // PAUSED  暂停
                    // RESUMED_WAITING  等待
                    // CANCELED  取消
                    // FAILED  失败
                }

                @Override
                public void onProgress(long complete, long target) {

                }

                @Override
                public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                    // The result is cast to the upload task result to read accessUrl, the stored
                    // URL.
                    activity.setLoadingText("上传图片完成");
                    COSXMLUploadTask.COSXMLUploadTaskResult uploadTaskResult =
                            (COSXMLUploadTask.COSXMLUploadTaskResult) result;
                    LogUtility.d("imageUrl", uploadTaskResult.accessUrl);
                    // The url entry is what getView later reads through PicturesVO.getUrl. Address
                    // and coordinates are taken from the activity at completion time, not at
                    // capture time.
                    Map<String, Object> map = new HashMap<>();
                    map.put("url", uploadTaskResult.accessUrl);
                    map.put("address", ClaimsTakeDeadPigPhotoActivity.getAddress());
                    map.put("latitude", ClaimsTakeDeadPigPhotoActivity.getLatitude());
                    map.put("longitude", ClaimsTakeDeadPigPhotoActivity.getLongitude());
                    // The PicsType is chosen from the slot key; a key outside these five leaves
                    // "type" unset.
                    if ("pigFacePicture".equals(imageType)) {
                        map.put("type", PicsType.CLAIMS_PIG_FACE);
                    } else if ("pigFaceVideo".equals(imageType)) {
                        map.put("type", PicsType.CLAIMS_PIG_FACE_VIDEO);
                    } else if ("wholePigPicture".equals(imageType)) {
                        map.put("type", PicsType.CLAIMS_WHOLE_PIG);
                    } else if ("groupPhotoPicture".equals(imageType)) {
                        map.put("type", PicsType.CLAIMS_GROUP_PHOTO);
                    } else if ("markPartPicture".equals(imageType)) {
                        map.put("type", PicsType.CLAIMS_MARK_PART);
                    }
                    map.put("createTime", new Date());
                    // index was fixed when the slot listener was set. Putting under the slot key
                    // replaces any earlier upload, so a retake overwrites the old entry.
                    mData.get(index).put(imageType, map);
                    notifyDataSetChanged();   // 刷新视图
                    activity.dismissLoadingDialog();
                }

                @Override
                public void onFail(CosXmlRequest request, CosXmlClientException clientException,
                                   CosXmlServiceException serviceException) {
                    Toast.makeText(mContext, "上传图片失败，请检测网络重试",
                            Toast.LENGTH_LONG).show();
                    activity.dismissLoadingDialog();
                }
            });
    }

    /**
     * Confirms before deleting the row at index; the dialog title shows the 1-based pig number,
     * e.g. index 2 gives "猪3".
     */
    private void showHintDialog(final int index) {
        CommomDialog dialog = new CommomDialog(mContext, R.style.dialog, "确认删除 猪" + (index + 1),
                new CommomDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        if (confirm) {
                            // Rows after the removed one shift down by one; their displayed
                            // numbers and slot listeners are rebuilt on the redraw that follows.
                            mData.remove(index);
                            notifyDataSetChanged();
                            activity.setListViewHeightBasedOnChildren(listView);
                        }
                    }
                });
        // Button texts and the warning color come from resources; the CommomDialog listener
        // receives confirm as true for the positive button.
        dialog.setPositiveButton(mContext.getResources().getString(R.string.deleted));
        dialog.setPositiveButtonColor(ContextCompat.getColor(mContext, R.color.warning_color));
        dialog.setNegativeButton(mContext.getResources().getString(R.string.but_cancel));
        dialog.show();
    }

    // 自定义控件集合
    static class ViewHolder {
        public TextView addDeadPigTextView;   // 新增/删除
        public TextView pigIndexTextView;       // 猪的第几头
        public TextView pigFaceTextView;       // 猪脸
        public ImageView pigFaceImgView;       // 猪脸
        public TextView retakeTextView;       // 重拍

        public TextView pigFaceVideoTextView;       // 猪脸视频
        public ImageView pigFaceVideoImgView;       // 猪脸视频
        public TextView retakeTextView1;       // 重拍

        public TextView wholePigTextView;       // 整猪
        public ImageView wholePigImgView;       // 整猪
        public TextView retakeTextView2;       // 重拍

        public TextView groupPhotoTextView;       // 合影
        public ImageView groupPhotoImgView;       // 合影
        public TextView retakeTextView3;       // 重拍

        public TextView markPartTextView;       // 保险标识部位
        public ImageView markPartImgView;       // 保险标识部位
        public TextView retakeTextView4;       // 重拍
        /**
         * The width of its first child is compared with the scroll position to decide whether
         * arrowImageView shows the arrow.
         */
        public HorizontalScrollView horizontalScrollView;
        public ImageView arrowImageView;       // 箭头
    }

}
