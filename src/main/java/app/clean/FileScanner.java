package app.clean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Walks a folder for files. depth is how many folder levels below dir are entered (0: only the files
 * directly in dir). Each scan returns the files found and hands each to the visitor.
 */
public class FileScanner {
    public interface FileVisitor {
        void visit(File file);
    }

    public static List<File> scan(File dir, int depth, FileVisitor visitor) {
        return scan(dir, depth, null, visitor);
    }

    public static List<File> scanAll(File dir, int depth, FileVisitor visitor) {
        return scan(dir, depth, visitor);
    }

    /** namePattern: a regular expression found in the file name (null: every file). */
    public static List<File> scan(File dir, int depth, String namePattern, FileVisitor visitor) {
        List<File> found = new ArrayList<>();
        walk(dir, depth, namePattern == null ? null : Pattern.compile(namePattern), visitor, found);
        return found;
    }

    public static List<File> scanByExtension(File dir, int depth, String ext, FileVisitor visitor) {
        return scan(dir, depth, "\\." + Pattern.quote(ext) + "$", visitor);
    }

    private static void walk(File dir, int depth, Pattern pattern, FileVisitor visitor, List<File> found) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                if (depth > 0) {
                    walk(child, depth - 1, pattern, visitor, found);
                }
            } else if (pattern == null || pattern.matcher(child.getName()).find()) {
                found.add(child);
                if (visitor != null) {
                    visitor.visit(child);
                }
            }
        }
    }
}
