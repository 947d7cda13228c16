/*
 * Adapts a list of picture entries to grid cells that each show one image loaded by Glide. getView
 * reuses recycled cells through a ViewHolder kept in the view's tag, and a tap on an image calls
 * showPhoto. Subclasses reach the context and list through the protected fields and override
 * showPhoto to open a different viewer.
 */
package com.solbevik.pigface;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.solbevik.pigface.model.PicturesVO;
import com.solbevik.pigface.util.StringUtil;

import java.util.List;

/**
 * Read-only photo strip of a dead pig or of a claim's datum photos. A tap shows the photo full
 * size in an ImageDialog, which plays a .mp4 instead.
 */
public class MyGridViewAdapterByDeadPig extends BaseAdapter {

    /**
     * Protected so subclasses can start activities and pass the whole list on.
     */
    protected Context mContext;
    private LayoutInflater mlayoutInflater;
    protected List<PicturesVO> mData;

    public MyGridViewAdapterByDeadPig(Context context, List<PicturesVO> data_list) {
        this.mContext = context;
        this.mlayoutInflater = LayoutInflater.from(context);
        this.mData = data_list;
    }

    @Override
    public int getCount() {
        // A null list shows an empty grid instead of failing.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        // Unlike getCount, this assumes a non-null list and a position inside it.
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
            // Inflated only when there is no recycled view; otherwise the holder saved in the tag
            // is reused, which avoids repeated findViewById calls.
            convertView = mlayoutInflater.inflate(R.layout.detail_photo_grid_item, null);
            holder = new ViewHolder();
            holder.photoImageView = convertView.findViewById(R.id.image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final PicturesVO vo = mData.get(position);
        // An entry without a URL shows the empty slot and opens nothing.
        if (vo != null && StringUtil.isNotEmpty(vo.getUrl())) {
            Glide.with(mContext).load(vo.getUrl()).into(holder.photoImageView);
            holder.photoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPhoto(position, vo);
                }
            });
        } else {
            // A recycled cell may still hold the previous entry's image and click listener, so
            // both are cleared here. Without this, an empty slot could show and open another
            // photo.
            holder.photoImageView.setImageDrawable(null);
            holder.photoImageView.setOnClickListener(null);
        }
        return convertView;
    }

    /**
     * Shows the tapped photo full size.
     */
    protected void showPhoto(int position, PicturesVO vo) {
        // A null id is passed on as an empty string rather than the text "null".
        String id = vo.getId() == null ? "" : String.valueOf(vo.getId());
        ImageDialog dialog = new ImageDialog(mContext, vo.getUrl(), id, vo.getType(),
                vo.getCreateTime(), vo.getAddress());
        dialog.show();
    }

    static class ViewHolder {
        public ImageView photoImageView;
    }
}
