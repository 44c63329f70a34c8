/*
 * Holds display data for a package described by a PackageInfo: label, icon, version name and code,
 * source path, and an optional launch intent. The PackageManager constructor reads these through
 * the system. The Context constructor instead loads the package's own resources from sourcePath
 * through createResources, which builds an AssetManager by reflection and wraps it in a Resources
 * object that uses the caller's display metrics and configuration.
 */
package app.clean;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class AppInfo {
    public CharSequence label;
    public Drawable icon;
    public String versionName;
    public int versionCode;
    public PackageInfo packageInfo;
    public String sourcePath;
    public Intent launchIntent = null;
    public boolean enabled = false;

    public AppInfo(final PackageManager manager, final PackageInfo info, final String sourcePath) {
        try {
            // If the icon cannot be loaded, the default activity icon is used, so icon is never
            // left unset by this constructor.
            this.icon = manager.getApplicationIcon(info.applicationInfo);
        } catch (final Exception e) {
            this.icon = manager.getDefaultActivityIcon();
        }
        this.label = manager.getApplicationLabel(info.applicationInfo);
        this.versionName = info.versionName;
        this.versionCode = info.versionCode;
        this.sourcePath = sourcePath;
        this.packageInfo = info;

        // PackageManager returns null when the package has no launchable activity, so launchIntent
        // may be null.
        this.launchIntent = manager.getLaunchIntentForPackage(info.packageName);
    }

    public AppInfo(final Context context, final PackageInfo info, final String sourcePath) {
        final PackageManager packageManager = context.getPackageManager();
        Resources res = null;
        try {
            // Any failure to build the resources is swallowed and leaves res null. In that case
            // icon and label stay null, and this constructor never sets launchIntent.
            res = createResources(context, sourcePath);
        } catch (final Exception ex) {

        }
        if (res != null) {
            try {
                this.icon = res.getDrawable(info.applicationInfo.icon);
            } catch (final Exception e) {
                this.icon = packageManager.getDefaultActivityIcon();
            }
        }
        if (res != null) {
            try {
                this.label = res.getString(info.applicationInfo.labelRes);
            } catch (final Exception e) {
                // If the label resource cannot be read, the package name is used as the label.
                this.label = info.packageName;
            }
        }
        this.versionName = info.versionName;
        this.versionCode = info.versionCode;
        this.sourcePath = sourcePath;
        this.packageInfo = info;
    }

    /**
     * Uses the no-argument AssetManager constructor and addAssetPath to point it at sourcePath.
     * Any reflection failure propagates to the caller as an Exception.
     */
    public static Resources createResources(final Context context, final String sourcePath) throws Exception {
        final Class<?> assetMagCls = Class.forName("android.content.res.AssetManager");
        final Constructor assetMagCt = assetMagCls.getConstructor((Class[]) null);
        final Object assetMag = assetMagCt.newInstance((Object[]) null);
        final Method assetMag_addAssetPathMtd = assetMagCls.getDeclaredMethod("addAssetPath", String.class);
        assetMag_addAssetPathMtd.invoke(assetMag, sourcePath);

        final Class<?> resCls = Resources.class;
        // The constructor is looked up from the runtime classes of the three arguments, so it
        // matches a Resources(AssetManager, DisplayMetrics, Configuration) constructor only when
        // those runtime classes are exactly these types.
        final Constructor resCt = resCls.getConstructor(assetMag.getClass(), context.getResources().getDisplayMetrics()
                .getClass(), context.getResources().getConfiguration().getClass());
        return (Resources) resCt.newInstance(assetMag, context.getResources().getDisplayMetrics(), context.getResources()
                .getConfiguration());
    }
}
