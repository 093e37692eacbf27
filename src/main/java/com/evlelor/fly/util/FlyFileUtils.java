/*
 * Resolves and creates the app's working folders (resource, res_download, unzip_temp, temp_cache)
 * under the external app data path, or the internal one when the external path is empty, and
 * offers file read and write helpers. Every folder getter goes through ensureDir, so each call
 * checks the disk, creates the folder if needed and adds a .nomedia marker to it. Unzipped content
 * is staged in unzip_temp and moved into resource by moveUnzipToResource. clearCache either
 * deletes a resource entry now or asks the course or video cache to expire its files. The read
 * helpers report failure by returning null and the write helpers by returning false; neither
 * throws.
 */
package com.evlelor.fly.util;

import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.PathUtils;
import com.evlelor.fly.logging.LogUtil;
import com.evlelor.fly.laya.resource.CourseResCache;
import com.evlelor.fly.laya.resource.VideoResCache;
import com.evlelor.fly.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class FlyFileUtils {

    private static final String h5Dir = "resource" + File.separator + "h5";
    private static final String h5CacheDir = "resource" + File.separator + "h5cache";


    public static String getResourceDir() {
        File dir = ensureDir("resource");
        return dir.getAbsolutePath();
    }


    /**
     * Plain string join with no normalizing, so a subPath with a leading slash gives a double
     * separator, e.g. "/course/a" becomes ".../resource//course/a".
     */
    public static String getResourcePath(String subPath) {
        return getResourceDir() + File.separator + subPath;
    }
    public static String getResDownloadDir() {
        File dir = ensureDir("res_download");
        return dir.getAbsolutePath();
    }

    public static String getResDownloadPath(String subPath) {
        return getResDownloadDir() + File.separator + subPath;
    }
    public static String getUnzipTempDir() {
        File dir = ensureDir("unzip_temp");
        return dir.getAbsolutePath();
    }

    public static String getUnzipTempPath(String subPath) {
        return getUnzipTempDir() + File.separator + subPath;
    }
    public static String getTempCachePath(String fileName) {
        File dir = ensureDir("temp_cache");
        return dir.getAbsolutePath() + File.separator + fileName;
    }

    /**
     * The pattern ends in "_", so a name reads as a 14-digit second-resolution timestamp, an
     * underscore, the counter, then the extension.
     */
    private static final Format dateFormat = new SimpleDateFormat("yyyyMMddHHmmss_", Locale.US);
    private static int fileCounter = 0;

    /**
     * The counter is per process, starts at 0 and is raised before use, so the first name ends in
     * "_1" followed by the extension. The third call with ".jpg" ends in "_3.jpg", so two calls in
     * the same second still get different names.
     */
    public static String generateFileName(String extension) {
        fileCounter++;
        Date now = new Date(System.currentTimeMillis());
        return dateFormat.format(now) + fileCounter + extension;
    }

    /**
     * A failed mkdirs is only logged and the File is still returned, so callers get a path that
     * may not exist. createNoMediaFile is then tried in it either way.
     */
    private static File ensureDir(String subDir) {
        String appDir = PathUtils.getExternalAppDataPath();
        if (TextUtils.isEmpty(appDir)) {
            appDir = PathUtils.getInternalAppDataPath();
        }
        String fullPath = appDir + File.separator + subDir;
        File dir = new File(fullPath);
        if (!dir.exists()) {
            boolean mkdirs = dir.mkdirs();
            if (!mkdirs) {
                Logger.info(String.format("file: %s mkdirs error!", fullPath));
            }
        }
        // The .nomedia marker stops the media scanner from indexing the folder. Because it is
        // checked on every call, a deleted marker comes back on the next getter call.
        createNoMediaFile(dir.getAbsolutePath());
        return dir;
    }
    /**
     * Moves every file and folder found recursively under unzip_temp to the same relative path
     * under resource. The relative part is the absolute path with its first index characters
     * removed, index being the length of the unzip_temp path, so ".../unzip_temp/course/a.png"
     * maps to ".../resource/course/a.png".
     */
    public static void moveUnzipToResource() {
        long startTime = System.currentTimeMillis();

        String srcDir = getUnzipTempDir();
        String dstDir = getResourceDir();

        int index = srcDir.length();
        List<File> fileList = FileUtils.listFilesInDir(srcDir, true);
        int size = fileList.size();
        for (int i = size - 1; i >= 0; i--) {
            File file = fileList.get(i);
            File destFile = new File(dstDir + file.getAbsolutePath().substring(index));
            // A file cannot be renamed onto an existing directory of the same name, so that
            // directory is removed first. File.delete only succeeds when that directory is empty.
            if (file.isFile() && destFile.exists() && destFile.isDirectory()) {
                destFile.delete();
            }
            file.renameTo(destFile);
        }
        // Removes whatever is still under unzip_temp, including entries that were not renamed, and
        // keeps the folder itself for the next unzip.
        FileUtils.deleteAllInDir(srcDir);

        long renameTime = System.currentTimeMillis() - startTime;
        LogUtil.infoNative("----renameTime:" + renameTime);
    }

    /**
     * FileUtils.getLength gives -1 for a path it cannot measure, such as a missing file. That
     * value is mapped to 0, so callers always get a non-negative size.
     */
    public static long getFileSize(String subPath){
        String filePath = getResourcePath(subPath);
        long fileSize  =  FileUtils.getLength(filePath);
        if (fileSize == -1) fileSize = 0;
        return fileSize;
    }

    /**
     * Only 0 deletes the entry now. Any other value, negatives included, becomes an expiry window
     * in milliseconds, e.g. 3 days gives 3 × 86,400,000 = 259,200,000 ms.
     */
    public static void clearCache(String subPath, int days) {
        if (days == 0) {
            deleteCacheEntry(subPath);
        } else {
            setCacheExpiry(subPath, TimeUnit.DAYS.toMillis(days));
        }
    }

    /**
     * Deletes the file or folder under resource first, then strips one leading slash, so
     * "/course/x" and "course/x" route the same way. Paths that start with "course" or contain
     * "pictureBook" anywhere go to the course cache, and paths that start with "video" go to the
     * video cache. Any other path only loses its files and no cache is told.
     */
    private static void deleteCacheEntry(String path) {
        String cachePath = getResourcePath(path);
        FileUtils.delete(cachePath);

        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.startsWith("course") || path.contains("pictureBook")) {
            CourseResCache courseCache = new CourseResCache();
            courseCache.removeEntriesByPath(path);
        } else if (path.startsWith("video")) {
            VideoResCache videoCache = new VideoResCache();
            videoCache.removeEntriesByPath(path);
        }
    }

    /**
     * Uses the same routing as deleteCacheEntry but deletes nothing itself; the course cache is
     * passed 1 and the video cache 2 as the last argument. Paths that match neither prefix do
     * nothing.
     */
    private static void setCacheExpiry(String path, long validity) {
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.startsWith("course") || path.contains("pictureBook")) {
            CourseResCache courseCache = new CourseResCache();
            courseCache.deleteExpiredFiles(path, validity, 1);
        } else if (path.startsWith("video")) {
            VideoResCache videoCache = new VideoResCache();
            videoCache.deleteExpiredFiles(path, validity, 2);
        }
    }

    /**
     * A failed createNewFile, for example because the folder could not be made, only prints a
     * stack trace and does not stop the caller.
     */
    private static void createNoMediaFile(String dirPath) {
        File noMediaFile = new File(dirPath + File.separator + ".nomedia");
        if (!noMediaFile.exists()) {
            try {
                noMediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only existence is checked, so a directory at filePath also gives true.
     */
    public static boolean fileExists(String filePath) {

        File file = new File(filePath);
        if (file.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null both when the file cannot be read and when the encoding name is rejected. An
     * empty file gives "".
     */
    public static String readFileToString(File file, String encoding) {
        byte[] fileBytes = readFileBytes(file);
        if (fileBytes == null) {
            return null;
        }

        String result = null;
        try {
            result = new String(fileBytes, encoding);
        } catch (Exception e) {
            Log.e("FlyFileUtils", "new String error : " + e);
        }
        return result;
    }



    /**
     * Reads the whole file through readStreamBytes and closes the stream in finally whatever
     * happens. A missing file, a directory or a read error is logged and gives null.
     */
    public static byte[] readFileBytes(File file) {
        if (file == null) {
            return null;
        }

        byte[] byteArray = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            byteArray = readStreamBytes(fis);
        } catch (Exception e) {
            Log.e("FlyFileUtils", "read file error : " + file.getAbsolutePath() + "  exception : " + e);
            byteArray = null;
        } finally {
            // 尝试关闭输入流
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception ex) {
                Log.e("FlyFileUtils", "close fos error : " + file.getAbsolutePath() + "  exception : " + ex);
            }
        }
        return byteArray;
    }



    /**
     * Reads the stream to its end.
     */
    public static byte[] readStreamBytes(InputStream is) {
        if (is == null) {
            return null;
        }
        byte[] byteArray = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies the stream in 8 KB chunks into a growing in-memory buffer, so the whole
            // content is held in memory at once. An empty stream gives a zero-length array, not
            // null. The stream is not closed here; the caller keeps ownership of it.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            byteArray = out.toByteArray();
        } catch (Exception e) {
            Log.e("FlyFileUtils", "read file error" + e);
            byteArray = null;
        }
        return byteArray;
    }


    public static  boolean writeStringToFile(File file, String content, boolean append) {
        return writeStringToFile(file, content, "UTF-8", append);
    }

    public static boolean writeStringToFile(File f, String content, String encoding, boolean append) {
        if (f == null) {
            return false;
        }

        // Null or empty content returns false before the file is touched, so this path never
        // truncates a file to zero length.
        if (TextUtils.isEmpty(content)) {
            return false;
        }

        byte[] datas = null;
        try {
            // An unsupported encoding name ends the call with false.
            datas = content.getBytes(encoding);
        } catch (Exception e) {
            Log.e("FlyFileUtils", "transform bytes error : " + e);
            return false;
        }


        return writeBytesToFile(f, datas, append);
    }



    /**
     * Creates missing parent folders and the file itself before writing, and returns true only
     * after the bytes are written and flushed.
     */
    public static boolean writeBytesToFile(File f, byte[] data, boolean append) {
        if (f == null) {
            return false;
        }

        // 查看文件是否存在
        if (!f.exists()) {
            //父目录不存在则创建父目录
            boolean mkParent = mkParentDirs(f);
            if (!mkParent) {
                Log.e("FlyFileUtils", "make dirs fail : " + f.getAbsolutePath());
                return false;
            }

            //创建文件
            boolean createResult = false;
            try {
                // If another writer creates the file after the exists check, createNewFile returns
                // false and this method returns false without writing.
                createResult = f.createNewFile();
            } catch (Exception e) {
                Log.e("FlyFileUtils", "create file error : " + f.getAbsolutePath() + "  exception : " + e);
                return false;
            }

            if (!createResult) {
                return false;
            }
            // A freshly created file is empty, so append is cleared and writing starts at offset
            // 0.
            append = false;
        }

        boolean success = false;
        FileOutputStream fos = null;
        try {
            // 写入文件内容
            fos = new FileOutputStream(f, append);
            // Opening with append false has already truncated an existing file at this point. A
            // null data array throws here, is caught, and gives false.
            fos.write(data);
            fos.flush();
            success = true;
        } catch (Exception e) {
            success = false;
            Log.e("FlyFileUtils", "write file error : " + f.getAbsolutePath() + "  exception : " + e);
        } finally {
            // 尝试关闭输出流
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ex) {
                Log.e("FlyFileUtils", "close fos error : " + f.getAbsolutePath() + "  exception : " + ex);
            }
        }
        return success;
    }


    /**
     * 父目录不存在则创建父目录。
     */
    public static boolean mkParentDirs(File file) {
        if( file == null ) {
            return false;
        }

        // A bare relative name such as "a.txt" has no parent, so this returns false.
        File parentFile = file.getParentFile();
        return mkDirs(parentFile);
    }

    /**
     * 如果目录不存在则创建目录。
     */
    public static boolean mkDirs(File parentFile) {
        if (parentFile == null) {
            return false;
        }

        // If a regular file sits at that path, the check fails and mkdirs is tried, which then
        // returns false.
        if (parentFile.exists() && parentFile.isDirectory()) {
            return true;
        }

        return parentFile.mkdirs();
    }


}
