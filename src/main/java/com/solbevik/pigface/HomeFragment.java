/*
 * Builds the home screen from the default shared preferences: the avatar, the real name and,
 * depending on the stored role, the entries for adding peasants and staff. The pig-face entry
 * opens the camera. It then looks up an address for the current location and starts InfoActivity
 * with the photo path and that address. Logout is wired in onActivityCreated, after onCreateView
 * has bound the button; it asks for confirmation, removes only the stored token and returns to
 * MainActivity.
 */
package com.solbevik.pigface;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.devil.library.media.MediaSelectorManager;
import com.devil.library.media.config.DVCameraConfig;
import com.devil.library.media.enumtype.DVMediaType;
import com.devil.library.media.listener.OnSelectMediaListener;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataHandle;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataListener;
import com.solbevik.pigface.enums.RoleType;
import com.solbevik.pigface.net.RequestManager;
import com.solbevik.pigface.util.GPSUtils;
import com.solbevik.pigface.util.StringUtil;

import java.util.List;

/**
 * 首页
 *
 */
public class HomeFragment extends Fragment {

    private Button logoutBtn;
    private ImageView avatarImageView;
    private TextView userNameTextView;
    private TextView addPeasantTextView;
    private TextView addStaffTextView;
    private TextView pigFaceEntryTextView;
    private View addPeasantLineView;
    private View addStaffLineView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        initView(root);
        return root;
    }

    private void initView(View root) {
        logoutBtn = root.findViewById(R.id.logout);
        avatarImageView = root.findViewById(R.id.avatar);
        // Reads the default preferences through MainActivity.getContext(), not the file named by
        // Constants.PREFERENCES_NAME.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext());
        String avatar = preferences.getString(Constants.AVATAR, "");
        // Without a stored avatar, the ImageView keeps whatever the layout gives it.
        if (StringUtil.isNotEmpty(avatar)) {
            Glide.with(this).load(avatar).into(avatarImageView);
        }
        userNameTextView = root.findViewById(R.id.username);
        userNameTextView.setText(preferences.getString(Constants.REAL_NAME, ""));

        addPeasantTextView = root.findViewById(R.id.add_peasant);
        addPeasantLineView = root.findViewById(R.id.add_peasant_line);
        addStaffTextView = root.findViewById(R.id.add_staff);
        addStaffLineView = root.findViewById(R.id.add_staff_line);
        String role = preferences.getString(Constants.ROLE, "");
        // Only the PEASANT role hides both add entries and their divider lines. Any other value,
        // including the empty default when no role is stored, leaves them visible. The click
        // listeners below are attached either way.
        if(role.equals(RoleType.PEASANT.name())){
            addPeasantTextView.setVisibility(View.GONE);
            addPeasantLineView.setVisibility(View.GONE);
            addStaffTextView.setVisibility(View.GONE);
            addStaffLineView.setVisibility(View.GONE);
        }
        addPeasantTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), AddPeasantActivity.class);
                startActivity(intent);
            }
        });

        addStaffTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), AddStaffActivity.class);
                startActivity(intent);
            }
        });

        // 猪脸录入 is shown to every role.
        pigFaceEntryTextView = root.findViewById(R.id.pig_face_entry);
        pigFaceEntryTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePhoto();
            }
        });
    }

    /**
     * 拍照后打开录入页
     */
    private void takePhoto() {
        // Photo only, with no cropping and the flash allowed.
        DVCameraConfig config = MediaSelectorManager.getDefaultCameraConfigBuilder()
                .needCrop(false)
                .mediaType(DVMediaType.PHOTO)
                .flashLightEnable(true)
                .build();
        MediaSelectorManager.openCameraWithConfig(getActivity(), config, new OnSelectMediaListener() {
            @Override
            public void onSelectMedia(List<String> li_path) {
                // Only the first returned path is used.
                startInfo(li_path.get(0));
            }
        });
    }

    /**
     * Starts InfoActivity with the photo and, as its remark, the address the server gives for the
     * current location. Without a location, or when the lookup fails, the remark is empty.
     */
    private void startInfo(final String url) {
        final Intent intent = new Intent();
        intent.setClass(getActivity(), InfoActivity.class);
        intent.putExtra("url", url);
        // Set up front so that the early return and the failure callback send an empty remark
        // without setting it again.
        intent.putExtra("remark", "");
        Location location = GPSUtils.getInstance(getActivity()).getLocation();
        if (location == null) {
            startActivity(intent);
            return;
        }
        // Latitude and longitude are sent as decimal strings.
        RequestManager.getInstance().getAddress(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()),
                new DisposeDataHandle(new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                // fastjson's getString gives null when the reply has no address field, and that
                // null replaces the empty default.
                intent.putExtra("remark", ((JSONObject) responseObj).getString("address"));
                startActivity(intent);
            }

            @Override
            public void onFailure(Object responseObj) {
                startActivity(intent);
            }
        }));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // logoutBtn is already bound here, because onCreateView, which calls initView, runs before
        // onActivityCreated.
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHintDialog();
            }
        });
    }

    private void showHintDialog() {
        CommomDialog dialog = new CommomDialog(getActivity(), R.style.dialog, "确认退出账号？", new CommomDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if (confirm) {
                    // Only the token is removed; the avatar, real name and role stay stored.
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext());
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove(Constants.TOKEN);
                    editor.apply();

                    Intent intent = new Intent();
                    intent.setClass(getActivity(), MainActivity.class);
                    startActivity(intent);
                }
            }
        });
        dialog.setPositiveButton(getResources().getString(R.string.but_ok));
        dialog.setNegativeButton(getResources().getString(R.string.but_cancel));
        dialog.show();
    }
}
