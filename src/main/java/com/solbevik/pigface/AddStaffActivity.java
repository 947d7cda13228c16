/*
 * Form screen for adding a staff member, with name, phone, username and password required and no
 * ID number. onCreate binds the views and, when a GPS fix is available, shows its coordinates and
 * asks RequestManager for the matching address. The done button runs requiredData, which marks
 * empty fields and either lists them in a dialog or calls addStaff. addStaff sends the typed
 * values behind a loading tip, closes the screen shortly after success and toasts the error on
 * failure; the back button asks before discarding.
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
import com.tencent.cos.xml.utils.StringUtils;

public class AddStaffActivity extends BaseAcitivity implements View.OnClickListener {
    private View backBtnView;
    private Button doneBtn;
    private EditText nameEditView;
    private TextView nameWarningTextView;
    private EditText phoneEditView;
    private TextView phoneNumberWarningTextView;
    private EditText addressEditView;
    private EditText usernameEditView;
    private TextView usernameWarningTextView;
    private EditText passwordEditView;
    private TextView passwordWarningTextView;
    private TextView longitudeTextView;
    private TextView latitudeTextView;
    private TextView positioningTextView;
    /**
     * Coordinates are stored as decimal strings by getLocation, and address is set later by the
     * reverse-lookup callback; all three stay null when no fix is available.
     */
    private String latitude;
    private String longitude;
    private String address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_staff);
        initView();
        // Runs after initView because it writes into the coordinate and position text views.
        getLocation();
    }

    private void initView() {
        backBtnView = findViewById(R.id.back_btn);
        backBtnView.setOnClickListener(this);
        doneBtn = findViewById(R.id.done);
        doneBtn.setOnClickListener(this);
        nameEditView = findViewById(R.id.name);
        nameWarningTextView = findViewById(R.id.name_warning);
        phoneEditView = findViewById(R.id.phone_number);
        phoneNumberWarningTextView = findViewById(R.id.phone_number_warning);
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
    public void onClick(View view) {
        if (backBtnView == view) {
            showBackDialog();
        } else if (doneBtn == view) {
            requiredData();
        }
    }

    private void requiredData() {
        // Collects the labels of empty required fields joined by "、" and stays null while none is
        // missing; with name and username empty it ends as "姓名、账号".
        String unfilled = null;
        String name = nameEditView.getText().toString();
        if (StringUtils.isEmpty(name)) {
            nameWarningTextView.setText("必填");
            unfilled = "姓名";
        } else {
            nameWarningTextView.setText("");
        }

        String phone = phoneEditView.getText().toString();
        if (StringUtils.isEmpty(phone)) {
            phoneNumberWarningTextView.setText("必填");
            if (StringUtils.isEmpty(unfilled)) {
                unfilled = "手机号码";
            } else {
                unfilled = unfilled + "、手机号码";
            }
        } else {
            phoneNumberWarningTextView.setText("");
        }

        String username = usernameEditView.getText().toString();
        if (StringUtils.isEmpty(username)) {
            usernameWarningTextView.setText("必填");
            if (StringUtils.isEmpty(unfilled)) {
                unfilled = "账号";
            } else {
                unfilled = unfilled + "、账号";
            }
        } else {
            usernameWarningTextView.setText("");
        }

        String password = passwordEditView.getText().toString();
        if (StringUtils.isEmpty(password)) {
            passwordWarningTextView.setText("必填");
            if (StringUtils.isEmpty(unfilled)) {
                unfilled = "密码";
            } else {
                unfilled = unfilled + "、密码";
            }
        } else {
            passwordWarningTextView.setText("");
        }

        // Only emptiness is checked, with no format test on any field; the record is sent only
        // when all four have text, otherwise one dialog lists the missing ones.
        if (!StringUtils.isEmpty(unfilled)) {
            showRequiredDialog(unfilled);
        } else {
            addStaff();
        }
    }

    private void addStaff() {
        // Both tips are created before the request so the callbacks can show and dismiss them; the
        // loading tip stays up until either callback runs.
        QMUITipDialog tipDialog = new QMUITipDialog.Builder(this).setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING).setTipWord("新增中").create();
        QMUITipDialog finshTipDialog = new QMUITipDialog.Builder(this).setIconType(QMUITipDialog.Builder.ICON_TYPE_SUCCESS).setTipWord("新增成功").create();
        tipDialog.show();
        String name = nameEditView.getText().toString();
        String phone = phoneEditView.getText().toString();
        // This local address shadows the field of the same name, so the request carries the typed
        // address text, not the looked-up position.
        String address = addressEditView.getText().toString();
        String username = usernameEditView.getText().toString();
        String password = passwordEditView.getText().toString();
        RequestManager.getInstance().addStaff(name, phone, address, username, password, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                tipDialog.dismiss();
                finshTipDialog.show();
                // The success tip stays visible for 500 ms before it is dismissed and the screen
                // closes; posting through doneBtn keeps this on the UI thread.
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
                tipDialog.dismiss();
                // The failure value is cast to OkHttpException, and its message is shown as a long
                // toast and logged.
                OkHttpException error = (OkHttpException) responseObj;
                String errMsg = error.getEmsg().toString();
                Toast.makeText(AddStaffActivity.this, errMsg, Toast.LENGTH_LONG).show();
                LogUtility.e("errMsg", errMsg);
            }
        });

    }

    private void getLocation() {
        // When no location comes back the method stops here, leaving the coordinate views and
        // address untouched and skipping the lookup.
        Location location = GPSUtils.getInstance(this).getLocation();
        if (location == null) {
            return;
        }
        latitude = String.valueOf(location.getLatitude());
        latitudeTextView.setText(latitude);
        longitude = String.valueOf(location.getLongitude());
        longitudeTextView.setText(longitude);
        RequestManager.getInstance().getAddress(latitude, longitude, new DisposeDataHandle(new DisposeDataListener() {

            @Override
            public void onSuccess(Object responseObj) {
                // The lookup result is expected to be a JSONObject whose address value is shown in
                // the position view.
                JSONObject jsonObject = (JSONObject) responseObj;
                address = jsonObject.getString("address");
                positioningTextView.setText(address);
            }

            // A failed lookup is ignored; the position view keeps whatever it showed.
            @Override
            public void onFailure(Object responseObj) {

            }
        }));
    }

    public void showBackDialog() {
        CommomDialog dialog = new CommomDialog(this, R.style.dialog, "放弃新建工作人员？",
                new CommomDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        // Only a confirmed dialog closes the screen and discards the entered data;
                        // otherwise the form stays as it is.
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

    private void showRequiredDialog(String unfilled) {
        // The message is the joined list of missing labels followed by a line saying they must be
        // filled; the single OK button needs no handling.
        CommomDialog dialog = new CommomDialog(this, R.style.dialog, unfilled + "\n必须填写",
                new CommomDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {

                    }
                });
        dialog.setPositiveButton(getResources().getString(R.string.ok));
        dialog.show();
    }

}
