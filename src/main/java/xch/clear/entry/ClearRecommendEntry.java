/*
 * Gson model of the recommendation config reply, one class per JSON level from the reply through
 * data and category_list down to the entries. Each class only exposes getters, so the parsed tree
 * is read-only to callers.
 */
package xch.clear.entry;

import java.util.List;

/**
 * Reply of the recommendation config: {"data": {"category_list": [{"key", "name", "data": [{"name",
 * "desc", "icon", "type"}]}]}}. A category keyed "top" is the shortcut header.
 */
public class ClearRecommendEntry {
    /**
     * Stays null when the reply has no data key.
     */
    private DataBeanX data;

    public DataBeanX getData() {
        return data;
    }

    public static class DataBeanX {
        private List<CategoryListBean> category_list;

        public List<CategoryListBean> getCategory_list() {
            return category_list;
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

            public static class DataBean {
                private String name;
                private String desc;
                private String icon;
                /**
                 * An int here, while AppMatchEntry keeps type as a String; an absent type gives 0,
                 * and a non-numeric one makes Gson throw.
                 */
                private int type;

                public String getName() {
                    return name;
                }

                public String getDesc() {
                    return desc;
                }

                public String getIcon() {
                    return icon;
                }

                public int getType() {
                    return type;
                }
            }
        }
    }
}
