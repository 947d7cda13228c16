/*
 * Runs a farmer sign-up form. On creation it binds the views and reads the device location once;
 * if a location is found, its latitude and longitude are shown and sent to the server, and the
 * returned address fills the positioning text. The get-code link starts a 60-second countdown kept
 * in countDownNumber and requests an SMS code. The done button runs requiredData, which marks each
 * empty required field, gathers their names into one dialog message and checks the check digit of
 * an 18-character ID number. Only when nothing is missing does addPeasant submit the form, and the
 * screen closes half a second after success.
 */
package com.solbevik.pigface;

import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.renvonix.netlibrary.okhttp.exception.OkHttpException;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataHandle;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataListener;
import com.solbevik.pigface.net.RequestManager;
import com.solbevik.pigface.util.GPSUtils;
import com.solbevik.pigface.util.StringUtil;
import com.tencent.cos.xml.utils.StringUtils;

public class RegisterActivity extends BaseAcitivity implements View.OnClickListener {
    private View backBtnView;//返回
    private Button doneBtn;//完成
    private EditText nameEditView;//姓名
    private TextView getCodeTextView;//获取验证码
    private TextView nameWarningTextView;//姓名警告
    private EditText idNumberEditView;//身份证号码
    private TextView idNumberNoWarningTextView;//身份证号码警告
    private EditText phoneEditView;//手机号码
    private EditText phoneCodeEditView;//手机验证码
    private TextView phoneCodeWarningTextView;//手机验证码警告
    private EditText addressEditView;//居住地址
    private EditText usernameEditView;//帐号
    private TextView usernameWarningTextView;//帐号警告
    private EditText passwordEditView;//密码
    private TextView passwordWarningTextView;//密码警告
    /**
     * Filled from the server reply in getLocation and shown in the positioning text. addPeasant
     * sends the typed text of addressEditView instead, through a local variable of the same name.
     */
    private String address;//后台通过经纬度获取到的地址
    /**
     * Decimal string of the location value, as passed to getAddress; it stays null when no
     * location was available.
     */
    private String latitude;//纬度
    private TextView latitudeTextView;//纬度
    private String longitude;//经度
    private TextView longitudeTextView;//经度
    private TextView positioningTextView;//定位

