package com.solbevik.pigface;

import android.content.Context;
import android.content.Intent;

import com.solbevik.pigface.model.PicturesVO;

import java.io.Serializable;
import java.util.List;

/**
 * Read-only photo strip of one colony house in the insurance detail: the environment photo first,
 * then the counting photos. A tap opens the pager in ImageDetailsActivity at that photo.
 */
public class MyGridViewAdapterByColonyHouseDetail extends MyGridViewAdapterByDeadPig {

    private int mColonyHouseIndex;

    public MyGridViewAdapterByColonyHouseDetail(Context context, List<PicturesVO> data_list, int colonyHouseIndex) {
        super(context, data_list);
        this.mColonyHouseIndex = colonyHouseIndex;
    }

    @Override
    protected void showPhoto(int position, PicturesVO vo) {
        Intent intent = new Intent();
        intent.setClass(mContext, ImageDetailsActivity.class);
        intent.putExtra("imagePosition", position);
        intent.putExtra("imageCount", mData.size());
        // The house number passed on is 1-based.
        intent.putExtra("colonyHouseNo", mColonyHouseIndex + 1);
        intent.putExtra("picturesVOList", (Serializable) mData);
        mContext.startActivity(intent);
    }
}
