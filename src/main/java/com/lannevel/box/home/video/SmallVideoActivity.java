/*
 * Shows the cover and title of one video picked from a list passed in the Intent.
 * enterSmallVideoActivity puts the position, the list and a source tag into the extras, and
 * onCreate reads the list and position back.
 */
package com.lannevel.box.home.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.lannevel.box.home.video.bean.VideoAdEntity;
import com.video.xch.R;

import java.util.ArrayList;

import app.clean.ImageLoader;

/** Shows one video of a list: its cover and title. */
public class SmallVideoActivity extends AppCompatActivity {
    /**
     * The list must be an ArrayList so it can travel as a Serializable extra; VideoAdEntity and
     * SmallVideoEntity are both Serializable.
     */
    public static void enterSmallVideoActivity(Activity activity, int position, ArrayList<VideoAdEntity> list, String from) {
        Intent intent = new Intent(activity, SmallVideoActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("list", list);
        // Stored in the extras, but onCreate here does not read "from".
        intent.putExtra("from", from);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_small_video);
        @SuppressWarnings("unchecked")
        ArrayList<VideoAdEntity> list = (ArrayList<VideoAdEntity>) getIntent().getSerializableExtra("list");
        // Falls back to position 0 when the extra is missing. For example, position 3 shows
        // list.get(3), so the position must be within the list's size.
        VideoAdEntity entry = list.get(getIntent().getIntExtra("position", 0));
        ((TextView) findViewById(R.id.video_title)).setText(entry.video.getTitle());
        // The last two arguments given to ImageLoader here are 0.
        ImageLoader.load(findViewById(R.id.video_cover), entry.video.getCover(), 0, 0);
    }
}
