/*
 * Models one tab of a sliding tab strip, either built directly from a name and dot flag or filled
 * by Gson from JSON keys tab_name, tab_url and tab_level. The static parser turns the
 * data.tab_list array of a response string into a list of these tabs.
 */
package com.lannevel.box.home.discover.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.lannevel.box.customview.SlidingTabStrip;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.clean.Logger;

public class ChannelEntity implements SlidingTabStrip.TabItem, Serializable {
    @SerializedName("tab_name")
    private String name;

    @Override
    public String getTab_id() {
        // The id returned here is the value read from the JSON key tab_url.
        return tab_id;
    }

    @SerializedName("tab_url")
    private String tab_id;

    /**
     * Gson fills this only from a key named showDot, so parsed tabs otherwise keep false.
     */
    private boolean showDot;

    @SerializedName("tab_level")
    private String tab_level;

    public ChannelEntity(String name, boolean showDot) {
        this.name = name;
        this.showDot = showDot;
    }

    public static List<ChannelEntity> parser(String data) {
        List<ChannelEntity> channels = new ArrayList<>();
        // Malformed JSON or a missing data object or tab_list throws here, is logged, and yields
        // an empty list instead.
        try {
            JSONObject rootJson = new JSONObject(data);
            JSONObject dataJson = rootJson.optJSONObject("data");
            JSONArray jsonArray = dataJson.optJSONArray("tab_list");
            Type listType = new TypeToken<List<ChannelEntity>>(){
            }.getType();
            List<ChannelEntity> list = new Gson().fromJson(jsonArray.toString(), listType);
            if (list != null) {
                channels.addAll(list);
            }
        }catch (Exception e) {
            Logger.log("loadChannels", "parser data error:" +e.getMessage());
        }

        Logger.log("loadChannels", "channels.size:" + channels.size());
        return channels;
    }

    @Override
    public boolean showDot() {
        return showDot;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The description is the tab name itself.
     */
    public String getDescription() {
        return name;
    }

    public String getTab_level() {
        return tab_level;
    }

    public void setTab_level(String tab_level) {
        this.tab_level = tab_level;
    }
}
