package app.clean;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Locale;

/** Sizes of files, folders and volumes, and their text. */
public class FileSizes {
    public static class StorageSnapshot {
        public long usedSize;
        public long freeSize;
    }

    /** e.g. 512 B, 1.50 KB, 20.00 MB, 3.25 GB. */
    public static String formatSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f %s", value, units[unit]);
    }

    /** The bytes of a file, or of every file in a folder tree; links are not followed. */
    public static long sizeOf(File file) {
        if (isExcluded(file)) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    public static BigInteger getFolderSize(File dir) {
        return BigInteger.valueOf(sizeOf(dir));
    }

    /** The share of a folder tree that belongs to one package: the entries whose name holds it. */
    public static BigInteger getFolderSizeForPackage(File dir, String pkg) {
        long size = 0;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.getName().contains(pkg)) {
                    size += sizeOf(child);
                } else if (child.isDirectory() && !isExcluded(child)) {
                    size += getFolderSizeForPackage(child, pkg).longValue();
                }
            }
        }
        return BigInteger.valueOf(size);
    }

    public static boolean isSymlink(File file) throws IOException {
        File canonicalDir = file.getParentFile() == null ? file : file.getParentFile().getCanonicalFile();
        File canon = new File(canonicalDir, file.getName());
        return !canon.getCanonicalFile().equals(canon.getAbsoluteFile());
    }

    /** Files that are neither measured nor deleted: a missing one, or a link leading elsewhere. */
    public static boolean isExcluded(File file) {
        try {
            return file == null || isSymlink(file);
        } catch (IOException e) {
            return true;
        }
    }

    public static StorageSnapshot getTotalSnapshot() {
        return snapshot(Environment.getExternalStorageDirectory());
    }

    public static StorageSnapshot getDataSnapshot() {
        return snapshot(Environment.getDataDirectory());
    }

    private static StorageSnapshot snapshot(File volume) {
        StatFs stat = new StatFs(volume.getPath());
        StorageSnapshot snapshot = new StorageSnapshot();
        snapshot.freeSize = stat.getAvailableBytes();
        snapshot.usedSize = stat.getTotalBytes() - snapshot.freeSize;
        return snapshot;
    }
}
