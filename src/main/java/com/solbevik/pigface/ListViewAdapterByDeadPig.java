/*
 * Binds each dead-pig row in a detail list. The row map is turned into a DeadPigVO by a JSON round
 * trip; its isProblem and isClaims flags choose the two status labels, and its picture list fills
 * a sideways-scrolling GridView through MyGridViewAdapterByDeadPig. The row's button opens
 * DeadPigDetailActivity with the one-based index, the problem flag, the picture list and the face
 * video. After this binding, SimpleAdapter's own getView fills the from/to columns into the same
 * view.
 */
package com.solbevik.pigface;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solbevik.pigface.model.DeadPigVO;
import com.solbevik.pigface.model.PicturesVO;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ListViewAdapterByDeadPig extends SimpleAdapter {

    private List<? extends Map<String, Object>> mData;
    private Context context;

    public ListViewAdapterByDeadPig(Context context, List<? extends Map<String, Object>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.mData = data;
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // No ViewHolder is kept: every child view is looked up again on each bind, and every value
        // below is set again for recycled rows.
        if (convertView == null) {
            convertView = LinearLayout.inflate(context, R.layout.dead_pig_detail_data_list,null);
        }
        GridView mgv = convertView.findViewById(R.id.dead_pig_photo_list);
        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(mData.get(position)));
        final DeadPigVO deadPigVO = jsonObject.toJavaObject(DeadPigVO.class);

        TextView indexView = convertView.findViewById(R.id.pig_index);
        indexView.setText(String.valueOf(position + 1));

        TextView pigProblemView = convertView.findViewById(R.id.pig_problem);
        // The problem flag picks both the text and the color, with the warning color when a
        // problem was found.
        if(deadPigVO.getIsProblem()){
            pigProblemView.setText("发现问题");
            pigProblemView.setTextColor(ContextCompat.getColor(context, R.color.warning_color));
        }else{
            pigProblemView.setText("未发现问题");
            pigProblemView.setTextColor(ContextCompat.getColor(context, R.color.text));
        }

        TextView pigIsClaimsView = convertView.findViewById(R.id.pig_is_claims);
        // The colors are the reverse of the problem label: a claim in the normal text color, no
        // claim in the warning color.
        if(deadPigVO.getIsClaims()){
            pigIsClaimsView.setText("理赔");
            pigIsClaimsView.setTextColor(ContextCompat.getColor(context, R.color.text));
        }else{
            pigIsClaimsView.setText("不理赔");
            pigIsClaimsView.setTextColor(ContextCompat.getColor(context, R.color.warning_color));
        }

        final List<PicturesVO> deadPigPictureList = deadPigVO.getDeadPigPictureList();

        Button pigDetailBtn = convertView.findViewById(R.id.pig_detail_btn);
        // The listener captures this bind's position and VO, and it is replaced on every bind so
        // that a recycled button opens the right pig.
        pigDetailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("index", position + 1);
                intent.putExtra("isProblem", deadPigVO.getIsProblem());
                intent.putExtra("deadPigPictureList", (Serializable) deadPigPictureList);
                intent.putExtra("pigFaceVideo", deadPigVO.getPigFaceVideo());
                intent.setClass(context,DeadPigDetailActivity.class);
                context.startActivity(intent);

            }
        });
        // With no picture list, the grid's size is not touched on this bind, and its adapter is
        // dropped so a recycled row shows no other pig's pictures.
        if (deadPigPictureList != null) {
            int size = deadPigPictureList.size(); // 获取数据的长度

            int itemWidth = 80; //一个item的宽度
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            float density = dm.density;

            // Each column takes 80 dp plus 4 dp, so 3 pictures at density 3.0 give 3 * 84 * 3.0 =
            // 756 px; the grid is that wide so it scrolls sideways in its parent.
            int gridviewWidth = (int) (size * (itemWidth+4) * density);//计算总的宽度


            //这里让同一个猪圈的图片支持横向滑动
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth, ViewGroup.LayoutParams.MATCH_PARENT); //这里设置linearlayout的高和宽

            mgv.setLayoutParams(params);
            // The spacing is 10 px and is not scaled by density, unlike the width above.
            mgv.setHorizontalSpacing(10);
            mgv.setStretchMode(GridView.NO_STRETCH);
            // One column per picture keeps all the pictures in a single row.
            mgv.setNumColumns(size);

            MyGridViewAdapterByDeadPig myGridViewAdapter = new MyGridViewAdapterByDeadPig(context, deadPigPictureList);
            mgv.setAdapter(myGridViewAdapter);
        }else{
            mgv.setAdapter(null);
        }
        // SimpleAdapter gets the already bound view back as its convertView, so it reuses that
        // view and fills only the from/to views instead of inflating a new one.
        return super.getView(position, convertView, parent);
    }
}
