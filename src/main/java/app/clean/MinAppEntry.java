/*
 * Plain data holder for a MinApp entry: label, icon, MinAppStorageStats, directory and package
 * name.
 */
package app.clean;

import android.graphics.drawable.Drawable;

import xch.safemode.utils.MinAppStorageUtil;

public class MinAppEntry {
    public CharSequence label;
    public Drawable icon;
    public MinAppStorageUtil.MinAppStorageStats storageStats;
    public String directory;
    public String packageName;
}