    /**
     * Zero means no countdown is running and the link is active. getCode sets it to 60 and
     * countDown lowers it by one each second back to zero.
     */
    private int countDownNumber;//验证码的倒计时时间/秒

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();
        // Called after initView because it writes into the latitude, longitude and positioning
        // views bound there.
        getLocation();
    }

    private void initView() {
        backBtnView = findViewById(R.id.back_btn);
        backBtnView.setOnClickListener(this);
        doneBtn = findViewById(R.id.done);
        doneBtn.setOnClickListener(this);
        nameEditView = findViewById(R.id.name);
        nameWarningTextView = findViewById(R.id.name_warning);
        idNumberEditView = findViewById(R.id.id_number_no);
        idNumberNoWarningTextView = findViewById(R.id.id_number_no_warning);
        phoneEditView = findViewById(R.id.phone_number);
        getCodeTextView = findViewById(R.id.get_code);
        getCodeTextView.setOnClickListener(this);
        phoneCodeEditView = findViewById(R.id.phone_code);
        phoneCodeWarningTextView = findViewById(R.id.phone_code_warning);
        addressEditView = findViewById(R.id.address);
        usernameEditView = findViewById(R.id.username);
        usernameWarningTextView = findViewById(R.id.username_warning);
        passwordEditView = findViewById(R.id.password);
        passwordWarningTextView = findViewById(R.id.password_warning);
        longitudeTextView = findViewById(R.id.longitude);
        latitudeTextView = findViewById(R.id.latitude);
        positioningTextView = findViewById(R.id.positioning);
    }

    @Override
    public void onClick(View v) {
        if (backBtnView == v) {
            showBackDialog();
        } else if (doneBtn == v) {
            requiredData();
        } else if (getCodeTextView == v) {
            getCode();
        }
    }

    /**
     * 获取验证码
     */
    private void getCode() {
        // Taps during a countdown are ignored, so at most one code request goes out per 60
        // seconds.
        if (countDownNumber != 0)//判断是否在倒计时
            return;
        String phone = phoneEditView.getText().toString();
        // Only emptiness is checked; the number is sent as typed.
        if (StringUtil.isEmpty(phone)) {
            showRequiredDialog("手机号码");
            return;
        }
        // The countdown starts before the request is sent and keeps running if the request fails,
        // so a retry still waits for it to end.
        countDownNumber = 60;
        getCodeTextView.setTextColor(ContextCompat.getColor(this, R.color.black20));
        getCodeTextView.setText(countDownNumber + "秒后重发");
        countDown();
        RequestManager.getInstance().getRegisterCode(phone, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
            }

            @Override
            public void onFailure(Object responseObj) {
                // The failure object is cast to OkHttpException, and its error message is shown as
                // a long toast and logged.
                String errorMsg = ((OkHttpException) responseObj).getEmsg().toString();
                Toast.makeText(RegisterActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                LogUtility.e("errMsg", errorMsg);
            }
        });
    }

    /**
     * 验证码倒计时
     */
    private void countDown() {
        // Self-rescheduling one-second timer posted on the link view. Each run lowers the count,
        // updates the label and calls this method again, and the call that finds zero restores the
        // color and label. Example: from 60, the sixtieth run shows 0 and at once resets the link.
        if (countDownNumber != 0) {
            getCodeTextView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    countDownNumber--;
                    getCodeTextView.setText(countDownNumber + "秒后重发");
                    countDown();
                }
            }, 1000);
        } else {
            getCodeTextView.setTextColor(ContextCompat.getColor(this, R.color.button_color));
            getCodeTextView.setText("获取验证码");
        }
    }

    /**
     * 检查所有的必填数据
     */
    private void requiredData() {
        // Collects the display names of empty fields, joined by "、". If it stays null, every
        // checked field is filled. Each field's warning text is set or cleared on every pass.
        String unfilled = null;
        String name = nameEditView.getText().toString();
        if (StringUtils.isEmpty(name)) {
            nameWarningTextView.setText("必填");
            unfilled = "农户姓名";
        } else {
            nameWarningTextView.setText("");
        }
        String idNumberNo = idNumberEditView.getText().toString();
        if (StringUtils.isEmpty(idNumberNo)) {
            idNumberNoWarningTextView.setText("必填");
            if (StringUtils.isEmpty(unfilled)) {
                unfilled = "身份证号";
            } else {
                unfilled += "、身份证号";
            }
        } else {
            idNumberNoWarningTextView.setText("");
            // The check digit is verified only for exactly 18 characters; other non-empty lengths
            // pass this step.
            if (idNumberNo.length() == 18) {
                if (!idNumberNoIsLegal(idNumberNo)) {
                    showIdNumberNoDialog();
                    // An invalid ID number stops the checks at once. Later fields keep their
                    // earlier warning texts, the missing-field dialog is skipped and nothing is
                    // submitted.
                    return;
                }
            }
        }
        String phoneCode = phoneCodeEditView.getText().toString();
        if (StringUtil.isEmpty(phoneCode)) {
            phoneCodeWarningTextView.setText("必填");
            if (StringUtils.isEmpty(unfilled)) {
                unfilled = "验证码";
            } else {
                unfilled += "、验证码";
            }
        } else
            phoneCodeWarningTextView.setText("");
        String username = usernameEditView.getText().toString();
        if (StringUtils.isEmpty(username)) {
            usernameWarningTextView.setText("必填");
            if (StringUtils.isEmpty(unfilled)) {
                unfilled = "账号";
            } else if (unfilled.split("、").length > 2) {
                unfilled += "、\n账号";
            } else {
                unfilled += "、账号";
            }
        } else
            usernameWarningTextView.setText("");
        String password = passwordEditView.getText().toString();
        if (StringUtils.isEmpty(password)) {
            passwordWarningTextView.setText("必填");
            if (StringUtils.isEmpty(unfilled)) {
                unfilled = "密码";
            } else if (!unfilled.contains("\n") && unfilled.split("、").length > 2) {
                unfilled += "、\n密码";
            } else {
                unfilled += "、密码";
            }
        } else
            passwordWarningTextView.setText("");
        // Submission happens only when no field was missing.
        if (!StringUtils.isEmpty(unfilled)) {
            showRequiredDialog(unfilled);
        } else {
            addPeasant();
        }
    }

    /**
     * 添加农户
     */
    private void addPeasant() {
        // Both dialogs are built up front so the success callback can swap the loading tip for the
        // success tip.
        QMUITipDialog tipDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("注册中")
                .create();
        QMUITipDialog finshTipDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_SUCCESS)
                .setTipWord("注册成功")
                .create();
        tipDialog.show();
        // Values are read from the views again at submit time rather than reused from
        // requiredData.
        String name = nameEditView.getText().toString();
        String idNumberNo = idNumberEditView.getText().toString();
        String phone = phoneEditView.getText().toString();
        String verifyCode = phoneCodeEditView.getText().toString();
        String address = addressEditView.getText().toString();
        String username = usernameEditView.getText().toString();
        String password = passwordEditView.getText().toString();
        RequestManager.getInstance().addPeasantByVerifyCode(name, idNumberNo, phone, verifyCode, address, username, password, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                tipDialog.dismiss();
                finshTipDialog.show();
                // The success tip stays for half a second before both it and the activity are
                // closed.
                doneBtn.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finshTipDialog.dismiss();
                        finish();
                    }
                }, 500);
            }

            @Override
            public void onFailure(Object responseObj) {
                // The loading tip is dismissed first so the form stays usable for another attempt.
                tipDialog.dismiss();
                String errorMsg = ((OkHttpException) responseObj).getEmsg().toString();
                Toast.makeText(RegisterActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                LogUtility.e("errMsg", errorMsg);
            }
        });
    }

    private void getLocation() {
        // When no location is returned, the coordinate views stay as laid out and no address
        // request is made.
        Location location = GPSUtils.getInstance(this).getLocation();
        if (location == null)
            return;
        latitude = String.valueOf(location.getLatitude());
        latitudeTextView.setText(latitude);
        longitude = String.valueOf(location.getLongitude());
        longitudeTextView.setText(longitude);
        // The reply is read as a JSONObject with an "address" string. A failure is ignored and
        // leaves the positioning text unchanged.
        RequestManager.getInstance().getAddress(latitude, longitude, new DisposeDataHandle(new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                JSONObject jsonObject = (JSONObject) responseObj;
                address = jsonObject.getString("address");
                positioningTextView.setText(address);
            }

            @Override
            public void onFailure(Object responseObj) {

            }
        }));
    }

    /**
     * 返回对话框
     */
    public void showBackDialog() {
        CommomDialog dialog = new CommomDialog(RegisterActivity.this, R.style.dialog, "放弃注册账号？", new CommomDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                // Only the confirm choice, labelled with the abandon string, finishes the
                // activity.
                if (confirm) {
                    finish();
                }
            }

        });
        dialog.setPositiveButton(getResources().getString(R.string.abandon));
        dialog.setPositiveButtonColor(ContextCompat.getColor(this, R.color.warning_color));
        dialog.setNegativeButton(getResources().getString(R.string.but_cancel));
        dialog.show();
    }

    /**
     * 必填信息未填完对话框
     */
    private void showRequiredDialog(String unfilled) {
        // The missing names are followed by a line saying they must be filled. The close listener
        // does nothing, so the dialog only informs.
        CommomDialog dialog = new CommomDialog(RegisterActivity.this, R.style.dialog,
                unfilled + "\n必须填写", new CommomDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {

            }

        });
        dialog.setPositiveButton(getResources().getString(R.string.ok));
        dialog.show();
    }

    /**
     * 身份证号码格式不正确对话框
     */
    private void showIdNumberNoDialog() {
        CommomDialog dialog = new CommomDialog(RegisterActivity.this, R.style.dialog,
                "身份证号码\n格式不正确", new CommomDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {

            }

        });
        dialog.setPositiveButton(getResources().getString(R.string.ok));
        dialog.show();
    }

    /**
     * Weighted check over the first 17 characters. Each digit is multiplied by its weight from
     * add, and the products are summed; sums modulo 11 indexes check18 for the expected 18th
     * character. Example: seventeen 1s sum to 100, and 100 % 11 = 1, so the 18th character must be
     * '0'. The comparison is case-sensitive, so only an uppercase X matches, and characters after
     * the 18th are ignored.
     */
    public boolean idNumberNoIsLegal(String idNumberNo) {
        if (!StringUtils.isEmpty(idNumberNo) && idNumberNo.length() >= 18) {
            int[] add = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
            int sums = 0;
            char[] check18 = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};
            char[] idNumberNoChars = idNumberNo.toCharArray();
            for (int i = 0; i < 17; i++) {
                sums += add[i] * (idNumberNoChars[i] - '0');
            }
            return idNumberNoChars[17] == check18[sums % 11];
        } else
            return false;
    }
}
