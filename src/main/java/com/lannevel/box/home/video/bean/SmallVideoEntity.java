package com.lannevel.box.home.video.bean;

import java.io.Serializable;

/** A short video as the server sends it in its video lists. */
public class SmallVideoEntity implements Serializable {
    private String item_id;
    private String title;
    private String cover;
    private String video_url;

    public String getTitle() {
        return title;
    }

    public String getCover() {
        return cover;
    }
}
