package com.lannevel.box.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import app.clean.ImmersionBar;

/**
 * Base of the app's screens: styles the status bar when created and names the page.
 */
public class AppBoxBaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initImmersionBar();
    }

    /**
     * Styles the status bar; screens override it for their own style.
     */
    public void initImmersionBar() {
        ImmersionBar.with(this).init();
    }

    /**
     * The page's name; null for none.
     */
    public String getPageTitle() {
        return null;
    }
}
