/*
 * Grid adapter for a list of PicturesVO photos that loads each photo's URL into its cell with
 * Glide. Each cell has a delete label and a clickable image. The label asks for confirmation, then
 * removes the entry from the list passed to the constructor and refreshes the grid. The image
 * opens ImageDetailsActivity with the position, the count and the whole list. mData is that same
 * list object, so removals are visible to whoever owns it.
 */
package com.solbevik.pigface;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.solbevik.pigface.model.PicturesVO;

import java.io.Serializable;
import java.util.List;

public class MyGridViewAdapter extends BaseAdapter {

    private List<PicturesVO> mData;
    private LayoutInflater mlayoutInflater;
    private Context mContext;

    private Dialog dialog;
    private RelativeLayout imageView;

    public MyGridViewAdapter(Context context, List<PicturesVO> data_list) {
        this.mContext = context;
        this.mlayoutInflater = LayoutInflater.from(context);
        this.mData = data_list;
    }

    @Override
    public int getCount() {
        // A null list is shown as an empty grid.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell photos apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mlayoutInflater.inflate(R.layout.insure_photo_list, null);
            holder = new ViewHolder();
            holder.photoImageView = convertView
                    .findViewById(R.id.image);
            holder.deleteTextView = convertView.findViewById(R.id.text);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Listeners are set on every call, not only on inflation, because a recycled cell must
        // capture its new position.
        holder.deleteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //删除照片
                showHintDialog(position);

            }
        });

        PicturesVO picturesVO = mData.get(position);
        String image = picturesVO.getUrl();
        // Glide loads into the recycled ImageView, and a new load on the same view replaces the
        // request it had before.
        Glide.with(mContext).load(image).into(holder.photoImageView);

        //图片点击事件的监听
        holder.photoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, ImageDetailsActivity.class);
                intent.putExtra("imagePosition", position);
                intent.putExtra("imageCount", mData.size());
                // The list travels as a Serializable extra, so its runtime type must implement
                // Serializable.
                intent.putExtra("picturesVOList", (Serializable) mData);
                mContext.startActivity(intent);
            }
        });


        return convertView;
    }


    static class ViewHolder {
        public TextView deleteTextView;
        public ImageView photoImageView;
    }


    private void showHintDialog(final int index) {
        CommomDialog dialog = new CommomDialog(mContext, R.style.dialog, "确认删除照片？",
                new CommomDialog.OnCloseListener() {

                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        if (confirm) {
                            // index is the position captured when the cell was bound;
                            // notifyDataSetChanged then rebinds every cell, so later photos pick
                            // up their shifted positions.
                            mData.remove(index);
                            notifyDataSetChanged();
                        }
                    }
                });

        dialog.setPositiveButton(mContext.getResources().getString(R.string.deleted));
        // The confirm button is tinted with the warning color because it deletes the photo.
        dialog.setPositiveButtonColor(ContextCompat.getColor(mContext, R.color.warning_color));
        dialog.setNegativeButton(mContext.getResources().getString(R.string.but_cancel));
        dialog.show();

    }
}
