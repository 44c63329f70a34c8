package com.lannevel.box.account;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import app.clean.UserAccountManager;
import com.video.xch.R;

/** Shows the phone account a bind met (as bindPhone or bindWechat filled it), so the user sees both accounts exist. */
public class BindingPhoneActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_phone);
        UserAccountManager account = UserAccountManager.getInstance();
        ((TextView) findViewById(R.id.tv_phone_nick_name)).setText(account.phoneNickName);
        ((TextView) findViewById(R.id.tv_phone_number)).setText(account.phoneUserNumber);
        ((TextView) findViewById(R.id.tv_phone_cash)).setText(account.phoneCashBalance + " 现金");
        ((TextView) findViewById(R.id.tv_phone_gold)).setText(account.phoneGoldCoinBalance + " 金币");
    }
}
