/*
 * Renders each row of the insurance-application list by turning the row's map into an InsuranceVO
 * with fastjson. The VO's fields fill views cached in a ViewHolder on the recycled row layout.
 * Entries at any step other than 4 show a warning icon and text in place of type, count and unit.
 * After this manual binding, the call goes on to SimpleAdapter.getView with the already-prepared
 * convertView, so the base class also binds its from/to mappings onto the same row.
 */
package com.solbevik.pigface;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solbevik.pigface.enums.InsuranceType;
import com.solbevik.pigface.model.InsuranceVO;
import com.solbevik.pigface.util.DateUtil;

import java.util.List;
import java.util.Map;

/**
 * 投保单数据适配器
 */
public class ListViewAdapterByInsure extends SimpleAdapter {

    private Context context;
    /**
     * Same list that is handed to SimpleAdapter; kept here so getView can read a row by position
     * directly.
     */
    private List<? extends Map<String, ?>> mData;

    /**
     * @param context  上下文
     * @param data     绑定数据源
     * @param resource 填入的xml的id 自定义一行的布局样式
     * @param from     是map里面的key值
     * @param to       刚才那个自定义布局样式里面的TextView或者ImageView的id值
     */
    public ListViewAdapterByInsure(Context context, List<? extends Map<String, ?>> data,
                                   int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.mData = data;
        this.context = context;
    }

    /**
     * Holds the row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    static class ViewHolder {
        private TextView peasantNameView;

        private TextView typeView;

        private TextView insuredNumberView;

        private TextView createTimeView;

        private TextView numUnitView;

        private ImageView warningIconImageView;

        private TextView warningTextView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        //页面绑定对象
        ViewHolder holder = null;

        // Only a fresh row is inflated and scanned; a recycled row brings its holder back through
        // getTag.
        if (convertView == null) {
            convertView = LinearLayout.inflate(context, R.layout.insure_data_list, null);
            holder = new ViewHolder();

            holder.peasantNameView = convertView.findViewById(R.id.name);
            holder.typeView = convertView.findViewById(R.id.type);
            holder.insuredNumberView = convertView.findViewById(R.id.number);
            holder.createTimeView = convertView.findViewById(R.id.date);
            holder.numUnitView = convertView.findViewById(R.id.num_unit);
            holder.warningIconImageView = convertView.findViewById(R.id.warning_icon);
            holder.warningTextView = convertView.findViewById(R.id.warning_text);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Serializing the map and parsing it back turns untyped map entries into an InsuranceVO;
        // the map's keys must match the VO's property names for the fields to be filled.
        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(mData.get(position)));
        InsuranceVO insuranceVO = jsonObject.toJavaObject(InsuranceVO.class);

        holder.peasantNameView.setText(insuranceVO.getPeasantName());
        // Rows are recycled, so both branches set every step-dependent view; otherwise a row
        // reused from the other state would keep its old icon or text.
        if(insuranceVO.getStep()!=4){
            holder.insuredNumberView.setText("");
            holder.typeView.setText("");
            holder.numUnitView.setText("");
            //设置图片
            holder.warningIconImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.warning_icon));
            holder.warningTextView.setText("新建未完成");
        }else{
            holder.typeView.setText(insuranceVO.getType().getDesc());
            holder.insuredNumberView.setText(insuranceVO.getInsuredNumber().toString());
            holder.numUnitView.setText("只");
            //设置图片
            holder.warningIconImageView.setImageDrawable(null);
            holder.warningTextView.setText("");
        }

        holder.createTimeView.setText(DateUtil.date2Str(insuranceVO.getCreateTime(),"yyyy-MM-dd"));

        // Only these two types change the text color; any other type leaves whatever color the
        // recycled view already had.
        if(InsuranceType.FATTEN == insuranceVO.getType()){
            holder.typeView.setTextColor(ContextCompat.getColor(context,R.color.fatten));
        }else if(InsuranceType.FERTILE == insuranceVO.getType()){
            holder.typeView.setTextColor(ContextCompat.getColor(context,R.color.fertile));
        }

        // SimpleAdapter reuses the non-null convertView and binds its from/to mappings onto it, so
        // a value set above on a view that is also listed in 'to' can be overwritten.
        return super.getView(position, convertView, parent);

    }


}
