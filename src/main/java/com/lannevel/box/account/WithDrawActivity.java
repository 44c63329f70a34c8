/*
 * Shows the cash balance and withdraw limit through formatted string resources, and the Alipay
 * account if hasAlipayAccount is true, else the no-Alipay text.
 */
package com.lannevel.box.account;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import app.clean.UserAccountManager;
import com.video.xch.R;

/** The withdraw page: the cash balance, the withdraw limit and the Alipay account it pays to. */
public class WithDrawActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);
        // Every value is read once in onCreate, so a balance change while the screen is open does
        // not appear until it is recreated.
        UserAccountManager account = UserAccountManager.getInstance();
        ((TextView) findViewById(R.id.withdraw_cash)).setText(getString(R.string.withdraw_cash, account.getCashBalance()));
        ((TextView) findViewById(R.id.withdraw_limit)).setText(getString(R.string.withdraw_limit, account.getExtractCashUpperLimit()));
        ((TextView) findViewById(R.id.withdraw_alipay)).setText(account.hasAlipayAccount()
                ? getString(R.string.withdraw_alipay, account.getAlipayAccount()) : getString(R.string.withdraw_no_alipay));
    }
}
