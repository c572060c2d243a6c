/*
 * Resolves and creates the app's storage directories, and wraps basic file operations and size
 * queries on external storage. The root comes from the save_audio_file_path preference, falling
 * back to a ScreenRecord folder under the external storage root. The Video, Screenshot and .cache
 * folders hang from that root and .temp from the Video folder; each is created on demand and
 * returned with a trailing separator. Several helpers swallow exceptions and report failure as
 * null, false or -1 instead of throwing.
 */
package screen.recorder.dao;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;

import screen.recorder.common.util.PrefUtils;

/**
 * 存储工具类
 */

public class StorageUtils {

    /**
     * Scales by powers of 1024 and prints two decimals with the #.00 pattern, which rounds
     * half-even. Example: 1536 gives 1.50KB and 500 gives 500.00B. 1048575 is below the MB bound
     * but rounds to 1024.00KB. Zero is special-cased to 0B.
     */
    public static String formatSize(long bytes) {
        java.text.DecimalFormat df = new java.text.DecimalFormat("#.00");
        String fileSizeString = "";
        if (bytes == 0) {
            fileSizeString = "0B";
        } else if (bytes < 1024) {
            fileSizeString = df.format((double) bytes) + "B";
        } else if (bytes < 1048576) {
            fileSizeString = df.format((double) bytes / 1024) + "KB";
        } else if (bytes < 1073741824) {
            fileSizeString = df.format((double) bytes / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) bytes / 1073741824) + "GB";
        }
        return fileSizeString;
    }

    public static String getAudioFilePath(Context context) {
        // A stored preference wins over the default. The default is empty when external storage
        // isn't mounted, and an empty result makes this return null. The path is returned as
        // stored, so it may lack a trailing separator.
        String dir = (String) PrefUtils.get(context.getApplicationContext(), "save_audio_file_path", getDefaultRecordPath());
        if (TextUtils.isEmpty(dir)) {
            return null;
        }
        File file = new File(dir);
        // mkdirs also creates missing parents; the returned value does not depend on whether it
        // succeeds.
        if (file != null && !file.exists()) {
            file.mkdirs();
        }
        return dir;
    }

    /**
     * Does nothing if the file is absent. The delete result is discarded, so callers cannot tell
     * whether the file was removed.
     */
    public static void deleteFile(File file) {
        try {
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A null path makes the File constructor throw NullPointerException, which is caught and
     * printed.
     */
    public static void deleteFilePath(String path) {
        try {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isSdCardMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }


    /**
     * Returns false when the source is missing, is a directory, or renameTo fails or throws. The
     * target's parent directory is not created.
     */
    public static boolean renameFile(File originFile, String newPath) {
        try {
            if (originFile.exists()) {
                if (originFile.isFile()) {
                    File f = new File(newPath);
                    return originFile.renameTo(f);
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns an empty string, not null, when storage isn't mounted; getDefaultRecordPath passes
     * that empty value on.
     */
    public static String getExternalStoragePath() {
        String path = "";
        if (isSdCardMounted()) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return path;
    }


    /**
     * Example: a root of /sdcard/ScreenRecord gets a separator appended and becomes
     * /sdcard/ScreenRecord/Video/.
     */
    public static String getVideoDirectory(Context context) {
        String root_dir = getAudioFilePath(context);
        if (TextUtils.isEmpty(root_dir)) {
            return null;
        }
        String dir = root_dir;
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }
        dir = dir + "Video" + File.separator;
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return dir;
    }


    public static boolean fileExists(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        try {
            File f = new File(path);
            if (f != null && f.exists()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Returns -1 when storage isn't mounted or StatFs fails. blockSize is a long, so the product
     * is computed in 64 bits: 1000 free blocks of 4096 bytes give 4096000.
     */
    public static long getAvailableStorageSize() {
        long size = -1;
        try {
            if (isSdCardMounted()) {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                size = stat.getAvailableBlocks() * blockSize;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Each call empties an existing .temp folder under the Video folder, so it must not be called
     * while a file there is still needed. Only direct entries are deleted, and File.delete leaves
     * a non-empty subdirectory in place.
     */
    public static String getTempDirectory(Context context) {
        String root_dir = getVideoDirectory(context);
        if (TextUtils.isEmpty(root_dir)) {
            return null;
        }
        String dir = root_dir;
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }
        dir = dir + ".temp" + File.separator;
        try {
            File file = new File(dir);
            if (!file.exists()) {
                file.mkdirs();
            } else {
                String[] files = file.list();
                if (files != null && files.length > 0) {
                    final int n = files.length;
                    for (int i = 0; i < n; i++) {
                        String name = files[i];
                        deleteFilePath(dir + name);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dir;
    }

    /**
     * Same as the available size but counts all blocks, with -1 for unmounted storage or failure.
     */
    public static long getTotalStorageSize() {
        long size = -1;
        try {
            if (isSdCardMounted()) {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                size = stat.getBlockCount() * blockSize;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Screenshot folder beside Video under the same root, created if missing.
     */
    public static String getScreenshotDirectory(Context context) {
        String root_dir = getAudioFilePath(context);
        if (TextUtils.isEmpty(root_dir)) {
            return null;
        }
        String dir = root_dir;
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }
        dir = dir + "Screenshot" + File.separator;
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return dir;
    }

    /**
     * Only source of the fallback root: the external root plus ScreenRecord/, or an empty string
     * when external storage is unavailable.
     */
    private static String getDefaultRecordPath() {
        String root_dir = getExternalStoragePath();
        if (TextUtils.isEmpty(root_dir)) {
            return root_dir;
        }
        String dir = root_dir;
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }
        dir = dir + "ScreenRecord" + File.separator;
        return dir;
    }

    /**
     * The .cache folder under the root; unlike .temp, its contents are kept between calls.
     */
    public static String getCacheDirectory(Context context) {
        String root_dir = getAudioFilePath(context);
        if (TextUtils.isEmpty(root_dir)) {
            return null;
        }
        String dir = root_dir;
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }
        dir =  dir + ".cache" + File.separator;
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return dir;
    }

    /**
     * app缓存目录
     */
    public static String getAppCacheDirectory(Context context) {
        // Uses the app's external cache when storage is mounted or not removable and the system
        // returns a directory for it. In every other case, including a null external cache, it
        // falls back to the internal cache.
        File cacheDir;
        //判断sdcard是否存在
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable()) {
            if (context.getExternalCacheDir()!=null) {
                cacheDir = context.getExternalCacheDir();
            } else {
                cacheDir = context.getCacheDir();
            }
        } else {
            cacheDir = context.getCacheDir();
        }
        // 如果SD卡不存在，使用app的缓存地址
        return cacheDir.getPath();
    }
}
