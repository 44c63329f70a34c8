package com.lannevel.box.home.redtask.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONArray;

/** One task of the task tab, as the server's task_list gives it. */
public class TaskEntity {
    @SerializedName("task_id")
    public String taskId;
    /** sign_in and withdraw have their own actions. */
    public String type;
    public String title;
    public String desc;
    public String button;
    public long reward;
    /** 1 once done today. */
    public int status;

    /** Null when there is no array. */
    public static List<TaskEntity> fromJson(JSONArray array) {
        if (array == null) {
            return null;
        }
        return new Gson().fromJson(array.toString(), new TypeToken<List<TaskEntity>>() {
        }.getType());
    }
}
