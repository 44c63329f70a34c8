/*
 * Asks ActivityManager to kill background processes of other running packages, and reads memory
 * figures from ActivityManager.MemoryInfo. killBackgroundProcesses runs on the calling thread. It
 * kills each package from getRunningPackages and resolves labels, then reports between onStart and
 * onFinish through a wrapper that logs anything the callback throws.
 */
package app.clean;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 进程清理程序
 */
public class ProcessCleaner {

	/**
	 * onStart comes first, onProcessKilled once per package, and onFinish last, even after an
	 * error.
	 */
	public static abstract class ProcessKillCallback{
		public void onStart(){}
		public void onProcessKilled(String packageName, String packageLabel){}
		public void onFinish(){}
	}

	/**
	 * @param callback 进程清理消息回调
	 */
	public static void killBackgroundProcesses(Context context, ProcessKillCallback callback){
		callback = new HandleClearCallback(callback);
		try {
			callback.onStart();
			// A HashMap, so report order need not follow kill order.
			Map<String, String> killed = new HashMap<String, String>();
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			PackageManager packageManager = context.getPackageManager();
			for (String pkg : getRunningPackages(context)) {
				activityManager.killBackgroundProcesses(pkg);
				try {
					killed.put(pkg, String.valueOf(packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0))));
				} catch (PackageManager.NameNotFoundException e) {
					// An unresolvable package is reported under its own name.
					killed.put(pkg, pkg);
				}
			}

			// Reports begin only after every kill request was issued.
			for (Map.Entry<String, String> entry : killed.entrySet())
				callback.onProcessKilled(entry.getKey(), entry.getValue());
			// Blocks the caller about a second before onFinish; an interrupt just ends the pause.
			try {Thread.sleep(1 * 1000);} catch (InterruptedException e) {}
		} catch (Exception e) {
			Logger.logError(e);
		}finally{
			callback.onFinish();
		}
	}


	/**
	 * The packages of the running processes, each once, this app's own left out.
	 */
	public static Set<String> getRunningPackages(Context context){
		Set<String> packages = new LinkedHashSet<String>();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// A process hosting several packages adds each one; the LinkedHashSet keeps first-seen
		// order and drops repeats.
		for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
			for (String pkg : process.pkgList) {
				if (!context.getPackageName().equals(pkg))
					packages.add(pkg);
			}
		}
		return packages;
	}

	/**
	 * 获得系统剩余内存，返回值单位是byte
	 */
	public static long getAvailMemory(Context context){
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		return memoryInfo.availMem;
	}
	
	/**
	 * 获得系统的总内存，返回值单位是byte
	 */
	public static long getTotalMemory(Context context){
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		return memoryInfo.totalMem;
	}
	
	public static float getAvailMemoryPercent(Context context){
		// The available share: 1 GB free of 4 GB gives 25.0.
		double percent = (double)getAvailMemory(context) / (double)getTotalMemory(context) * 100;  
		// Rounded half-up to two decimals, e.g. 1 GB free of 3 GB gives 33.33.
		return new BigDecimal(percent)
		.setScale(2, BigDecimal.ROUND_HALF_UP)
		.floatValue();
	}
	
	
	/**
	 * Removes only the first entry equal to this app's package name; a null list is ignored.
	 */
	public static void filterOwnPackage(Context context, List<String> processNames) {
		if (processNames != null){
			for (String pkgName : processNames) {
				if (context.getPackageName().equals(pkgName)) {
					processNames.remove(pkgName);
					// Stops right after removing, since continuing a for-each over the modified
					// list can throw ConcurrentModificationException.
					break;
				}
			}
		}
	}
	
	/**
	 * Forwards each event and logs any Throwable the wrapped callback raises.
	 */
	private static class HandleClearCallback extends ProcessKillCallback{
		private ProcessKillCallback cb;
		public HandleClearCallback(ProcessKillCallback cb){
			this.cb = cb;
		}
		@Override
		public void onStart() {
			try {
				cb.onStart();
			} catch (Throwable e) {
				Logger.logError(e);
			}
		}

		@Override
		public void onFinish() {
			try {
				cb.onFinish();
			} catch (Throwable e) {
				Logger.logError(e);
			}
		}

		@Override
		public void onProcessKilled(String packageName, String packageLabel) {
			try {
				cb.onProcessKilled(packageName, packageLabel);
			} catch (Throwable e) {
				Logger.logError(e);
			}
		}
	}
}
