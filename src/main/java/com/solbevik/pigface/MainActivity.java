/*
 * Login screen and entry point of the app. On create it restores remembered credentials from the
 * default SharedPreferences and asks for location and camera permissions. Pressing login stages
 * the remember-me preferences in an editor, shows a loading dialog and calls RequestManager.login.
 * Only the success callback applies that editor, adding the returned token and user profile, and
 * then opens NavigationActivity; a failed login shows the server message under the form. The Back
 * key is swallowed, and a denied permission leads to a dialog that either opens the app's system
 * settings or closes the screen.
 */
package com.solbevik.pigface;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.renvonix.netlibrary.okhttp.exception.OkHttpException;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataListener;
import com.solbevik.pigface.net.RequestManager;
import com.solbevik.pigface.util.Base64;

import java.io.UnsupportedEncodingException;

public class MainActivity extends BaseAcitivity implements View.OnClickListener {


    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request code that ties requestPermissions to onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST = 1001;

    private Button loginButton;
    private TextView usernameTextView;
    private TextView passwordTextView;
    private TextView errorMsgTextView;
    private Button registeredAccountBtn;

    private RadioButton rememberPwdRadioBtn;
    /**
     * Tracks the remember-me choice apart from the RadioButton, because tapping a checked
     * RadioButton does not uncheck it.
     */
    private boolean rememberPwd;
    private SharedPreferences preference;

    //登录界面的整体滑动布局
    private ScrollView loginScoll;

    //LOGO图标
    private ImageView logoImageView;

    /**
     * Holds the application context rather than the activity; it is set in onCreate and handed out
     * by getContext.
     */
    private static Context mContext;

    private String[] mPermissions = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.CAMERA"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mContext = getApplicationContext();

        initView();

