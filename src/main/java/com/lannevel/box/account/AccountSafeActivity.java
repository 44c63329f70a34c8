package com.lannevel.box.account;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/** Account safety: reached only in another build; a plain screen with its title. */
public class AccountSafeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(com.video.xch.R.string.title_account_safe);
    }
}
