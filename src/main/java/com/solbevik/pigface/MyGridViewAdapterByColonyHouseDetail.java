package com.solbevik.pigface;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.solbevik.pigface.model.PicturesVO;
import com.solbevik.pigface.util.StringUtil;

import java.io.Serializable;
import java.util.List;

/**
 * Read-only photo strip of one colony house in the insurance detail: the environment photo first,
 * then the counting photos. A tap opens the pager in ImageDetailsActivity at that photo.
 */
public class MyGridViewAdapterByColonyHouseDetail extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mlayoutInflater;
    private List<PicturesVO> mData;
    private int mColonyHouseIndex;

    public MyGridViewAdapterByColonyHouseDetail(Context context, List<PicturesVO> data_list, int colonyHouseIndex) {
        this.mContext = context;
        this.mlayoutInflater = LayoutInflater.from(context);
        this.mData = data_list;
        this.mColonyHouseIndex = colonyHouseIndex;
    }

    @Override
    public int getCount() {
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mlayoutInflater.inflate(R.layout.detail_photo_grid_item, null);
            holder = new ViewHolder();
            holder.photoImageView = (ImageView) convertView.findViewById(R.id.image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PicturesVO vo = mData.get(position);
        if (vo != null && StringUtil.isNotEmpty(vo.getUrl())) {
            Glide.with(mContext).load(vo.getUrl()).into(holder.photoImageView);
        } else {
            holder.photoImageView.setImageDrawable(null);
        }
        holder.photoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(mContext, ImageDetailsActivity.class);
                intent.putExtra("imagePosition", position);
                intent.putExtra("imageCount", mData.size());
                // The house number passed on is 1-based.
                intent.putExtra("colonyHouseNo", mColonyHouseIndex + 1);
                intent.putExtra("picturesVOList", (Serializable) mData);
                mContext.startActivity(intent);
            }
        });
        return convertView;
    }

    static class ViewHolder {
        public ImageView photoImageView;
    }
}
