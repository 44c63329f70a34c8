/*
 * Measures and deletes cache space on shared external storage: other apps' cache folders beside
 * this app's external data folder, the DCIM .thumbnails folder, and .apk files under the storage
 * root. cleanCacheDirs works on the calling thread. Each other scan or delete method starts its
 * own thread and calls its callback from a finally block, so partial results still arrive after an
 * error. Deletion goes through deleteAndMeasure.
 */
package app.clean;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import java.io.File;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class CacheCleaner {
	/**
	 * Deletes each other app's cache folder, then .thumbnails. It reports scanned and cleared for
	 * each path and the byte total last. A failed deletion reports 0 and adds nothing.
	 */
	public static void cleanCacheDirs(Context context, CleanProgressListener listener) {
		// The wrapper logs whatever the listener throws, so a failing callback cannot cut the loop
		// short.
		listener = new HandleCleanProgressListener(listener);
		long count = 0;
    	try{
    		// getExternalCacheDir is <storage>/Android/data/<this package>/cache, so two parents
    		// up holds every app's data folder; a null result throws into the catch.
    		File dirs = context.getExternalCacheDir().getParentFile().getParentFile();
    		// enum app path
    		for(File appPath : dirs.listFiles()){
    			// This app's own cache is never touched.
    			if(!context.getPackageName().equals(appPath.getName())) {
    				File cached = new File(appPath, "cache");
    				if(cached.exists()){
							listener.onPathScanned(cached.getAbsolutePath());
							long size = deleteAndMeasure(cached);
							Logger.logDebug( "lakesize", appPath.getName()+",delete:"+size/1024/1024);
							// -1 marks an excluded path or a failed deletion and adds nothing.
							if(size != -1)
								count += size;
    					listener.onPathCleared(cached.getAbsolutePath(), size == -1 ? 0 : size);
    				}
    			}
    		}
    		// check thumbnails dir
				File thumbCacheDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath(), ".thumbnails");
				if(thumbCacheDir.exists() && thumbCacheDir.isDirectory()){
					listener.onPathScanned(thumbCacheDir.getPath());
					long size = deleteAndMeasure(thumbCacheDir);
					listener.onPathCleared(thumbCacheDir.getAbsolutePath(), size == -1 ? 0 : size);
					if(size != -1)
						count += size;
					// count here also holds the app caches cleared above.
					Logger.logDebug( "lakesize", "imageCache="+count/1024/1024);
				}
    	}catch(Exception e){
    		Logger.logError(e);
    	}finally{
				// Runs even after an exception, so a possibly partial total is always reported.
				listener.onTotalCleared(count);
    	}

	}
	
	/**
	 * Deletes a file, or a folder depth-first, and returns the bytes of regular files removed,
	 * e.g. 300 for a folder of 100- and 200-byte files. Returns -1 for a path FileSizes.isExcluded
	 * matches, a failed file delete or any exception. Inside a folder, the first child returning
	 * -1 stops the walk and the folder returns -1.
	 */
	private static long deleteAndMeasure(File fileOrDir){
		long size = -1;
		try{
			if(FileSizes.isExcluded(fileOrDir)) return size;
			if (fileOrDir.isDirectory()) {
				long count = 0;
				// list() gives null for an unreadable folder; the loop then throws and the catch
				// yields -1.
				String[] children = fileOrDir.list();
				for (int i=0; i<children.length; i++) {
					long delete = deleteAndMeasure(new File(fileOrDir,children[i]));
					if(delete == -1) // error occurs
						return size;
					else
						count += delete;
				}
				// Succeeds only once the folder is empty; its result is ignored and the folder
				// itself adds no bytes.
				fileOrDir.delete();
				return count;
			}else{
				// Read before deleting, as a deleted file reports length 0.
				long length = fileOrDir.length();
				if(fileOrDir.delete())
					size = length;
			}
		}catch(Exception e){
			Logger.logError(e);
		}
		return size;
	}
	
	public interface AppCacheScanCallback{
		void onFinished(List<AppCacheItem> result, long totalSize);
	}
	
	public interface AppCacheDeleteCallback{
		void onFinished(List<String> packages, long totalSize);
	}
	
	public static class AppCacheItem{
		public String packageName;
		public String label;
		public Drawable icon;
		public long size;
		public boolean selected;
		
		/**
		 * An unknown package leaves label and icon null; a failed icon lookup on its own falls
		 * back to the default activity icon.
		 */
		public static AppCacheItem create(String packageName,long size,PackageManager manager){
			AppCacheItem item = new AppCacheItem();
			item.packageName = packageName;
			item.size = size;
			item.selected = true;
			try {
				ApplicationInfo appInfo = manager.getApplicationInfo(packageName, 0);
				try{
					item.icon =  manager.getApplicationIcon(appInfo);
				}catch(Exception e){
					item.icon = manager.getDefaultActivityIcon();
				}
				CharSequence label = manager.getApplicationLabel(appInfo);
				item.label = String.valueOf(label);
			} catch (PackageManager.NameNotFoundException e) {}
			return item;
		}
	}

	/*
	* 扫其它应用的缓存
	* */
	public static void scanAppCaches(final Context context,final AppCacheScanCallback callback){
		// Skips plain files, this app's folder, system apps and names PackageManager cannot
		// resolve, then sizes each cache folder. Empty caches are left out, e.g. caches of 4 MB
		// and 0 bytes give one item and 4 MB.
		new Thread(){
			public void run() {
				long totalSize = 0;
				LinkedList<AppCacheItem> result = new LinkedList<CacheCleaner.AppCacheItem>();
				try {
					PackageManager packageManager = context.getPackageManager();
					File parent = context.getExternalCacheDir().getParentFile().getParentFile();
					for(File app : parent.listFiles()){
						if(app.isFile() || context.getPackageName().equals(app.getName()))
							continue;
						try {
							ApplicationInfo info = packageManager.getApplicationInfo(app.getName(), 0);
							if((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
								continue;
						} catch (Exception e) {
							// Thrown for a folder whose package is not installed, so that folder
							// is skipped.
							continue;
						}
						File cache = new File(app, "cache");
						if (cache.exists()) {
							long size = FileSizes.sizeOf(cache);
							Logger.logDebug( "lakesize", app.getName()+":"+size/1024/1024);
							if (size != 0) {
								result.add(AppCacheItem.create(app.getName(), size, packageManager));
								totalSize += size;
							}
						} 
					}
				} catch (Exception e) {
					Logger.logError(e);
				} finally {
					callback.onFinished(result, totalSize);
				}
			};
		}.start();
	}

	/*
	* 删除其它应用的缓存
	* */
	public static void deleteAppCaches(final Context context,final Collection<String> packages,final AppCacheDeleteCallback callback){
		// A package joins the result whenever its cache folder existed, even if deletion returned
		// -1; only measured bytes join totalSize.
		new Thread(){
			public void run() {
				long totalSize = 0;
				LinkedList<String> result = new LinkedList<>();
				try {
					File parent = context.getExternalCacheDir().getParentFile().getParentFile();
					for(String pkg : packages){
						File appCache = new File(new File(parent, pkg), "cache");
						if (appCache.exists()) {
							long size = deleteAndMeasure(appCache);
							Logger.logDebug( "lakesize", "deleteAppCacheAsyn:"+appCache.getName()+",delete:"+size/1024/1024);
							if(size != -1)
								totalSize += size;
							result.add(pkg);
						}
					}
				} catch (Exception e) {
					Logger.logError(e);
				} finally {
					callback.onFinished(result, totalSize);
				}
			};
		}.start();
	}
	
	public static class ApkInfo{
		public String packageName;
		public String label;
		public Drawable icon;
		public long size;
		public File file;
		public boolean verified = false;
		public boolean hasApplicationInfo = false;
		
		/**
		 * Always returns an object whose fields fill in order, so an archive that cannot be read
		 * keeps file but leaves later fields unset. getPackageArchiveInfo gives null for an
		 * unparsable file, which throws on the next line.
		 */
		public static ApkInfo parse(String path, PackageManager manager){
			ApkInfo info = new ApkInfo();
			try {
				info.file = new File(path);
				if(info.file.exists()){
					PackageInfo packageInfo = manager.getPackageArchiveInfo(path, 0);
					info.packageName = packageInfo.packageName;
					info.size = info.file.length();
					ApplicationInfo appInfo = packageInfo.applicationInfo;
					// Pointing both source paths at the archive lets loadIcon and loadLabel read
					// resources straight from the file.
					appInfo.sourceDir = path;
					appInfo.publicSourceDir = path;
	                info.icon = appInfo.loadIcon(manager);
	                info.label = String.valueOf(appInfo.loadLabel(manager));
	                info.hasApplicationInfo = true;

					// throws if the package is not installed
					manager.getPackageInfo(info.packageName, 0);
					info.verified = true;
				}
			} catch (Exception e) {}
			return info;
		}
	}
	
	public interface ApkScanCallback{
		void onFinished(List<ApkInfo> result, long totalSize);
	}
	
	public interface ApkDeleteCallback{
		void onFinished(List<ApkInfo> result, long freedSize);
	}

	/*
	* 扫描外部存储中的apk文件
	* */
	public static void scanApkFiles(Context context,final ApkScanCallback callback) {
		new Thread() {
			public void run() {
				// A one-element array, since the anonymous visitor cannot assign a captured local.
				final long[] totalSize = { 0 };

				final List<ApkInfo> apks = new LinkedList<CacheCleaner.ApkInfo>();
				try {
					final PackageManager manager = context.getPackageManager();

					FileScanner.scanByExtension(Environment.getExternalStorageDirectory(),
							1, "apk",
							new FileScanner.FileVisitor() {
								@Override
								public void visit(File file) {
									// Every match is listed, even when parsing filled in nothing.
									apks.add(ApkInfo.parse(file.getAbsolutePath(), manager));
									totalSize[0] += file.length();
								}
							});
				} catch (Exception e) {
					Logger.logError(e);
				} finally {
					callback.onFinished(apks, totalSize[0]);
				}
			};
		}.start();
	}
	
	public static void deleteApkFiles(final Context context,final Collection<ApkInfo> apks,final ApkDeleteCallback callback){
		// Only files whose delete succeeded are listed, and the freed total reuses apk.size from
		// parse time rather than measuring again.
		new Thread(){
			public void run() {
				long totalSize = 0;
				LinkedList<ApkInfo> result = new LinkedList<CacheCleaner.ApkInfo>();
				try {
					for(ApkInfo apk : apks){
						File file = apk.file;
						if(file.exists()) {
							if (file.delete()) {
								totalSize += apk.size;
								result.add(apk);
							}
						}
					}
				} catch (Exception e) {
					Logger.logError(e);
				} finally {
					callback.onFinished(result, totalSize);
				}
			};
		}.start();
	}

	/*
	* 扫系统缩略图缓存
	* */
	public static long scanSysImageCache(Context context, final SysCacheScanCallback callback) {
		// Returns 0 at once; the .thumbnails size reaches the caller only through onScanned on the
		// new thread, and is 0 when the folder is missing.
		long size = 0;
		try {
			new Thread(){
				public void run() {
					long size = 0;
					try{
						File thumbCacheDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath(), ".thumbnails");
						if(thumbCacheDir.exists() && thumbCacheDir.isDirectory()){
							long s = FileSizes.sizeOf(thumbCacheDir);
							size += s;
							Logger.logDebug( "lakesize", "scanSysImageCacheAsyn="+size/1024/1024);
						}
					}catch(Exception e){
						Logger.logError(e);
					}finally{
						callback.onScanned(size);
					}
				};
			}.start();
		} catch (Exception e) {
			Logger.logError(e);
		}
		return size;
	}
	
	/**
	 * Returns 0 at once; the bytes freed from .thumbnails arrive through onCleared, and are 0 if
	 * deletion returned -1.
	 */
	public static long deleteSysImageCache(Context context, final SysCacheDeleteCallback callback) {
		long size = 0;
		try {
			new Thread(){
				public void run() {
					long size = 0;
					try{
						File thumbCacheDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath(), ".thumbnails");
						if(thumbCacheDir.exists() && thumbCacheDir.isDirectory()){
							long delete = deleteAndMeasure(thumbCacheDir);
							if(delete != -1)
								size += delete;
							Logger.logDebug( "lakesize", "deleteSysImageCacheAsyn="+size/1024/1024);
						}
					}catch(Exception e){
						Logger.logError(e);
					}finally{
						callback.onCleared(size);
					}
				};
			}.start();
		} catch (Exception e) {
			Logger.logError(e);
		}
		return size;
	}
	
	public interface SysCacheScanCallback{
		void onScanned(long size);
	}
	
	public interface SysCacheDeleteCallback{
		void onCleared(long size);
	}
	
	/**
	 * Forwards each event and logs any Throwable the wrapped listener raises.
	 */
	private static class HandleCleanProgressListener extends CleanProgressListener{
		private CleanProgressListener cb;
		public HandleCleanProgressListener(CleanProgressListener cb){
			this.cb = cb;
		}
		
		@Override
		public void onPathScanned(String path) {
			try {
				cb.onPathScanned(path);
			} catch (Throwable e) {
				Logger.logError(e);
			}
		}

		@Override
		public void onPathCleared(String path, long size) {
			try {
				cb.onPathCleared(path, size);
			} catch (Throwable e) {
				Logger.logError(e);
			}
		}

		@Override
		public void onTotalCleared(long size) {
			try {
				cb.onTotalCleared(size);
			} catch (Throwable e) {
				Logger.logError(e);
			}
		}
	}
	
	public static abstract class CleanProgressListener{
		public void onPathScanned(String path) {}
		public void onPathCleared(String path, long size) {}
		public void onTotalCleared(long size) {}
	}
}
