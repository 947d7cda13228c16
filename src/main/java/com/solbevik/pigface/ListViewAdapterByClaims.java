/*
 * Binds the claims list: each row map is converted through fastjson into a ClaimsVO, and the row
 * shows the peasant name and creation date. For a finished claim it also shows the insurance type
 * and the claimed head count; any other claim is shown as an unfinished draft with a warning icon
 * in place of type and count.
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
import com.solbevik.pigface.model.ClaimsVO;
import com.solbevik.pigface.util.DateUtil;

import java.util.List;
import java.util.Map;

public class ListViewAdapterByClaims extends SimpleAdapter {
    private Context context;
    private List<? extends Map<String, ?>> mData;

    public ListViewAdapterByClaims(Context context, List<? extends Map<String, ?>> data,
                               int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        mData = data;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Child views are looked up once per newly inflated row; recycled rows reuse the
        // ViewHolder kept in the tag.
        if (convertView == null) {
            // 获得ViewHolder对象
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
            holder = (ViewHolder)convertView.getTag();
        }

        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(mData.get(position)));
        ClaimsVO claimsVO = jsonObject.toJavaObject(ClaimsVO.class);
        holder.peasantNameView.setText(claimsVO.getPeasantName());
        // Only step 4 counts as a completed claim; every other step clears type, count and unit so
        // a recycled row shows none of its previous values.
        if (claimsVO.getStep() != 4) {
            holder.insuredNumberView.setText("");
            holder.typeView.setText("");
            holder.numUnitView.setText("");
            holder.warningIconImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.warning_icon));
            holder.warningTextView.setText("新建未完成");
        } else {
            holder.typeView.setText(claimsVO.getType().getDesc());
            holder.insuredNumberView.setText(claimsVO.getClaimNumber().toString());
            holder.numUnitView.setText("只");
            holder.warningIconImageView.setImageDrawable(null);
            holder.warningTextView.setText("");
        }
        holder.createTimeView.setText(DateUtil.date2Str(claimsVO.getCreateTime(), "yyyy-MM-dd"));
        // Only FATTEN and FERTILE set a colour; any other type keeps whatever colour the recycled
        // view already had.
        if (InsuranceType.FATTEN == claimsVO.getType()) {
            holder.typeView.setTextColor(ContextCompat.getColor(context, R.color.fatten));
        } else if (InsuranceType.FERTILE == claimsVO.getType()) {
            holder.typeView.setTextColor(ContextCompat.getColor(context, R.color.fertile));
        }
        // SimpleAdapter.getView reuses this non-null convertView and then applies its own from/to
        // bindings, which run after the code above and can overwrite the texts set here for any
        // view ids listed in to.
        return super.getView(position, convertView, parent);
    }

    /**
     * Holds the row's child views so recycled rows skip the findViewById calls.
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
}
