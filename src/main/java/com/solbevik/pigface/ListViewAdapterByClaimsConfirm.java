/*
 * Binds each row of the claims confirmation list from one map per dead pig. The map is turned into
 * a DeadPigVO by a JSON round trip, its five media URLs go to Glide, and its "isClaims" and
 * "isProblem" entries decide how the claim buttons and the problem label look. The claim and
 * not-claim buttons write "isClaims" back into that same map, so the choice lives in the shared
 * data list and comes back when a recycled row is bound again. The detail button gathers the row's
 * pictures, with the video as its own extra, and opens DeadPigDetailActivity; selectedBtn does the
 * styling of the chosen and the other button.
 */
package com.solbevik.pigface;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.solbevik.pigface.model.DeadPigVO;
import com.solbevik.pigface.model.PicturesVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListViewAdapterByClaimsConfirm extends SimpleAdapter {
    /**
     * The same list object the SimpleAdapter binds from; the button listeners and the delete
     * dialog change it in place, so the caller's list sees those changes.
     */
    private List<Map<String, Object>> mData;
    private Context context;
    private ClaimsConfirmActivity activity;
    private ListView listView;

    /**
     * The context must be a ClaimsConfirmActivity, because the cast below fails for any other
     * context; listView is kept so the delete dialog can ask that activity to resize it.
     */
    public ListViewAdapterByClaimsConfirm(Context context, List<Map<String, Object>> data, int resource, String[] from, int[] to, ListView listView) {
        super(context, data, resource, from, to);
        this.mData = data;
        this.context = context;
        activity = (ClaimsConfirmActivity)context;
        this.listView = listView;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are looked up once per inflated row and kept in a ViewHolder tag; a recycled row
        // reuses them, so each value set below has to be set again on every bind.
        if (convertView == null) {
            convertView = LinearLayout.inflate(context, R.layout.claims_confirm_data_list,null);
            holder = new ViewHolder();
            holder.pigIndexTextView = convertView.findViewById(R.id.pig_index);
            holder.detailTextView = convertView.findViewById(R.id.detail);
            holder.pigProblemTextView = convertView.findViewById(R.id.pig_problem);
            holder.detailBtn = convertView.findViewById(R.id.detail);
            holder.claimsBtnLayout = convertView.findViewById(R.id.claims_btn);
            holder.selectClaimsImg = convertView.findViewById(R.id.select_claims);
            holder.notClaimsBtnLayout = convertView.findViewById(R.id.not_claims_btn);
            holder.selectNotClaimsImg = convertView.findViewById(R.id.select_not_claims);
            holder.pigFaceImgView = convertView.findViewById(R.id.pig_face_img);
            holder.pigFaceVideoView = convertView.findViewById(R.id.pig_face_video);
            holder.wholePigImgView = convertView.findViewById(R.id.whole_pig_img);
            holder.groupPhotoImgView = convertView.findViewById(R.id.group_photo_img);
            holder.markPartImgView = convertView.findViewById(R.id.mark_part_img);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.pigIndexTextView.setText((position + 1) + "");
        // Serializing the row map to a JSON string and parsing it back is how the map becomes a
        // DeadPigVO whose picture getters are read below.
        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(mData.get(position)));
        DeadPigVO deadPigVO = jsonObject.toJavaObject(DeadPigVO.class);
        PicturesVO pigFacePicture = deadPigVO.getPigFacePicture();
        String pigFaceImgUrl = "";
        if (pigFacePicture != null) {
            pigFaceImgUrl = pigFacePicture.getUrl();
        }
        // A missing picture leaves the URL empty, yet it is still handed to Glide so this view
        // gets a new request in place of whatever a recycled row loaded before; the next four
        // blocks follow the same steps.
        Glide.with(context).load(pigFaceImgUrl).into(holder.pigFaceImgView);

        PicturesVO pigFaceVideo = deadPigVO.getPigFaceVideo();
        String pigFaceVideoUrl = "";
        if (pigFaceVideo != null) {
            pigFaceVideoUrl = pigFaceVideo.getUrl();
        }
        Glide.with(context).load(pigFaceVideoUrl).into(holder.pigFaceVideoView);

        PicturesVO wholePigPicture = deadPigVO.getWholePigPicture();
        String wholePigImgUrl = "";
        if (wholePigPicture != null) {
            wholePigImgUrl = wholePigPicture.getUrl();
        }
        Glide.with(context).load(wholePigImgUrl).into(holder.wholePigImgView);

        PicturesVO groupPhotoPicture = deadPigVO.getGroupPhotoPicture();
        String groupPhotoImgUrl = "";
        if (groupPhotoPicture != null) {
            groupPhotoImgUrl = groupPhotoPicture.getUrl();
        }
        Glide.with(context).load(groupPhotoImgUrl).into(holder.groupPhotoImgView);

        PicturesVO markPartPicture = deadPigVO.getMarkPartPicture();
        String markPartImgUrl = "";
        if (markPartPicture != null) {
            markPartImgUrl = markPartPicture.getUrl();
        }
        Glide.with(context).load(markPartImgUrl).into(holder.markPartImgView);


        // With no "isClaims" entry, neither button is styled on this bind; the entry appears once
        // a button below is tapped or the data carries it.
        if (mData.get(position).get("isClaims") != null) {
            boolean isClaims = (Boolean)mData.get(position).get("isClaims");
            if (isClaims) {
                selectedBtn(holder.claimsBtnLayout, holder.selectClaimsImg, holder.notClaimsBtnLayout, holder.selectNotClaimsImg);
            }else {
                selectedBtn(holder.notClaimsBtnLayout, holder.selectNotClaimsImg, holder.claimsBtnLayout, holder.selectClaimsImg);
            }
        }

        // "isProblem" picks both the label text and its color, with the warning color for a
        // problem found; with no entry the label keeps what the layout or the last bind set.
        if (mData.get(position).get("isProblem") != null) {
            boolean isProblem = (Boolean)mData.get(position).get("isProblem");
            if (isProblem) {
                holder.pigProblemTextView.setText("发现问题");
                holder.pigProblemTextView.setTextColor(ContextCompat.getColor(context, R.color.warning_color));
            } else {
                holder.pigProblemTextView.setText("未发现问题");
                holder.pigProblemTextView.setTextColor(ContextCompat.getColor(context, R.color.retake_btn));
            }
        }

        // Listeners are replaced on every bind, so each one captures this bind's position and VOs
        // rather than those of the row the view showed before.
        holder.detailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list holds the face, whole-pig, group and mark-part pictures in that order,
                // and any of them may be null; the video is not in it and travels as its own
                // extra.
                List<PicturesVO> picturesVoList = getPicturesVoList(pigFacePicture,
                        pigFaceVideo,
                        wholePigPicture,
                        groupPhotoPicture,
                        markPartPicture);
                Object aiPictureId = mData.get(position).get("aiPictureId");
                if (aiPictureId != null && pigFaceVideo != null) {
                    // The stored value must be a Long. It is attached to the video object before
                    // the intent is sent, so the extra carries it. A row without a video has no
                    // object to carry it.
                    pigFaceVideo.setAiPictureId((Long) aiPictureId);
                }

                Intent intent = new Intent();
                intent.putExtra("index", position + 1);
                intent.putExtra("deadPigPictureList", (Serializable) picturesVoList);
                intent.putExtra("pigFaceVideo", pigFaceVideo);
                // A row whose AI check has not answered has no "isProblem" yet.
                intent.putExtra("isProblem", Boolean.TRUE.equals(mData.get(position).get("isProblem")));
                intent.setClass(context, DeadPigDetailActivity.class);
                context.startActivity(intent);
            }
        });

        // A final copy, so that the anonymous listeners can reach the holder of this bind.
        final ViewHolder newHolder = holder;
        holder.claimsBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedBtn(newHolder.claimsBtnLayout, newHolder.selectClaimsImg, newHolder.notClaimsBtnLayout, newHolder.selectNotClaimsImg);
                // Writing to the row map keeps the choice across recycling: when this row is bound
                // again, the "isClaims" check above restores the same styling.
                mData.get(position).put("isClaims", true);
            }
        });

        holder.notClaimsBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedBtn(newHolder.notClaimsBtnLayout, newHolder.selectNotClaimsImg, newHolder.claimsBtnLayout, newHolder.selectClaimsImg);
                mData.get(position).put("isClaims", false);
            }
        });

        // The row is returned as built here, so SimpleAdapter's own from/to binding is not run for
        // this adapter.
        return convertView;
    }

    /**
     * All four entries are added even when null, so the list always has four slots in a fixed
     * order: 0 face, 1 whole pig, 2 group photo, 3 mark part.
     */
    private List<PicturesVO> getPicturesVoList(PicturesVO pigFacePicture, PicturesVO pigFaceVideo, PicturesVO wholePigPicture, PicturesVO groupPhotoPicture, PicturesVO markPartPicture) {
        List<PicturesVO> pictureVOList = new ArrayList<>();
        pictureVOList.add(pigFacePicture);
        pictureVOList.add(wholePigPicture);
        pictureVOList.add(groupPhotoPicture);
        pictureVOList.add(markPartPicture);
        return pictureVOList;
    }

    /**
     * Styles one button as chosen and the other as not: the chosen one gets the selected border
     * and a visible icon, and the other gets the plain border and an icon with no drawable and
     * zero width.
     */
    private void selectedBtn(LinearLayout selectedLayout, ImageView selectedImageView, LinearLayout unselecteLayout, ImageView unselectImageView) {
        selectedLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.insure_type_selected_border));
        selectedImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.selected_type_icon));
        ViewGroup.LayoutParams layoutParams = selectedImageView.getLayoutParams();
        // The width keeps the icon's 19:13 ratio. Multiplying first keeps the fraction: a height
        // of 68 px gives 68 * 19 / 13 = 99.
        layoutParams.width = layoutParams.height * 19 / 13;
        selectedImageView.setLayoutParams(layoutParams);
        // The 20 px left padding is set here and reset to 0 for the unselected icon below, so
        // switching back and forth leaves no stray padding.
        selectedImageView.setPadding(20, 0, 0, 0);

        unselecteLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.select_claims_border));
        unselectImageView.setImageDrawable(null);
        ViewGroup.LayoutParams layoutParams2 = unselectImageView.getLayoutParams();
        // Width 0 takes the icon out of the layout's space as well as clearing its image.
        layoutParams2.width = 0;
        unselectImageView.setLayoutParams(layoutParams2);
        unselectImageView.setPadding(0, 0, 0, 0);


    }

    /**
     * Asks before deleting the row at index; the message names the pig by index + 1, the same
     * one-based number as the row label. On confirm the row map leaves the shared list, the
     * adapter redraws, and the activity resizes listView to fit the rows left.
     */
    private void showHintDialog(final int index) {
        CommomDialog dialog = new CommomDialog(context, R.style.dialog, "确认删除 猪" + (index + 1), new CommomDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if (confirm) {
                    mData.remove(index);
                    notifyDataSetChanged();
                    activity.setListViewHeightBasedOnChildren(listView);
                }
            }
        });
        dialog.setPositiveButton(context.getResources().getString(R.string.deleted));
        dialog.setPositiveButtonColor(ContextCompat.getColor(context, R.color.warning_color));
        dialog.setNegativeButton(context.getResources().getString(R.string.but_cancel));
        dialog.show();
    }


    static class ViewHolder{
        public TextView pigIndexTextView;
        public TextView detailTextView;
        public TextView pigProblemTextView;
        private TextView detailBtn;
        public LinearLayout claimsBtnLayout;
        public ImageView selectClaimsImg;
        public LinearLayout notClaimsBtnLayout;
        public ImageView selectNotClaimsImg;
        public ImageView pigFaceImgView;
        public ImageView pigFaceVideoView;
        public ImageView wholePigImgView;
        public ImageView groupPhotoImgView;
        public ImageView markPartImgView;

    }

}
