/*
 * Binds rows of a list of insurance policies. Each row map is converted to an InsuranceVO through
 * a JSON round trip. The VO then sets the type label and its color, the insured and remaining
 * counts, and either the start date or a status text. Views are cached in a ViewHolder per
 * inflated row. The detail button opens ClaimsEffectiveInsureDetailActivity with the policy id as
 * a string, and SimpleAdapter's own getView then fills the from/to columns into the same view.
 */
package com.solbevik.pigface;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solbevik.pigface.enums.InsuranceType;
import com.solbevik.pigface.model.InsuranceVO;
import com.solbevik.pigface.util.DateUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class ListViewAdapterByEffectiveInsure extends SimpleAdapter {
    private List<? extends Map<String, ?>> mData;
    private Context context;

    public ListViewAdapterByEffectiveInsure(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.mData = data;
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LinearLayout.inflate(context, R.layout.effective_insure_data_list, null);
            holder = new ViewHolder();
            holder.detailBtn = convertView.findViewById(R.id.detail);
            holder.typeView = convertView.findViewById(R.id.type);
            holder.insureNumView = convertView.findViewById(R.id.insure_num);
            holder.surplusInsureNumView = convertView.findViewById(R.id.surplus_insure_num);
            holder.effectiveTimeView = convertView.findViewById(R.id.effective_time);
            holder.insuranceStatusView = convertView.findViewById(R.id.insurance_status);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(mData.get(position)));
        final InsuranceVO insuranceVO = jsonObject.toJavaObject(InsuranceVO.class);

        // The type text comes from getDesc, so every row needs a type; only FATTEN and FERTILE set
        // a color, and other types keep the color the view already had.
        InsuranceType type = insuranceVO.getType();
        holder.typeView.setText(type.getDesc());
        if(type == InsuranceType.FATTEN){
            holder.typeView.setTextColor(ContextCompat.getColor(context, R.color.fatten));
        }else if(type == InsuranceType.FERTILE){
            holder.typeView.setTextColor(ContextCompat.getColor(context, R.color.fertile));
        }
        holder.insureNumView.setText(String.valueOf(insuranceVO.getInsuredNumber()));

        Integer surplusInsuredNumber = insuranceVO.getSurplusInsuredNumber();
        holder.surplusInsureNumView.setText(String.valueOf(surplusInsuredNumber));
        // A remaining count of zero or less shows in the warning color, for example 0 left of 50
        // insured; the Integer is unboxed here, so it must be set.
        if(surplusInsuredNumber <= 0){
            holder.surplusInsureNumView.setTextColor(ContextCompat.getColor(context, R.color.warning_color));
        }else{
            holder.surplusInsureNumView.setTextColor(ContextCompat.getColor(context, R.color.textColorE6));
        }

        // Three states share two views, and each branch clears the view it does not use so a
        // recycled row keeps no old text. No start date means not yet in effect, an end date after
        // now shows the start date, and anything else shows as expired.
        Date startDate = insuranceVO.getStartDate();
        if (startDate != null) {
            Date endDate = insuranceVO.getEndDate();
            // An end date equal to now counts as expired, because after is strict; once a start
            // date is present, an end date is required here.
            if (endDate.after(new Date())) {
                holder.effectiveTimeView.setText(DateUtil.date2Str(startDate));
                holder.insuranceStatusView.setText("");
            } else {
                holder.insuranceStatusView.setText("已过期");
                holder.effectiveTimeView.setText("");
            }
        } else {
            holder.insuranceStatusView.setText("未生效");
            holder.effectiveTimeView.setText("");
        }

        // The listener is replaced on every bind so the captured VO matches this row.
        holder.detailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // The id is sent as a String made with String.valueOf, not as a number.
                String insureId = String.valueOf(insuranceVO.getId());
                intent.putExtra("insureId", insureId);
                intent.setClass(context, ClaimsEffectiveInsureDetailActivity.class);
                context.startActivity(intent);
            }
        });

        // The bound view goes back to SimpleAdapter as its convertView, so it is reused and only
        // the from/to views are filled on top of the values set above.
        return super.getView(position, convertView, parent);
    }

    static class ViewHolder {
        public Button detailBtn;
        private TextView typeView;
        private TextView insureNumView;
        private TextView surplusInsureNumView;
        private TextView effectiveTimeView;
        private TextView insuranceStatusView;
    }
}
