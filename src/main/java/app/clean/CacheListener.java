/*
 * No-op callback base for cache scans: per-file hits, then count and bytes.
 */
package app.clean;

import java.io.File;

public abstract class CacheListener {
	public void onFileFound(File file, long size) {}
	public void onCompleted(long fileCount, long totalSize) {}
}
