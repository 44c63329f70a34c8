/*
 * Base for cleaners of one kind of cache: a subclass maps package names to groups of cache files,
 * and this class runs scans, sums and deletes. scan posts the build to a HandlerThread started in
 * the constructor, so scans run in order. The new map replaces groups, and onCompleted follows on
 * that thread. getGroup hands out copies, while removeFile deletes from disk and updates the
 * stored group.
 */
package app.clean;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

public abstract class SpecialCacheCleaner {

	/**
	 * Size is fixed when the file is found; selected starts false.
	 */
	public static class CacheFile {
		File file;
		long size;
		String packageName;
		public boolean selected =  false;
		
		public CacheFile(String packageName, File file, long size) {
			this.packageName = packageName;
			this.file = file;
			this.size = size;
		}
		
		public File getFile() {
			return file;
		}
		
		public long getSize() {
			return size;
		}
		
		@Override
		protected Object clone() {
			// The copy's selected starts false again.
			return new CacheFile(packageName, file, size);
		}
		
		@Override
		public int hashCode() {
			return file.hashCode();
		}
		
		/**
		 * Equal only when holding the same File object, not just an equal path.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			CacheFile other = (CacheFile) obj;			
			if (file != other.file)
				return false;
			return true;
		}

	}

	public static class CacheGroup {
		String key; //here it is the package name
		LinkedHashSet<CacheFile> files;
		long totalSize;

		protected CacheGroup(String key, LinkedHashSet<CacheFile> files, long totalSize) {
			this.key = key;
			this.files = files;
			this.totalSize = totalSize;
		}
		
		protected static CacheGroup fromFiles(String packageName, List<File> files) {
			// Twice the count keeps the set from resizing at the default load factor.
			LinkedHashSet<CacheFile> rawFiles = new LinkedHashSet<CacheFile>(2 * files.size());
			long totalSize = 0;
			for (File file : files) {
				long size = file.length();
				totalSize += size;
				rawFiles.add(new CacheFile(packageName, file, size));
			}
			return new CacheGroup(packageName, rawFiles, totalSize);
		}
		
		public LinkedHashSet<CacheFile> getFiles() {
			return files;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected Object clone() {
			// A shallow copy: the files set is new but the CacheFile objects are shared, so
			// selected set through a copy shows in the stored group.
			return new CacheGroup(key, (LinkedHashSet<CacheFile>) files.clone(), totalSize);
		}
		
		@Override
		public int hashCode() {
			return files.hashCode();
		}
	}
	
	HandlerThread worker;
	Handler handler;
	protected HashMap<String, CacheGroup> groups = new HashMap<String, SpecialCacheCleaner.CacheGroup>();
	
	public SpecialCacheCleaner() {
		worker = new HandlerThread("SpecialCleaner");
		worker.start();
		handler = new Handler(worker.getLooper());
	}
	
	public void scan(final CacheListener listener) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// Replaces the whole map, dropping any earlier scan's results.
				groups = buildGroups(listener);
				listener.onCompleted(getFileCount(), getTotalSize());
			}
		});
	}
	
	protected abstract HashMap<String, CacheGroup> buildGroups(CacheListener listener);
	
		
	public long getFileCount() {
		long ret = 0;
		for (CacheGroup group : groups.values()) {
			ret += group.files.size();
		}
		return ret;
	}
	
	public long getTotalSize() {
		long ret = 0;
		for (CacheGroup group : groups.values()) {
			ret += group.totalSize;
		}
		return ret;
	}
	
	public CacheGroup getGroup(String packageName) {
		CacheGroup ret = groups.get(packageName);
		// Null for an unknown package; removing from the copy leaves the stored group unchanged.
		return ret == null ? null : (CacheGroup) ret.clone();
	}	
	
	public void removeFile(CacheFile file) {
		// The size subtracted is the one recorded at scan time.
		CacheGroup group = groups.get(file.packageName);
		// Drops the file and its size only if it was in its group and is gone from disk.
		if (group != null && group.files.contains(file) && (file.file.delete() || !file.file.exists())) {
			group.files.remove(file);
			group.totalSize -= file.size;
		}
	}
	
}
