/*
 * Binds a list of colony houses to rows that each show a numbered label, a horizontal strip of the
 * house's pictures, and add and delete labels. The add label appears only on the last row and
 * appends a house with one empty placeholder picture in each of its two picture lists. The delete
 * label appears on every row but the first and removes that house after a confirmation dialog.
 * mData is the list passed to the constructor, not a copy, so additions and removals change the
 * caller's list. The most recently constructed adapter is kept in a static field so
 * mNotifyDataSetChanged can refresh it.
 */
package com.solbevik.pigface;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solbevik.pigface.model.ColonyHouseVO;
import com.solbevik.pigface.model.PicturesVO;

import java.util.ArrayList;
import java.util.List;

public class ListViewAdapterByAddColonyHouse extends BaseAdapter  {
    private List<ColonyHouseVO> mData;
    private LayoutInflater mlayoutInflater;
    private Context context;
    /**
     * Each new instance overwrites this field, so only the latest adapter is reachable through
     * mNotifyDataSetChanged.
     */
    private static ListViewAdapterByAddColonyHouse listViewAdapterByAddColonyHouse;


    public ListViewAdapterByAddColonyHouse(Context context,List<ColonyHouseVO> colonyHouseList){
        this.mData = colonyHouseList;
        this.context = context;
        this.mlayoutInflater = LayoutInflater.from(context);
        this.listViewAdapterByAddColonyHouse = this;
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
        // The position doubles as the id, so ids shift when a house is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if(convertView == null){
            convertView = mlayoutInflater.inflate(R.layout.house_data_list,null);
            holder = new ViewHolder();
            holder.photoGview = convertView.findViewById(R.id.house_photo_list);
            holder.deleteTextView = convertView.findViewById(R.id.delete_house) ;
            holder.horizontalScrollView = convertView.findViewById(R.id.horizontal_scroll_view);
            holder.addHouseTextView = convertView.findViewById(R.id.add_house);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        final ViewHolder newHolder = holder;
        // The 100 ms delay lets the row lay out first; the scroll then moves the strip to its
        // right end on the UI thread.
        newHolder.horizontalScrollView.postDelayed(new Runnable() {
            @Override
            public void run(){
                newHolder.horizontalScrollView.fullScroll(View.FOCUS_RIGHT);
            }
        }, 100);


       ColonyHouseVO colonyHouseVO =  mData.get(position);
        TextView indexView = convertView.findViewById(R.id.house_index);
        // Shown 1-based, matching the number in the delete dialog.
        indexView.setText(String.valueOf(position + 1));

        if (position != mData.size() - 1) {
            holder.addHouseTextView.setText("");
        } else {
            holder.addHouseTextView.setText(R.string.add_house);
        }
        // The combined picture list puts the environment placeholder before the house placeholder,
        // so a new row starts with two empty cells. context must be a BaseAcitivity and parent a
        // ListView, or the casts throw ClassCastException.
        holder.addHouseTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ColonyHouseVO colonyHouseVO = new ColonyHouseVO();
                List<PicturesVO> housePhotoList = new ArrayList<>();
                housePhotoList.add(new PicturesVO());
                List<PicturesVO> environmentPhotoList =  new ArrayList<>();
                environmentPhotoList.add(new PicturesVO());
                colonyHouseVO.setFarmPictureList(housePhotoList);
                colonyHouseVO.setEnvironmentPictureList(environmentPhotoList);
                List<PicturesVO> picturesVOList = new ArrayList<>();
                picturesVOList.addAll(environmentPhotoList);
                picturesVOList.addAll(housePhotoList);
                colonyHouseVO.setPicturesVOList(picturesVOList);
                mData.add(colonyHouseVO);

                notifyDataSetChanged();
                ((BaseAcitivity) context).setListViewHeightBasedOnChildren((ListView) parent);
            }
        });

        // The first house cannot be deleted through the label, although the listener is still
        // attached with empty text.
        if (position == 0) {
            holder.deleteTextView.setText("");
        } else {
            holder.deleteTextView.setText(R.string.deleted);
        }
        holder.deleteTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showHintDialog(position);
            }
        });

        // One column is laid out per picture, each 100 dp wide. For example, 3 pictures at density
        // 2.0 give a 600 px grid with 200 px columns. NO_STRETCH keeps that width, so a long strip
        // scrolls sideways inside the HorizontalScrollView.
        List<PicturesVO> picturesVOList = colonyHouseVO.getPicturesVOList();
        if(picturesVOList != null) {
            System.out.println(position);
            //为GridView对象系图片数据的setAdapter来将图片在GridView中显示出来
            int size = picturesVOList.size();
            int length = 100;
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            float density = dm.density;
            int gridviewWidth = (int) (size * length * density);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth, LinearLayout.LayoutParams.MATCH_PARENT);
            holder.photoGview.setLayoutParams(params);
            holder.photoGview.setStretchMode(GridView.NO_STRETCH);
            holder.photoGview.setNumColumns(size);// 设置列数量=列表集合数
            holder.photoGview.setColumnWidth((int) (length * density));
            // A new grid adapter is created on every bind, with the row position passed in
            // alongside the pictures.
            MyGridViewAdapterByColonyHouse myGridViewAdapter = new MyGridViewAdapterByColonyHouse(context, picturesVOList, position);
            holder.photoGview.setAdapter(myGridViewAdapter);
        }
        return convertView;
    }

    /**
     * index is captured when the row is bound. On confirm that house is removed and the rows are
     * renumbered by the refresh.
     */
    private void showHintDialog(final int index) {
        String msg = "确认删除圈舍 " + String.valueOf(index + 1);
        CommomDialog dialog = new CommomDialog(context, R.style.dialog, msg, new CommomDialog.OnCloseListener() {
            public void onClick(Dialog dialog, boolean confirm) {
                if (confirm) {
                    mData.remove(index);
                    notifyDataSetChanged();
                }
            }
        });
        dialog.setPositiveButton(context.getResources().getString(R.string.deleted));
        dialog.setPositiveButtonColor(ContextCompat.getColor(context, R.color.warning_color));
        dialog.setNegativeButton(context.getResources().getString(R.string.but_cancel));
        dialog.show();
    }

    static class ViewHolder {
        public TextView deleteTextView;
        public HorizontalScrollView horizontalScrollView;
        public TextView addHouseTextView;
        public GridView photoGview;
    }

    /**
     * Throws NullPointerException if no adapter has been constructed yet, since the static field
     * is still null.
     */
    public static void  mNotifyDataSetChanged() {
        listViewAdapterByAddColonyHouse.notifyDataSetChanged();
    }
}
