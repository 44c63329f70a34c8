package com.lannevel.box.home.video.bean;

import java.io.Serializable;

/** An entry of the video player's list: a short video (ads are entries of other types). */
public class VideoAdEntity implements Serializable {
    public static final int SHORT_VIDEO_TYPE = 1;

    public final SmallVideoEntity video;
    public final int type;

    public VideoAdEntity(SmallVideoEntity video, int type) {
        this.video = video;
        this.type = type;
    }
}
