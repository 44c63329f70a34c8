package com.lannevel.box.account;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.clean.ToastUtil;
import app.clean.UserAccountManager;
import com.video.xch.R;

/** The sign-in screen: a phone number and its SMS code; the server's answer decides. */
public class LoginActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        final EditText phoneView = findViewById(R.id.et_phone);
        final EditText codeView = findViewById(R.id.et_code);
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserAccountManager.TouristsLoginCallback callback = new UserAccountManager.TouristsLoginCallback() {
                    @Override
                    public void onSuccess(String desc, String answerDesc, String answerUrl) {
                        // A phone with its own account (a name to compare) opens the check dialog on this screen next.
                        if (TextUtils.isEmpty(UserAccountManager.getInstance().displayName)) {
                            finish();
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        ToastUtil.showToast(LoginActivity.this, msg, Toast.LENGTH_LONG);
                    }
                };
                String phone = phoneView.getText().toString();
                String code = codeView.getText().toString();
                // A tourist binds the phone to its own account; any other user signs in by SMS.
                if (UserAccountManager.isTourists) {
                    UserAccountManager.getInstance().loginByTourists(phone, code, callback);
                } else {
                    UserAccountManager.getInstance().loginBySms(phone, code, callback);
                }
            }
        });
    }
}
