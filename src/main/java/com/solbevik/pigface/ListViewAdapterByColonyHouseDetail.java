/*
 * Lists colony houses one row each, with a sideways-scrolling strip of that house's pictures and a
 * button that saves them. For each row, the environment pictures and then the farm pictures are
 * joined into one list. That list sizes a one-row GridView, feeds
 * MyGridViewAdapterByColonyHouseDetail, and on save becomes parallel lists of URLs and watermark
 * texts for SaveNetPhotoUtils.savePhoto. The row position supplies the one-based house number in
 * both the index label and the watermarks.
 */
package com.solbevik.pigface;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.solbevik.pigface.model.ColonyHouseVO;
import com.solbevik.pigface.model.PicturesVO;
import com.solbevik.pigface.util.DateUtil;
import com.solbevik.pigface.util.SaveNetPhotoUtils;

import java.util.ArrayList;
import java.util.List;

public class ListViewAdapterByColonyHouseDetail extends BaseAdapter {

    private List<ColonyHouseVO> mData;
    private Context mContext;
    private LayoutInflater mlayoutInflater;

    public ListViewAdapterByColonyHouseDetail(Context context, List<ColonyHouseVO> data) {

        this.mData = data;
        this.mContext = context;
        this.mlayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mData.size();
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
            convertView = mlayoutInflater.inflate(R.layout.colony_house_detail_data_list, null);
            holder = new ViewHolder();
            holder.photoGview = convertView.findViewById(R.id.colony_house_photo_list);
            holder.saveFileTextView = convertView.findViewById(R.id.save_colony_house_img);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // This view is not held in the ViewHolder, so it is found again on every bind.
        TextView houseIndexTextView = convertView.findViewById(R.id.colony_house_index);
        houseIndexTextView.setText(String.valueOf(position + 1));

        ColonyHouseVO colonyHouseVO = mData.get(position);
        // Environment pictures come first, then farm pictures; both getters must return a list,
        // since addAll throws on null.
        final List<PicturesVO> picturesVOList = new ArrayList<>();
        picturesVOList.addAll(colonyHouseVO.getEnvironmentPictureList());
        picturesVOList.addAll(colonyHouseVO.getFarmPictureList());

        int size = picturesVOList.size(); // 获取数据的长度


        int itemWidth = 90; //一个item的宽度
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        float density = dm.density;

        // The grid is made as wide as all its columns together so it can scroll sideways inside
        // its parent: 4 pictures at density 2.0 give 4 * 90 * 2.0 = 720 px.
        int gridviewWidth = (int) (size * (itemWidth) * density);//计算总的宽度


        //这里让同一个圈舍的图片支持横向滑动
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth, ViewGroup.LayoutParams.MATCH_PARENT); //这里设置linearlayout的高和宽

        holder.photoGview.setLayoutParams(params);
        // No stretch, one column per picture and a fixed 90 dp column width lay every picture out
        // in a single row; at density 2.0 each column is 180 px.
        holder.photoGview.setStretchMode(GridView.NO_STRETCH);
        holder.photoGview.setNumColumns(size);
        holder.photoGview.setColumnWidth((int) (itemWidth * density)); //每个columnwidth,这里要乘以density转换下

        // The row position is passed on to the grid adapter along with its pictures.
        MyGridViewAdapterByColonyHouseDetail myGridViewAdapter = new MyGridViewAdapterByColonyHouseDetail(mContext, picturesVOList, position);
        holder.photoGview.setAdapter(myGridViewAdapter);

        holder.saveFileTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On newer SDKs a missing write permission leads to a request with request code 1;
                // the request returns at once, and the save below runs in this same click either
                // way.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED) {
                        //保存图片权限
                        ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                }
                if (picturesVOList != null && picturesVOList.size() > 0) {
                    List<String> photoUrlLsit = new ArrayList<>();
                    List<String> watermarkLsit = new ArrayList<>();
                    int index = 0;
                    // Each picture adds one URL and one watermark in the same order, so entry i of
                    // both lists belongs to the same picture. A watermark has four lines: id,
                    // label, creation time as yyyy-MM-dd HH:mm:ss, and address.
                    for (PicturesVO picturesVo : picturesVOList) {
                        photoUrlLsit.add(picturesVo.getUrl());
                        Long id = picturesVo.getId();
                        String createTime = DateUtil.date2Str(picturesVo.getCreateTime(), "yyyy-MM-dd HH:mm:ss");
                        String address = picturesVo.getAddress();
                        String type;
                        // Only the first picture is labelled with its type description; later ones
                        // are numbered by their place in the joined list. For house 2 with three
                        // pictures, the labels are "圈舍2 - " plus the first picture's type, then
                        // "圈舍2 - 猪圈1", then "圈舍2 - 猪圈2".
                        if (index != 0) {
                            type = "圈舍" + (position + 1) + " - 猪圈" + index;
                        } else {
                            type = "圈舍" + (position + 1) + " - " + picturesVo.getType().getDesc();
                        }
                        watermarkLsit.add(
                                id + "\n" +
                                        type + "\n" +
                                        createTime + "\n" +
                                        address
                        );
                        index++;
                    }
                    SaveNetPhotoUtils.savePhoto(mContext, photoUrlLsit, watermarkLsit);
                }
            }
        });
        return convertView;
    }

    static class ViewHolder {
        public GridView photoGview;
        public TextView saveFileTextView;
    }
}
