/*
 * Holds one followed user's profile fields and builds lists of them from a JSON reply whose data
 * array carries one object per user. The static parserData fills new instances through the
 * setters; the other methods are plain getters and setters. The class is Serializable, so
 * instances can be passed whole.
 */
package com.lannevel.box.home.personal.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.clean.Logger;

public class AttentionUserEntity implements Serializable {
    private String head;
    private int total_fans;
    private String user_name;
    private boolean is_follow;
    private String follow_id;

    /**
     * Returns null for a null or empty object, and also when parsing throws, for example when
     * there is no data array: optJSONArray then gives null and length() fails. Otherwise it
     * returns a list that may be empty.
     */
    public static List<AttentionUserEntity> parserData(JSONObject jsonData) {
        Logger.info("jdoe", "AttentionUserEntity parserData:" + (jsonData == null ? "null" : jsonData.toString()));
        List<AttentionUserEntity> attentionUserEntityList = null;
        if (jsonData == null || jsonData.length() == 0) {
            return attentionUserEntityList;
        }
        try {
            attentionUserEntityList = new ArrayList<>();
            JSONArray dataJsonArray = jsonData.optJSONArray("data");
            for (int i = 0; i < dataJsonArray.length(); i++) {
                AttentionUserEntity userEntity = new AttentionUserEntity();
                // Entries that are not JSON objects are skipped, so the list can be shorter than
                // the array.
                if (dataJsonArray.optJSONObject(i) != null) {
                    // Missing keys give defaults instead of failing: an empty string for text
                    // fields, 0 for total_fans and false for is_follow.
                    userEntity.setHead(dataJsonArray.optJSONObject(i).optString("head"));
                    userEntity.setTotal_fans(dataJsonArray.optJSONObject(i).optInt("total_fans"));
                    userEntity.setUser_name(dataJsonArray.optJSONObject(i).optString("user_name"));
                    userEntity.setIs_follow(dataJsonArray.optJSONObject(i).optBoolean("is_follow"));
                    userEntity.setFollow_id(dataJsonArray.optJSONObject(i).optString("follow_id"));
                    attentionUserEntityList.add(userEntity);
                }
            }
            Logger.info("jdoe", "attentionUserEntityList.size=" + attentionUserEntityList.size());
        } catch (Exception e) {
            Logger.info("jdoe", "attentionUserEntityList parserData error:" + e.getMessage());
            // Drops any partly built list, so callers see either a complete result or null.
            attentionUserEntityList = null;
        }
        return attentionUserEntityList;
    }

    public String getFollow_id() {
        return follow_id;
    }

    public void setFollow_id(String follow_id) {
        this.follow_id = follow_id;
    }

    public boolean isIs_follow() {
        return is_follow;
    }

    public void setIs_follow(boolean is_follow) {
        this.is_follow = is_follow;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public int getTotal_fans() {
        return total_fans;
    }

    public void setTotal_fans(int total_fans) {
        this.total_fans = total_fans;
    }
}
