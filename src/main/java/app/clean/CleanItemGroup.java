/*
 * A named, selectable group of SpecialCacheCleaner cache files with byte counters; its fields are
 * public, so they can be set directly or through the accessors.
 */
package app.clean;

import java.util.List;

public class CleanItemGroup {
    public String name;
    public boolean selected = true;
    public List<SpecialCacheCleaner.CacheFile> items;
    public int type = 0;
    public long cachedBytes = 0;
    public long totalBytes = 0;

    public CleanItemGroup(String name, boolean selected, List<SpecialCacheCleaner.CacheFile> items, boolean isMemory) {
        this.name = name;
        this.selected = selected;
        this.items = items;
        // type stays 0 unless the constructor is told the group is memory, which sets it to 1.
        if (isMemory)  {
            type = 1;
        }
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public List<SpecialCacheCleaner.CacheFile> getItems() {
        return items;
    }
}
