/*
 * Backs a photo grid for one colony house. Slot 0 holds the environment photo, and every later
 * slot holds a pen photo that is sent for an AI pig count. getView binds each PicturesVO to a
 * cell, and tapping an empty cell's text offers camera or gallery. Both paths feed uploadPic,
 * which uploads to COS, stores the returned URL and location in the slot and, for pen slots,
 * appends a blank slot and calls count. Gallery picks upload one at a time on a worker thread that
 * waits on countDownLatch, while mMessage and two Handlers drive the host activity's loading
 * dialog.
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
import com.renvonix.netlibrary.okhttp.exception.OkHttpException;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataHandle;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataListener;
import com.solbevik.pigface.cos.COSListener;
import com.solbevik.pigface.enums.PicsType;
import com.solbevik.pigface.model.CountModel;
import com.solbevik.pigface.model.PicturesVO;
import com.solbevik.pigface.net.RequestManager;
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

public class MyGridViewAdapterByColonyHouse extends BaseAdapter {

	/**
	 * Cast to Activity for the pickers and to InsureHousePhotoActivity for the loading dialog, so
	 * the adapter only works inside that activity.
	 */
	private Context mContext;
	private LayoutInflater mlayoutInflater;
	/**
	 * Shared slot list, edited in place by uploads and deletes; a blank PicturesVO at the end is
	 * the next slot to fill.
	 */
	private List<PicturesVO> mData;
	/**
	 * Zero-based house index; the dialogs and ImageDetailsActivity receive it plus one, so index 0
	 * shows as house 1.
	 */
	private int mColonyHouseIndex;
	private Bitmap bitmap = null;
	/**
	 * Text for the loading dialog, written before a message is posted; the Handlers read it when
	 * they run, not when the message is sent.
	 */
	private String mMessage;
	/**
	 * Replaced for every gallery file; the worker thread blocks on it until an upload fails, an
	 * environment upload succeeds or a pen photo's count returns.
	 */
	private CountDownLatch countDownLatch;
	public MyGridViewAdapterByColonyHouse(Context context,
			List<PicturesVO> data_list, int colonyHouseIndex) {
		this.mContext = context;
		this.mlayoutInflater = LayoutInflater.from(context);
		this.mData = data_list;
		this.mColonyHouseIndex = colonyHouseIndex;
	}

	@Override
	public int getCount() {
		// With no list the grid shows no cells rather than throwing.
		if (mData == null) {
			return 0;
		} else {
			return mData.size();
		}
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A new cell caches its child views in a ViewHolder tag, so a recycled cell skips the
		// findViewById lookups.
		if (convertView == null) {
			convertView = mlayoutInflater.inflate(R.layout.house_photo_data_list, null);
			viewHolder = new ViewHolder();
			viewHolder.photoImageView = convertView.findViewById(R.id.image);
			viewHolder.deleteImageView = convertView.findViewById(R.id.delete);
			viewHolder.takePhotoTextView = convertView.findViewById(R.id.take_photo);
			viewHolder.labelTextView = convertView.findViewById(R.id.house_photo_label);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		PicturesVO picturesVO = mData.get(position);
		// The delete icon appears only on slots that already have an uploaded URL.
		if(StringUtil.isEmpty(picturesVO.getUrl()))
		{
			viewHolder.deleteImageView.setImageDrawable(null);
		}
		else
		{
			viewHolder.deleteImageView.setImageResource(R.drawable.delete_icon);
		}
		// Slot 0 gets the environment label; slot 3, for example, gets the num_photo string
		// followed by " 3".
		if(position == 0){
            viewHolder.labelTextView.setText(R.string.environment_photo);
        }else{
            viewHolder.labelTextView.setText(mContext.getString(R.string.num_photo)+" "+position);
        }
		PicturesVO vo = mData.get(position);
		if (vo != null && StringUtil.isNotEmpty(vo.getUrl())) {
			Glide.with(mContext).load(vo.getUrl()).into(viewHolder.photoImageView);
			viewHolder.photoImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.setClass(mContext, ImageDetailsActivity.class);
					intent.putExtra("imagePosition", position);
					intent.putExtra("imageCount", mData.size());
					// Sends the one-based house number and the whole list, so the detail screen
					// can page through every slot from the tapped position.
					intent.putExtra("colonyHouseNo", mColonyHouseIndex + 1);
					intent.putExtra("picturesVOList",
							(Serializable) mData);
					mContext.startActivity(intent);
				}
			});
		} else {
			// A recycled cell drops the photo and its listener, so a tap reaches the take-photo text.
			Glide.with(mContext).clear(viewHolder.photoImageView);
			viewHolder.photoImageView.setOnClickListener(null);
			viewHolder.photoImageView.setClickable(false);
			if(position == 0){
                viewHolder.takePhotoTextView.setText(R.string.environment_photo);
            }else{
                viewHolder.takePhotoTextView.setText("猪圈"+position);
            }
		}
		// Listeners are set again on every bind so a recycled cell acts on its current position,
		// not the one it was first built for.
		clickTextViewToTakePhoto(position, viewHolder.takePhotoTextView);
		viewHolder.deleteImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showHintDialog(position);
			}
		});
		return convertView;
	}

	private void clickTextViewToTakePhoto(int position, TextView textView){
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final String latitude = InsureHousePhotoActivity.getLatitude();
				// Without a latitude this tap only calls getLocation; the camera-or-gallery dialog
				// opens on a later tap once a latitude exists.
				if(latitude == null){
					if(!InsureHousePhotoActivity.getLocation()) return;
				}else{
					String[] items = {"拍照","从相册中选择"};
					QMUIDialog.CheckableDialogBuilder checkableDialogBuilder = new QMUIDialog.CheckableDialogBuilder(mContext)
							.addItems(items, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Item 0 is the camera and item 1 the gallery, matching the
									// order of the items array.
									if(which == 0){
										takePhoto(position);

									}else if(which == 1){
										selectPhoto(position);
									}
									dialog.dismiss();
								}
							});
					checkableDialogBuilder.show();
				}
			}
		});
	}

	private void selectPhoto(final int index){
		// The environment slot takes one image; the counting slots take several.
		int selectionMode = PictureConfig.MULTIPLE;
		if(index == 0){
			selectionMode = PictureConfig.SINGLE;
		}
		// Up to 100 images in a four-column gallery with no preview and no camera cell; mContext
		// must be an Activity for the cast.
		PictureSelector.create((Activity) mContext).openGallery(PictureMimeType.ofImage())
				.imageEngine(GlideEngine.createGlideEngine())
				.maxSelectNum(100)
				.minSelectNum(1)
				.imageSpanCount(4)
				.isPreviewImage(false)
				.isCamera(false)
				.selectionMode(selectionMode)
				.forResult(new OnResultCallbackListener<LocalMedia>() {
					@Override
					public void onResult(final List<LocalMedia> result) {
						new Thread(new Runnable() {
							@Override
							public void run() {
							// Gives the worker thread a message queue, since Android's Handler and
							// Toast constructors throw on a thread without one.
							Looper.prepare();
								// Picked files fill consecutive slots from the tapped one. For
								// example, three photos picked at slot 2 land in slots 2, 3 and 4;
								// a file whose upload fails leaves its slot blank for the next.
								int mIndex = index;
								for (LocalMedia localMedia : result) {
									String path = localMedia.getRealPath();
									// A fresh one-count latch per file means each await waits only
									// for that file's own upload or count result.
									countDownLatch = new CountDownLatch(1);
									uploadPic(path,mIndex);
									try {
										countDownLatch.await();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									// The next file goes to the blank slot at the end: a success
									// appended it, a failure left this one.
									mIndex = mData.size() - 1;
								}
								// Looper.loop() does not return until this thread's looper is
								// quit, so it is quit once every file is done.
								Looper.myLooper().quitSafely();
								Looper.loop();
							}
						}).start();

					}

					@Override
					public void onCancel() {

					}
				});
	}

	private void takePhoto(final int index){
		// Opens the camera for a still photo with cropping turned off.
		DVCameraConfig dvCameraConfig = MediaSelectorManager.getDefaultCameraConfigBuilder()
				.needCrop(false)
				.cropSize(1, 1, 200, 200)
				.mediaType(DVMediaType.PHOTO)
				.minDuration(10)
				.maxDuration(15)
				.flashLightEnable(true)
				.build();
		MediaSelectorManager.openCameraWithConfig((Activity) mContext, dvCameraConfig, new OnSelectMediaListener() {
			@Override
			public void onSelectMedia(List<String> li_path) {
				// Only the first returned path is used; an empty path shows a retry toast and
				// uploads nothing.
				final String url = li_path.get(0);
				if(TextUtils.isEmpty(url)){
					Toast.makeText(mContext, "获取照片失败，请重试", Toast.LENGTH_LONG).show();
					return;
				}
				// A path ending in anything other than jpg or mp4 is dropped without a message.
				if(url.endsWith("jpg")||url.endsWith("mp4")){
					uploadPic(url, index);
				}
			}
		});
	}

	private void uploadPic(final String url, final int index){
		if(index == 0){
            mMessage = "上传图片中";
        }else{
            mMessage = "猪圈"+ index+ "上传图片中";
        }
        // Posts to the Handler so the loading dialog is shown on the Handler's thread even when
        // uploadPic runs on the gallery worker.
        messageShowHandler.sendMessage(messageShowHandler.obtainMessage());
		String name;
		// The object key is a folder plus the current milliseconds and an extension, e.g. a pen
		// jpg becomes house/<millis>.jpg under COS_PATH.
		if(index == 0){
			name = "environment/"+System.currentTimeMillis();
		}else{
			name = "house/"+ System.currentTimeMillis();
		}

		if(url.endsWith("mp4")){
			name+=".mp4";
		}else{
			name+=".jpg";
		}

		final InsureHousePhotoActivity insureHousePhotoActivity = (InsureHousePhotoActivity)mContext;
		COSHelper.upload(null, COSHelper.COS_PATH+name, url, new COSListener() {
			@Override
			public void onStateChanged(TransferState state) {

			}

			@Override
			public void onProgress(long complete, long target) {

			}

			@Override
			public void onSuccess(CosXmlRequest request, CosXmlResult result) {
				if(index == 0){
                    mMessage = "上传图片完成";
                }else{
                    mMessage = "猪圈"+ index+ "上传图片完成";
                }
                messageSetHandler.sendMessage(messageSetHandler.obtainMessage());
				// The result is cast to the upload-task result to read accessUrl, the address
				// stored in the slot and sent for counting.
				COSXMLUploadTask.COSXMLUploadTaskResult uploadTaskResult = (COSXMLUploadTask.COSXMLUploadTaskResult) result;
				String imageUrl = uploadTaskResult.accessUrl;
				LogUtility.d("imageUrl",imageUrl);
				PicturesVO picturesVO = mData.get(index);
				//环境照不需要count 所以index为0时不用新增图片
				if(index == 0){
					picturesVO.setType(PicsType.PIG_ENVIRONMENT);
				}else{
					// The blank slot is appended before count runs, so once the upload succeeds
					// the grid already offers the next slot.
					mData.add(new PicturesVO());
					picturesVO.setType(PicsType.PIG_FARM);
					count(index, imageUrl);
				}
				picturesVO.setUrl(imageUrl);
				// Location comes from the activity's static getters at success time, not from when
				// the photo was taken.
				picturesVO.setLatitude(InsureHousePhotoActivity.getLatitude());
				picturesVO.setLongitude(InsureHousePhotoActivity.getLongitude());
				picturesVO.setAddress(InsureHousePhotoActivity.getAddress());
				picturesVO.setSort(index);
				// A pen slot does not release the latch or close the dialog here; count does that
				// once the AI result comes back.
				if(index == 0){
					if(countDownLatch!= null){
						countDownLatch.countDown();
					}
					insureHousePhotoActivity.dismissLoadingDialog();
				}

				// Refreshes both this grid and the house list.
				mNotifyDataSetChanged();
			}

			@Override
			public void onFail(CosXmlRequest request, CosXmlClientException clientException, CosXmlServiceException serviceException) {
				// Nothing is written to the slot, so it stays blank, and the latch is released so
				// a gallery batch moves on.
				Toast.makeText(mContext, "上传图片失败，请检测网络重试", Toast.LENGTH_LONG).show();
				if(countDownLatch!= null){
					countDownLatch.countDown();
				}
				insureHousePhotoActivity.dismissLoadingDialog();
			}
		});
	}

	/**
	 * Holds the cell's child views so getView can rebind a recycled cell without looking them up
	 * again.
	 */
	static class ViewHolder {
		public ImageView photoImageView;
		private ImageView deleteImageView;
		private TextView takePhotoTextView;
		private TextView labelTextView;
	}

	/**
	 * Created with the adapter, so it runs on the thread that built the adapter and shows the
	 * dialog with the latest mMessage.
	 */
	private Handler messageShowHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			InsureHousePhotoActivity insureHousePhotoActivity = (InsureHousePhotoActivity)mContext;
			insureHousePhotoActivity.showLoadingDialog(mMessage);
		}
	};

	/**
	 * Changes the text of the dialog already shown instead of opening a new one.
	 */
	private Handler messageSetHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			InsureHousePhotoActivity insureHousePhotoActivity = (InsureHousePhotoActivity)mContext;
			insureHousePhotoActivity.setLoadingText(mMessage);
		}
	};

	/**
	 * The confirm text names the one-based house and either the environment photo or the numbered
	 * pen photo.
	 */
	private void showHintDialog(final int index) {
		String text;
		if(index == 0){
			text = "确认删除圈舍"+(mColonyHouseIndex+1)+"中的 环境照片";
		}else{
			text = "确认删除圈舍"+(mColonyHouseIndex+1)+"中的 点数照片 "+index;
		}
		CommomDialog dialog = new CommomDialog(mContext, R.style.dialog, text,
				new CommomDialog.OnCloseListener() {
					@Override
					public void onClick(Dialog dialog, boolean confirm) {
						if (confirm) {
							// The environment slot is kept and only its URL cleared; a pen slot is
							// removed, so later slots move down one, e.g. deleting slot 2 makes
							// slot 3 the new slot 2.
							if(index == 0){
								PicturesVO picturesVO = mData.get(index);
								picturesVO.setUrl("");
							}else{
								mData.remove(index);
							}
							mNotifyDataSetChanged();
						}
					}
				});
		dialog.setPositiveButton(mContext.getResources().getString(
				R.string.deleted));
		dialog.setPositiveButtonColor(ContextCompat.getColor(mContext,R.color.warning_color));
		dialog.setNegativeButton(mContext.getResources().getString(
				R.string.but_cancel));
		dialog.show();
	}

	/**
	 * Asks the server for an AI pig count of the uploaded image and stores it in the same slot.
	 */
	private void count(final int index,String url){
        mMessage = "猪圈"+ index+ "AI点数中";
        messageSetHandler.sendMessage(messageSetHandler.obtainMessage());
		final InsureHousePhotoActivity insureHousePhotoActivity = (InsureHousePhotoActivity)mContext;
		RequestManager.getInstance().count(url, new DisposeDataHandle(new DisposeDataListener() {
			@Override
			public void onSuccess(Object responseObj) {
				JSONObject jsonObject = (JSONObject)responseObj;
				// The response is a fastjson object mapped onto CountModel, whose pig count
				// becomes the slot's AI number.
				CountModel countModel = jsonObject.toJavaObject(CountModel.class);
				PicturesVO picturesVO = mData.get(index);
				picturesVO.setPigAiNumber(countModel.getPigCount());
				if(countDownLatch != null){
					countDownLatch.countDown();
				}
				insureHousePhotoActivity.dismissLoadingDialog();
			}

			@Override
			public void onFailure(Object responseObj) {
				// The failure object is cast to OkHttpException, and its message is shown before
				// the latch is released.
				OkHttpException okHttpException = (OkHttpException) responseObj;
				String msg = okHttpException.getEmsg().toString();
				Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
				if(countDownLatch != null){
					countDownLatch.countDown();
				}
				insureHousePhotoActivity.dismissLoadingDialog();
			}
		}));
	}


	/**
	 * The static call keeps the list of houses in step with this grid after any upload or delete.
	 */
	private void mNotifyDataSetChanged()
	{
		notifyDataSetChanged();
		ListViewAdapterByAddColonyHouse.mNotifyDataSetChanged();
	}
}
