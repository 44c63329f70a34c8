/*
 * Sorts one app's files under external storage into the CacheGroups keyed below: cache, leftovers
 * and logs, chat and saved images and videos, and stickers. One instance is built when the class
 * loads. Its constructor records the storage root and every 32-character account folder name, and
 * buildGroups then scans fixed folders plus a per-account folder for each recorded name. Every
 * file the scanner visits is reported with its length to the CacheListener.
 */
package app.clean;

import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Wechat cache scanner.
 */
public class WeChatCacheScanner extends SpecialCacheCleaner {

    private static WeChatCacheScanner instance = new WeChatCacheScanner();
    private String storageRoot;
    /**
     * Filled only by the constructor, so account folders created after the class loads are not
     * scanned.
     */
    private List<String> accountDirs;

    private WeChatCacheScanner() {
        this.storageRoot = "/sdcard";
        this.accountDirs = new LinkedList<>();

        final File file = Environment.getExternalStorageDirectory();
        if (file != null) {
            storageRoot = file.getPath();
        }
        final File microMsg = new File(file + "/Android/data/com.tencent.mm/MicroMsg/");
        if (microMsg.exists()) {
            // The filter is used to collect names, and the array that list returns is discarded. A
            // name is recorded only when it has exactly 32 characters and is a directory; a
            // 3-character name like "sns" is not.
            microMsg.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (name.length() == 32 && new File(dir, name).isDirectory()) {
                        accountDirs.add(name);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    public static WeChatCacheScanner getInstance() {
        return instance;
    }


    @Override
    protected HashMap<String, CacheGroup> buildGroups(final CacheListener listener) {
        // 20 is a capacity hint; eleven groups are put below.
        final HashMap<String, CacheGroup> cacheGroups = new HashMap<>(20);
        List<File> files;

        final FileScanner.FileVisitor reportToListener = new FileScanner.FileVisitor() {
            @Override
            public void visit(final File file) {
                listener.onFileFound(file, file.length());
            }
        };
        {
            // This group takes the list scan returns directly instead of a new LinkedList.
            files = FileScanner.scan(new File(storageRoot + "/tencent/MicroMsg/wxacache/"),
                    0, reportToListener);

            cacheGroups.put("TYPE_CACHE_MINIPROGRAM", CacheGroup.fromFiles("TYPE_CACHE_MINIPROGRAM", files));
        }

        {
            // 其他类
            files = new LinkedList<>();

            // 朋友圈缓存
            for (final String account : accountDirs) {
                // One scan per recorded account. Results from all accounts share one list, which
                // also collects the log files and tbslog below.
                files.addAll(FileScanner.scan(new File(storageRoot + "/Android/data/com.tencent.mm/micromsg/" + account + "/sns/"),
                        3,
                        reportToListener));
            }

            // Xlog 日志
            files.addAll(FileScanner.scan(new File(storageRoot + "/tencent/MicroMsg/xlog/"),
                    0,
                    reportToListener));

            // xwebview
            File tbslog = new File(storageRoot + "/Android/data/com.tencent.mm/files/tbslog/tbslog.txt");
            // This single file is added by hand and passed to the same visitor, so the listener
            // sees it just like scanned files.
            if (tbslog.exists()) {
                files.add(tbslog);
                reportToListener.visit(tbslog);
            }
            cacheGroups.put("TYPE_CACHE_USELESS", CacheGroup.fromFiles("TYPE_CACHE_USELESS", files));
        }
        {
            // 聊天类
            // 聊天图片
            files = new LinkedList<>();
            for (final String account : accountDirs) {
                // Chat images: per-account image2 folders, filtered by the "jpg" extension.
                files.addAll(FileScanner.scanByExtension(new File(storageRoot + "/tencent/MicroMsg/" + account + "/image2/"),
                        3,
                        "jpg",
                        reportToListener));
            }
            cacheGroups.put("TYPE_IMAGE_CHAT", CacheGroup.fromFiles("TYPE_IMAGE_CHAT", files));

            // 图片缩略图
            files = new LinkedList<>();
            for (final String account : accountDirs) {
                // Scans the same image2 folders as the chat-image group, this time through
                // scanAll.
                files.addAll(FileScanner.scanAll(new File(storageRoot + "/tencent/MicroMsg/" + account + "/image2/"),
                        3,
                        reportToListener));
            }
            cacheGroups.put("TYPE_IMAGE_THUMBNAIL", CacheGroup.fromFiles("TYPE_IMAGE_THUMBNAIL", files));

            // 保存的图片
            files = FileScanner.scan(new File(storageRoot + "/tencent/MicroMsg/WeiXin/"),
                    0, "mmexport.*\\.jpg", reportToListener);
            // Names matching "mmexport", any characters, then ".jpg" in the WeiXin folder.
            cacheGroups.put("TYPE_IMAGE_SAVE", CacheGroup.fromFiles("TYPE_IMAGE_SAVE", files));

            // 拍摄的图片
            files = FileScanner.scan(new File(storageRoot + "/tencent/MicroMsg/WeiXin/"),
                    0, "wx_camera_.*\\.jpg", reportToListener);
            // The "wx_camera_" prefix is shared with shot videos; the ".jpg" and ".mp4" endings
            // split them into separate groups.
            cacheGroups.put("TYPE_IMAGE_SHOT", CacheGroup.fromFiles("TYPE_IMAGE_SHOT", files));

            // 聊天视频
            files = new LinkedList<>();
            for (final String account : accountDirs) {
                files.addAll(FileScanner.scanByExtension(new File(storageRoot + "/tencent/MicroMsg/" + account + "/video/"),
                        0,
                        "mp4",
                        reportToListener));
            }
            // Chat videos: per-account video folders, filtered by the "mp4" extension.
            cacheGroups.put("TYPE_VIDEO_CHAT", CacheGroup.fromFiles("TYPE_VIDEO_CHAT", files));

            // 拍摄的视频
            files = new LinkedList<>();
            files.addAll(FileScanner.scan(new File(storageRoot + "/tencent/MicroMsg/WeiXin/"),
                    0,
                    "wx_camera_.*\\.mp4", reportToListener));
            cacheGroups.put("TYPE_VIDEO_SHOT", CacheGroup.fromFiles("TYPE_VIDEO_SHOT", files));

            // 保存的视频
            files = new LinkedList<>();
            files.addAll(FileScanner.scan(new File(storageRoot + "/tencent/MicroMsg/WeiXin/"),
                    0,
                    "^\\d+\\.mp4", reportToListener));
            // The pattern needs only digits before ".mp4". "1234567890.mp4" lands here, but
            // "wx_camera_1.mp4" starts with a letter, so it goes only to TYPE_VIDEO_SHOT.
            cacheGroups.put("TYPE_VIDEO_SAVE", CacheGroup.fromFiles("TYPE_VIDEO_SAVE", files));

            // 查看过的表情
            files = new LinkedList<>();
            for (final String account : accountDirs) {
                files.addAll(FileScanner.scan(new File(storageRoot + "/tencent/MicroMsg/" + account + "/emoji/"),
                        0,
                        reportToListener));
            }
            cacheGroups.put("TYPE_IMAGE_EMOJI_LOOK", CacheGroup.fromFiles("TYPE_IMAGE_EMOJI_LOOK", files));

            // 下载的表情 => 真正的微信内的表情包
            files = new LinkedList<>();
            for (final String account : accountDirs) {
                // Same emoji folders as the group above, but passed 1 instead of 0 as the scan's
                // second argument.
                files.addAll(FileScanner.scan(new File(storageRoot + "/tencent/MicroMsg/" + account + "/emoji/"),
                        1,
                        reportToListener));
            }
            cacheGroups.put("TYPE_IMAGE_EMOJI_DOWNLOAD", CacheGroup.fromFiles("TYPE_IMAGE_EMOJI_DOWNLOAD", files));
        }


        // All eleven keys are put on every call, even when the account list is empty.
        return cacheGroups;
    }

}
