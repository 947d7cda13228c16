/*
 * Shows one media item full screen together with its id, type label, creation time and address. A
 * URL containing ".mp4" plays in a VideoView that restarts and then loops; any other non-empty URL
 * is loaded into an ImageView with Glide. The view that is not used is shrunk to 0x0. Constructors
 * only store the values, and onCreate then calls initView to fill the views. Tapping the outer
 * layout or touching outside the window closes the dialog.
 */
package com.solbevik.pigface;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.solbevik.pigface.enums.PicsType;
import com.solbevik.pigface.util.DateUtil;
import com.tencent.cos.xml.utils.StringUtils;

import java.util.Date;

/**
 * 〈大图〉<br>
 */
public class ImageDialog extends Dialog implements android.view.View.OnClickListener {

    /**
     * Context handed to Glide.with when loading a picture.
     */
    private Context mContext;
    private RelativeLayout fullRelativeLayout;
    private ImageView imageView;
    private VideoView imageVideoView;
    private String url;
    private String id;
    /**
     * The enum type takes precedence over strType in initView. Each constructor sets at most one
     * of the two.
     */
    private PicsType type;
    private String strType;
    private Date createTime;
    private String address;
    private TextView imageIdTextView;
    private TextView imageTypeTextView;
    private TextView imageCreateTimeTextView;
    private TextView imageAddressTextView;

    /**
     * URL only; the text views then show empty strings because id, type, strType, createTime and
     * address stay null.
     */
    public ImageDialog(Context context, String url) {
        super(context, R.style.FullActivity);
        mContext = context;
        this.url = url;
    }

    /**
     * Type given as a PicsType, whose getDesc() is shown.
     */
    public ImageDialog(Context context, String url, String id, PicsType type, Date createTime, String address) {
        super(context, R.style.FullActivity);
        mContext = context;
        this.url = url;
        this.id = id;
        this.type = type;
        this.createTime = createTime;
        this.address = address;
    }

    /**
     * Type given as a ready-made label, shown only because type stays null.
     */
    public ImageDialog(Context context, String url, String id, String strType, Date createTime, String address) {
        super(context, R.style.FullActivity);
        mContext = context;
        this.url = url;
        this.id = id;
        this.strType = strType;
        this.createTime = createTime;
        this.address = address;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_image);
        // Touches outside the window dismiss the dialog in addition to the click handler on the
        // full layout.
        setCanceledOnTouchOutside(true);
        initView();
    }

    private void initView() {
        fullRelativeLayout = findViewById(R.id.full);

        imageIdTextView = findViewById(R.id.image_id);
        imageIdTextView.setText(id == null ? "" : id);

        imageTypeTextView = findViewById(R.id.image_type);
        // Enum first, then strType, then an empty string when both are null.
        if(type != null){
            imageTypeTextView.setText(type.getDesc());
        }else{
            imageTypeTextView.setText(strType == null ? "" : strType);
        }

        imageCreateTimeTextView = findViewById(R.id.image_create_time);
        // Formats with the given pattern; a null result from date2Str is shown as an empty string.
        imageCreateTimeTextView.setText(DateUtil.date2Str(createTime,"yyyy-MM-dd HH:mm:ss") == null ? "" : DateUtil.date2Str(createTime,"yyyy-MM-dd HH:mm:ss"));

        imageAddressTextView = findViewById(R.id.image_address);
        imageAddressTextView.setText(address == null?"":address);

        imageVideoView = findViewById(R.id.image_video_url);
        imageView = findViewById(R.id.image_url);
        // With an empty URL neither view is loaded and both keep the sizes from the layout.
        if (!StringUtils.isEmpty(url)) {
            // A substring test, so "clip.mp4?sig=1" also plays as video.
            if (url.contains(".mp4")) {
                imageVideoView.setVideoPath(url);
                imageVideoView.start();
                //视频播放完成的监听
                imageVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // After the first playback ends the player starts again and is set to
                        // loop, so the video repeats until the dialog closes.
                        mediaPlayer.start();
                        mediaPlayer.setLooping(true);
                    }
                });

                // New params replace the layout's rules and collapse the image view so the video
                // has the space.
                this.imageView.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
            }else{
                Glide.with(mContext)
                        .load(url)
                        .into(imageView);

                // Picture fills the parent and the video view is collapsed.
                this.imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
                this.imageVideoView.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
            }
        }
        fullRelativeLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only clicks on the full layout dismiss; other views may share this listener without
        // closing it.
        if (fullRelativeLayout == v) {
            dismiss();
        }
    }
}
