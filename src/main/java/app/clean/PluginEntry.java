/*
 * Plain holder for a plugin's label, icon, name and PluginStats.
 */
package app.clean;

import android.graphics.drawable.Drawable;

public class PluginEntry {
    public CharSequence label;
    public Drawable icon;
    public String name;
    public PluginStorage.PluginStats stats;
}