        requestPermission();

    }

    private void initView() {
        loginButton = findViewById(R.id.login);
        loginButton.setOnClickListener(this);
        usernameTextView = findViewById(R.id.username);
        passwordTextView = findViewById(R.id.password);
        errorMsgTextView = findViewById(R.id.errorMsg);
        registeredAccountBtn = findViewById(R.id.registered_account);
        registeredAccountBtn.setOnClickListener(this);
        rememberPwdRadioBtn = findViewById(R.id.remember_pwd);
        rememberPwdRadioBtn.setOnClickListener(this);

        preference = PreferenceManager.getDefaultSharedPreferences(this);
        // rememberPwd is still false here, so a missing key reads as "not remembered".
        boolean isRemember = preference.getBoolean(Constants.REMEMBER_PWD_PREF, rememberPwd);
        if (isRemember) {
            rememberPwd = true;
            rememberPwdRadioBtn.setChecked(true);
            usernameTextView.setText(preference.getString(Constants.USERNAME_PREF, ""));
            try {
                // login stores the password through Base64.encode; decoding it here refills the
                // field.
                passwordTextView.setText(new String(Base64.decode(preference.getString(Constants.PASSWORD_PREF, ""))));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        loginScoll = findViewById(R.id.login_scoll);
        logoImageView = findViewById(R.id.logo);
        logoImageView.setOnClickListener(this);

        // Any touch on the scrolling form hides the keyboard, then the event is passed on to the
        // activity's onTouchEvent.
        loginScoll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                inputClose(loginScoll, MainActivity.this);
                return onTouchEvent(event);
            }

        });

    }

    public static void inputClose(View v, Context context) {
        // Only an EditText loses focus; for the scroll view passed in by the touch listener, only
        // the keyboard is hidden.
        if (v instanceof EditText) {
            v.clearFocus();
        }
        try {
            // hideSoftInputFromWindow needs the view's window token; the catch covers a null
            // service or token path.
            InputMethodManager im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (loginButton == v) {
            login();
        } else if (registeredAccountBtn == v) {
            //注册账户
            Intent intent = new Intent();
            intent.setClass(this, RegisterActivity.class);
            startActivity(intent);
        } else if (rememberPwdRadioBtn == v) {
            // Tapping an unchecked RadioButton checks it, but tapping a checked one does nothing,
            // so the uncheck is done by hand: from false, a tap checks the button and sets true;
            // from true, a tap unchecks it and sets false.
            if (rememberPwd) {
                rememberPwdRadioBtn.setChecked(false);
            }
            rememberPwd = !rememberPwd;
        } else if (logoImageView == v) {
            DebugUtil.clickCount();
        }
    }

    /**
     * 登录的方法
     */
    private void login() {
        String username = usernameTextView.getText().toString();
        String password = passwordTextView.getText().toString();


        // Changes are only staged here and are applied in onSuccess, so a failed login leaves the
        // preferences untouched.
        SharedPreferences.Editor editor = preference.edit();
        if (rememberPwd) {
            editor.putBoolean(Constants.REMEMBER_PWD_PREF, true);
            editor.putString(Constants.USERNAME_PREF, username);
            editor.putString(Constants.PASSWORD_PREF, Base64.encode(password.getBytes()));

        } else {
            // Once applied, clear() removes every key in the default preferences, including token
            // and profile values from an earlier login; SharedPreferences runs the clear before
            // the puts made in onSuccess, so the new profile survives.
            editor.clear();
        }

        final QMUITipDialog tipDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("登录中")
                .create();
        tipDialog.show();

        // The callback captures editor and tipDialog; the dialog is dismissed in both outcomes.
        RequestManager.getInstance().login(username, password, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                errorMsgTextView.setText("");
                JSONObject jsonObject = (JSONObject) responseObj;
                // The token and profile fields go into the same editor and are committed together
                // with the remember-me settings by apply().
                editor.putString(Constants.TOKEN, jsonObject.getString("token"));
                editor.putString(Constants.REAL_NAME, jsonObject.getString("realName"));
                editor.putString(Constants.AVATAR, jsonObject.getString("avatar"));
                editor.putString(Constants.ROLE, jsonObject.getString("role"));
                editor.putLong(Constants.USER_ID, jsonObject.getLong("id"));
                editor.putString(Constants.ID_NUMBER_NO, jsonObject.getString("idNumber"));
                editor.putString(Constants.PHONE_NUMBER, jsonObject.getString("phone"));
                editor.putString(Constants.ADDRESS, jsonObject.getString("address"));
                editor.apply();

                tipDialog.dismiss();

                Intent intent = new Intent();
                intent.setClass(MainActivity.this, NavigationActivity.class);
                startActivity(intent);

            }

            @Override
            public void onFailure(Object responseObj) {
                // The failure object is cast to OkHttpException, and its message is logged and
                // shown in the error text view.
                String message = ((OkHttpException) responseObj).getEmsg().toString();
                LogUtility.e("errMsg", message);
                errorMsgTextView.setText(message);
                tipDialog.dismiss();
            }
        });
    }


    // 监控/拦截/屏蔽返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes Back, so the login screen can't be left that way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void requestPermission() {
        LogUtility.i(TAG, "requestPermission");

        // One missing permission is enough to request the whole list at once; the loop stops after
        // that first request.
        for (int i = 0; i < mPermissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, mPermissions[i])
                    != PackageManager.PERMISSION_GRANTED) {
                LogUtility.i(TAG, "checkSelfPermission");
                ActivityCompat.requestPermissions(this, mPermissions, MY_PERMISSIONS_REQUEST);
                break;
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                // An empty result array, which comes back when the request is interrupted, is
                // treated as a denial.
                if (grantResults.length > 0) {
                    LogUtility.i(TAG, "onRequestPermissionsResult granted");

                    boolean all_ok = true;
                    // all_ok stays true only if every entry is granted.
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            all_ok = false;
                        }
                    }

                    if (!all_ok) {
                        showWaringDialog();
                    }

                } else {
                    LogUtility.i(TAG, "onRequestPermissionsResult denied");
                    showWaringDialog();
                }
                return;
            }
        }

    }

    private void showWaringDialog() {
        CommomDialog dialog = new CommomDialog(this, R.style.dialog, "应用需要您的授权权限，请到设置-权限管理中授权",
                new CommomDialog.OnCloseListener() {

                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        if (confirm) {
                            Intent intent = new Intent();
                            // Opens this app's details page in system settings through its package
                            // URI, in a new task kept out of history and recents.
                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            intent.addCategory("android.intent.category.DEFAULT");
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(intent);
                        } else {
                            // Declining the dialog closes the login screen.
                            Toast.makeText(MainActivity.this, "您没有获得权限，此功能不能正常使用", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });

        dialog.setPositiveButton(getResources().getString(R.string.but_ok));
        dialog.setNegativeButton(getResources().getString(R.string.but_cancel));
        dialog.setTitle(getResources().getString(R.string.title_tip));
        dialog.show();

    }

    private void showHintDialog() {
        CommomDialog dialog = new CommomDialog(this, R.style.dialog, "如需注册账号请联系客服\n电话：4000000000\n微信号：service_example",
                new CommomDialog.OnCloseListener() {

                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {

                    }
                });

        dialog.setPositiveButton(getResources().getString(R.string.ok));
        dialog.show();

    }

    /**
     * Returns the application context captured in onCreate; it is null until an instance has been
     * created.
     */
    public static Context getContext(){
        return mContext;
    }

}
