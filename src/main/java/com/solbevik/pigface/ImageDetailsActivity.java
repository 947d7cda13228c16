/*
 * Shows a swipeable gallery of the pictures passed in the intent, starting at the chosen one, with
 * a current/total counter. ViewPagerAdapter builds one page per picture on demand, showing its id,
 * type label, creation time, address and image. onPageSelected keeps the counter in step as the
 * user swipes. The page count comes from the imageCount extra, not from the list, so the caller
 * must send a count no larger than the list's size. Tapping a page closes the activity.
 */
package com.solbevik.pigface;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.solbevik.pigface.enums.PicsType;
import com.solbevik.pigface.model.PicturesVO;
import com.solbevik.pigface.util.DateUtil;
import com.tencent.cos.xml.utils.StringUtils;

import java.util.Date;
import java.util.List;

/**
 * 照片详情
 *
 */
public class ImageDetailsActivity extends Activity implements ViewPager.OnPageChangeListener {

    private int imagePosition;
    private int imageCount;
    /**
     * Zero means a plain gallery. Any other value switches the type labels in instantiateItem to
     * house and sty naming.
     */
    private int colonyHouseNo;
    private ViewPager viewPager;
    private TextView pageText;
    private List<PicturesVO> picturesVOList;

    /**
     * @see android.app.Activity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be called before setContentView, or the window raises an error.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 设置无标题
        setContentView(R.layout.image_details);

        imagePosition = getIntent().getIntExtra("imagePosition", 0); // 照片选中的位置
        imageCount = getIntent().getIntExtra("imageCount", 0); // picturesVOList集合的长度
        colonyHouseNo = getIntent().getIntExtra("colonyHouseNo", 0); // 如果是猪舍，则有值
        picturesVOList = (List<PicturesVO>)getIntent().getSerializableExtra("picturesVOList");

        pageText = findViewById(R.id.page_text);
        viewPager = findViewById(R.id.view_pager);
        ViewPagerAdapter vpAdapter = new ViewPagerAdapter();
        viewPager.setAdapter(vpAdapter);
        // Comes after setAdapter, since the pager needs its pages before it can jump to the
        // position.
        viewPager.setCurrentItem(imagePosition);
        viewPager.addOnPageChangeListener(this);
        // Positions are zero-based, so the counter adds one: position 0 of 5 shows 1/5.
        pageText.setText((imagePosition + 1) + "/" + imageCount);
    }

    /* (non-Javadoc)
     * @see androidx.viewpager.widget.ViewPager.OnPageChangeListener#onPageScrollStateChanged(int)
     */
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /* (non-Javadoc)
     * @see androidx.viewpager.widget.ViewPager.OnPageChangeListener#onPageScrolled(int, float, int)
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


    }

    /* (non-Javadoc)
     * @see androidx.viewpager.widget.ViewPager.OnPageChangeListener#onPageSelected(int)
     */
    @Override
    public void onPageSelected(int position) {
        pageText.setText((position + 1) + "/" + imageCount);
    }

    // 适配器
    class ViewPagerAdapter extends PagerAdapter {

        /* (non-Javadoc)
         * @see androidx.viewpager.widget.PagerAdapter#instantiateItem(android.view.ViewGroup, int)
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Reads the list by position, so the list must hold at least imageCount entries.
            PicturesVO picturesVO = picturesVOList.get(position);
            String imageUrl = picturesVO.getUrl();
            Long id = picturesVO.getId();
            Date createTime = picturesVO.getCreateTime();
            String address = picturesVO.getAddress();
            PicsType type = picturesVO.getType();


            View view = LayoutInflater.from(ImageDetailsActivity.this).inflate(R.layout.dialog_image, null);
            RelativeLayout full = view.findViewById(R.id.full);

            TextView imageIdTextView = view.findViewById(R.id.image_id);
            imageIdTextView.setText(id != null ? (id + "") : "");

            TextView imageTypeTextView = view.findViewById(R.id.image_type);
            // With no house number, the label is the type description, so type must be non-null
            // here.
            if(colonyHouseNo == 0){
                imageTypeTextView.setText(type.getDesc());
            }else{
                String desc = "";
                // In a house gallery, page 0 is labelled with the type and later pages by number.
                // For example, house 3 at position 2 gives 圈舍3 - 猪圈2.
                if (position != 0) {
                    desc = "圈舍" + colonyHouseNo + " - " + "猪圈" + (position);
                }else{
                    desc = "圈舍" + colonyHouseNo + " - " + type.getDesc();
                }
                imageTypeTextView.setText(desc);
            }

            TextView imageCreateTimeTextView = view.findViewById(R.id.image_create_time);
            String str = DateUtil.date2Str(createTime,"yyyy-MM-dd HH:mm:ss");
            // A null formatted time shows as empty text.
            imageCreateTimeTextView.setText(str != null ? str : "");

            TextView imageAddressTextView = view.findViewById(R.id.image_address);
            imageAddressTextView.setText(address != null ? address : "");


            ImageView photoView = view.findViewById(R.id.image_url);
            VideoView video = view.findViewById(R.id.image_video_url);
            // The video view is always hidden, so every page shows a still image.
            video.setVisibility(View.GONE);
            // Without a URL, the image view keeps its layout size and loads nothing.
            if (!StringUtils.isEmpty(imageUrl)) {
                Glide.with(ImageDetailsActivity.this).load(imageUrl).into(photoView);
                // Stretches the image view to fill the whole page.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                photoView.setLayoutParams(layoutParams);
            }

            full.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish(); // 点击屏幕关闭
                }
            });

            // The page view is both added to the container and returned as its key, which
            // isViewFromObject's identity check and destroyItem's removal rely on.
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return imageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }
    }

}
