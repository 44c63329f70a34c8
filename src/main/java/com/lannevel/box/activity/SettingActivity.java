/*
 * Settings screen whose only action is signing out.
 */
package com.lannevel.box.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.video.xch.R;

import app.clean.UserAccountManager;

/** Settings: sign out. */
public class SettingActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        View logout = findViewById(R.id.setting_logout);
        // Visibility is decided once at creation; the button is gone unless isLoggedIn is true.
        logout.setVisibility(UserAccountManager.getInstance().isLoggedIn() ? View.VISIBLE : View.GONE);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signs out through the account manager, passing true, then closes this screen.
                UserAccountManager.getInstance().logoutAndRefresh(true);
                finish();
            }
        });
    }
}
