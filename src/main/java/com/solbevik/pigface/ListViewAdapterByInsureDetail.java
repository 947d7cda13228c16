/*
 * Builds each claim-detail row's photo strip, then lets SimpleAdapter bind the remaining mapped
 * views. The GridView inside the row gets a fixed pixel width and one column per photo, so all the
 * photos sit side by side in a single row. Each row map must carry a List<String> under the key
 * "photoList".
 */
package com.solbevik.pigface;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * 理赔单详情的适配器
 */
public class ListViewAdapterByInsureDetail extends SimpleAdapter {

    private Context context;
    private List<? extends Map<String, ?>> mData;

    /**
     * @param context  上下文
     * @param data     绑定数据源
     * @param resource 填入的xml的id 自定义一行的布局样式
     * @param from     是map里面的key值
     * @param to       刚才那个自定义布局样式里面的TextView或者ImageView的id值
     */
    public ListViewAdapterByInsureDetail(Context context, List<? extends Map<String, ?>> data,
                                         int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.mData = data;
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LinearLayout.inflate(context, R.layout.dead_pig_detail_data_list, null);
        }

        GridView photoGview = convertView.findViewById(R.id.dead_pig_photo_list);

        // The photo count drives both the grid's width and its column count.
        List<String> photoList = (List<String>) mData.get(position).get("photoList");
        int itemSize = photoList.size();
        int itemWidth = 80;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float density = dm.density;

        // Width in pixels is (80 dp item + 4) per photo, times the screen density; for example, 3
        // photos at density 2.0 give 84 × 3 × 2 = 504 px. With no photos the width is 0.
        int gridviewWidth = (int) ((itemWidth + 4) * itemSize * density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        photoGview.setLayoutParams(params);
        photoGview.setHorizontalSpacing(10);
        photoGview.setStretchMode(GridView.NO_STRETCH);
        // Having as many columns as photos keeps the grid to one row instead of wrapping.
        photoGview.setNumColumns(itemSize);

        return super.getView(position, convertView, parent);
    }
}
