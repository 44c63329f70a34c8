/*
 * Holds one category of cleanable data: a name and description, expanded and checked flags for
 * display, and two lists, with APK entries as groups and app cache entries as children. The
 * getters and setters do no checks, and the setters keep the given list references.
 */
package app.clean;

import java.util.List;

public class CleanCategory {
    private String name;
    private String description;
    private boolean expanded;
    private boolean checked;
    /**
     * Only a setter exists, so this flag and totalSize can be written but not read through this
     * class.
     */
    private boolean selectable;
    private long totalSize;
    private List<CacheCleaner.ApkInfo> groups;
    private List<CacheCleaner.AppCacheItem> children;
    /**
     * Starts false and has no accessor here.
     */
    private boolean pinned = false;


    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public List<CacheCleaner.AppCacheItem> getChildren() {
        return children;
    }

    public void setChildren(List<CacheCleaner.AppCacheItem> children) {
        this.children = children;
    }

    public List<CacheCleaner.ApkInfo> getGroups() {
        return groups;
    }

    public void setGroups(List<CacheCleaner.ApkInfo> groups) {
        this.groups = groups;
    }
}
