/*
 * Income screen showing the cash and gold-coin balances from UserAccountManager.
 */
package com.lannevel.box.home.income;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.video.xch.R;

import app.clean.ActivityTracker;
import app.clean.UserAccountManager;

/** The user's income: cash and gold-coin balances. */
public class IncomeActivity extends AppCompatActivity {
    /**
     * Starts this screen from code that has no Activity, using the top activity known to
     * ActivityTracker.
     */
    public static void enterIncomeActivity() {
        // Requires a tracked activity; BaseApplication registers the tracker for lifecycle
        // callbacks.
        Activity top = ActivityTracker.getInstance().getTopActivity();
        top.startActivity(new Intent(top, IncomeActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both balances are read once here and are not refreshed while the screen stays open.
        setContentView(R.layout.activity_income);
        ((TextView) findViewById(R.id.income_cash)).setText(String.valueOf(UserAccountManager.getInstance().getCashBalance()));
        ((TextView) findViewById(R.id.income_coin)).setText(String.valueOf(UserAccountManager.getInstance().getGoldCoinCount()));
    }
}
