package com.lannevel.box.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/** Feedback: reached only in another build; a plain screen with its title. */
public class FeedBackActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(com.video.xch.R.string.title_feedback);
    }
}
