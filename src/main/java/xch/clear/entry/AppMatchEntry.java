/*
 * Gson model of an app-match reply: parse lifts the data object out of the reply and binds its
 * datas array into categories, each holding app entries. Fields are named after the reply's JSON
 * keys, since Gson binds by field name and no annotations are used. Entries are Serializable, and
 * their public show and status fields can be changed by callers after parsing.
 */
package xch.clear.entry;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.List;

/**
 * 应用匹配结果：common_reward 的 installed_apk 回复里 data 的 datas（各分类）
 */
public class AppMatchEntry {

    private List<CategoryListBean> datas;

    /**
     * Throws JSONException when the reply has no data object; lists that are missing inside it
     * stay null.
     */
    public static AppMatchEntry parse(String response) throws Exception {
        String data = new JSONObject(response).getJSONObject("data").toString();
        return new Gson().fromJson(data, AppMatchEntry.class);
    }

    public List<CategoryListBean> getDatas() {
        return datas;
    }

    public static class CategoryListBean {
        private String key;
        private String name;
        private List<DataBean> data;

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public List<DataBean> getData() {
            return data;
        }

        public static class DataBean implements Serializable {
            private String _id;
            private String real_id;
            private String name;
            private String apk_package_name;
            private String icon;
            private String desc;
            private String type;
            /**
             * Starts true through the field initializer; a show key in the reply would overwrite
             * it.
             */
            public boolean show = true;
            public int status;

            public String get_id() {
                return _id;
            }

            /**
             * The only setter here, so _id is the one private field callers can rewrite after
             * parsing.
             */
            public void set_id(String _id) {
                this._id = _id;
            }

            public String getReal_id() {
                return real_id;
            }

            public String getName() {
                return name;
            }

            public String getApk_package_name() {
                return apk_package_name;
            }

            public String getIcon() {
                return icon;
            }

            public String getDesc() {
                return desc;
            }

            public String getType() {
                return type;
            }
        }
    }
}
