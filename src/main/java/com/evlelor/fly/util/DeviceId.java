/*
 * Produces a device identifier and caches it in the static id for the life of the process. When an
 * Android ID is present, the identifier is a UUID built from the hash codes of that ID and the MAC
 * address. Otherwise it reconciles a seed file on external storage with one in the app's files
 * directory, keeps the two in step, and falls back to a freshly computed seed. computeDeviceID
 * hashes Build fields plus the serial with md5, or uses a random UUID when the serial cannot be
 * used.
 */
package com.evlelor.fly.util;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.RequiresPermission;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.Utils;
import com.blankj.utilcode.util.DeviceUtils;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * <pre>
 *     desc   : 手机id
 * </pre>
 */
public class DeviceId {
    /**
     * Stays null until a non-empty result is produced; the "" failure result is not cached, so the
     * next call tries again.
     */
    static String id;

    @RequiresPermission(allOf = {android.Manifest.permission.ACCESS_WIFI_STATE,
            android.Manifest.permission.INTERNET, android.Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public static String getDeviceId() {
        //使用缓存的 ID，避免多次读取磁盘
        if (id != null) {
            return id;
        }
        //优先使用系统提供的标识生成 ID
        String androidId = DeviceUtils.getAndroidID();
        // When the Android ID is non-empty, the ID comes from the two hash codes alone and no seed
        // files are read or written.
        if (!TextUtils.isEmpty(androidId)) {
            String macAddress = DeviceUtils.getMacAddress();
            // Each int hash code is widened to a long half of the UUID; for example hash codes 1
            // and 2 give 00000000-0000-0001-0000-000000000002.
            UUID deviceUuid = new UUID(androidId.hashCode(), macAddress.hashCode());
            id = deviceUuid.toString();
            return id;
        }
        //从文件读取 ID
        String ret = null;
        String seed = null;
        try {
            // Computed before any file access so the catch block below can still fall back to it.
            seed = computeDeviceID();
            File extraSeedFile = new File(getSeedDir(), ".happyseed.device");
            String extraSeed = null;
            // The external copy is preferred as the stored seed.
            if (extraSeedFile.exists()) {
                extraSeed = FlyFileUtils.readFileToString(extraSeedFile, "utf-8");
            }
            File seedFile = new File(Utils.getApp().getFilesDir(), ".happyseed.device");
            // If the external seed is missing, the internal one is copied out to external storage.
            // If the external seed exists, an absent internal file is filled from it. When both
            // exist and differ, the internal value wins and overwrites the external file.
            if (extraSeed == null) {
                if (seedFile.exists()) {
                    try {
                        extraSeed = FlyFileUtils.readFileToString(seedFile, "utf-8");
                        if (extraSeedFile.exists() || extraSeedFile.createNewFile()) {
                            FlyFileUtils.writeStringToFile(extraSeedFile, extraSeed, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (!seedFile.exists()) {
                    try {
                        seedFile.createNewFile();
                        FlyFileUtils.writeStringToFile(seedFile, extraSeed, false);
                    } catch (Exception e) {
                        //忽略写入失败
                    }
                } else {
                    try {
                        String seedStr = FlyFileUtils.readFileToString(seedFile, "utf-8");
                        if (!seedStr.equals(extraSeed)) {
                            FlyFileUtils.writeStringToFile(extraSeedFile, seedStr, false);
                            extraSeed = seedStr;
                        }
                    } catch (Exception e) {
                        //忽略读写失败
                    }
                }
            }
            // A stored seed is accepted only if its length matches the fresh one. An md5 seed is
            // 32 characters and a random UUID is 36, so a stored md5 is replaced on a run where
            // the serial is unusable.
            if (!TextUtils.isEmpty(extraSeed) && (seed.length() == extraSeed.length())) {
                id = extraSeed;
                return id;
            } else {
                //文件中 ID 为空或者无效，那么就使用新生成的
                ret = seed;
                try {
                    if (!extraSeedFile.exists()) {
                        if (extraSeedFile.createNewFile()) {
                            FlyFileUtils.writeStringToFile(extraSeedFile, ret, false);
                        }
                    } else {
                        FlyFileUtils.writeStringToFile(extraSeedFile, ret, false);
                    }
                } catch (Exception e) {
                    //忽略写入失败
                }
                try {
                    if (!seedFile.exists()) {
                        if (seedFile.createNewFile()) {
                            FlyFileUtils.writeStringToFile(seedFile, ret, false);
                        }
                    } else {
                        FlyFileUtils.writeStringToFile(seedFile, ret, false);
                    }
                } catch (Exception e) {
                    //忽略写入失败
                }
                id = ret;
                return id;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Reached, for example, when the external seed file cannot be created; the seed is
            // then kept only in the internal file.
            if (seed != null) {
                File seedFile = new File(Utils.getApp().getFilesDir(), ".happyseed.device");
                try {
                    if (!seedFile.exists()) {
                        if (seedFile.createNewFile()) {
                            FlyFileUtils.writeStringToFile(seedFile, seed, false);
                        }
                    } else {
                        FlyFileUtils.writeStringToFile(seedFile, seed, false);
                    }
                    id = seed;
                    return id;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Reached only when no seed could be computed or stored; the caller gets an empty string.
        return "";
    }

    private static File getSeedDir() {
        String dir = Environment.getExternalStorageDirectory() + File.separator + ".happyseed";
        File ret = new File(dir);
        if (!ret.exists()) {
            ret.mkdirs();
        }
        return ret;
    }

    private static String computeDeviceID() {
        String hostID = "35" +
                Build.BOARD + Build.BRAND +
                Build.DEVICE + Build.DISPLAY +
                Build.HOST + Build.ID +
                Build.MANUFACTURER + Build.MODEL +
                Build.PRODUCT + Build.TAGS +
                Build.TYPE + Build.USER;

        try {
            // A null field value makes toString throw, which the catch turns into a random UUID.
            String serial = Build.class.getField("SERIAL").get(null).toString();
            if (serial == null || serial.length() == 0
                    || serial.equalsIgnoreCase("unknown") || serial.equalsIgnoreCase("ZX1G42CPJD")) {
                // A random UUID differs on every call, so a stable identifier depends on the seed
                // files above.
                return UUID.randomUUID().toString();
            }
            return md5(hostID + serial);
        } catch (Exception e) {
            return UUID.randomUUID().toString();
        }
    }

    /**
     * 32位md5加密
     */
    public static String md5(String string) {
        // Null or empty input gives "" without hashing.
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        MessageDigest md5 = null;
        String md5Str = "";
        try {
            md5 = MessageDigest.getInstance("MD5");
            // Uses the platform default charset, so non-ASCII input may hash differently across
            // devices with other defaults.
            byte[] bytes = md5.digest(string.getBytes());
            for (byte b : bytes) {
                int val = b & 0xff;
                String str = Integer.toHexString(val);
                // Pads single-digit values so each byte gives two hex characters, for example 0x0a
                // becomes "0a", giving 32 characters for the 16-byte digest.
                if (str.length() == 1) {
                    md5Str += "0";
                }
                md5Str += str;
            }
            return md5Str;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
