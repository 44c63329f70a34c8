/*
 * Fills the profile screen's nickname, gender and birthday from the UserAccountManager singleton.
 */
package com.lannevel.box.account;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.video.xch.R;

import app.clean.UserAccountManager;

/** The user's profile: nickname, gender and birthday. */
public class EditPersonalDataActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_personal_data);
        // Values are read once here, so edits made elsewhere show only when this screen is created
        // again.
        UserAccountManager account = UserAccountManager.getInstance();
        ((TextView) findViewById(R.id.profile_nick)).setText(account.getNickName());
        ((TextView) findViewById(R.id.profile_gender)).setText(account.getGender());
        ((TextView) findViewById(R.id.profile_birthday)).setText(account.getBirthDay());
    }
}
