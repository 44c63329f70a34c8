/*
 * Gson model of the collected-apps data: collect_list holds groups, and each group holds entries
 * that carry only an id.
 */
package xch.clear.entry;

import java.util.List;

/**
 * 远程配置 /user/behaviors/config 的 data：用户已收藏的应用
 */
public class MyCloudEntry {

    private List<CollectListBean> collect_list;

    public List<CollectListBean> getCollect_list() {
        return collect_list;
    }

    public static class CollectListBean {
        private List<DataBean> data;

        public List<DataBean> getData() {
            return data;
        }

        public static class DataBean {
            private String id;

            public String getId() {
                return id;
            }
        }
    }
}
