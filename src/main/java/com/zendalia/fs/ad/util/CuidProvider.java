/*
 * Returns a per-install device identifier by trying, in order, a private preferences cache, an
 * encrypted backup file under the app's external storage directory and a system settings entry,
 * and creating a new one only when all three give an empty value. The result is kept in a static
 * field, so later calls in the same process skip every lookup. A newly created identifier is
 * written to all three stores, and one recovered from the backup file is copied into system
 * settings. Context, paths, permissions and device values all come from ProxyCacheUtils.
 */
package com.zendalia.fs.ad.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.evnodor.ProxyCacheUtils;
import com.zendalia.ssp.base.util.Base64;
import com.zendalia.ssp.base.util.CodecUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.UUID;

/**
 * CUID 获取和管理
 */
public final class CuidProvider {
    /**
     * Process-wide cache of the identifier; null or empty means not yet resolved, and each lookup
     * step below runs only while it is still empty.
     */
    private static String cachedCuid;

    /**
     * Each store is tried only when every earlier one gave an empty value. For example, with no
     * cached preference but a readable backup file, the file value is returned and copied into
     * system settings, and system settings are never read.
     */
    public static String getCuid() {
        if (TextUtils.isEmpty(cachedCuid)) {
            cachedCuid = ProxyCacheUtils.getContext().getSharedPreferences("hj_cuid_cache", Context.MODE_PRIVATE).getString("hj_cuid_cache", "");
        }

        if (TextUtils.isEmpty(cachedCuid)) {
            cachedCuid = readCuidFromSdcard();
            if (!TextUtils.isEmpty(cachedCuid)) {
                Logger.debug("<<< Get CUID from ext : " + cachedCuid);
                // The recovered value goes into system settings only; it is not written to the
                // preferences cache here, so the next process start reads the backup file again.
                writeCuidToSettings("com.zendalia.stub.cuid.20140311.v1", cachedCuid);
            }
        }

        if (TextUtils.isEmpty(cachedCuid)) {
            // Settings.System.getString returns null for an absent key; TextUtils.isEmpty treats
            // null as empty, so creation then proceeds.
            cachedCuid = readCuidFromSystem();
        }

        if (TextUtils.isEmpty(cachedCuid)) {
            Logger.debug("**** createCuid ****");
            String cuid = "";
            String imei = ProxyCacheUtils.getImei(0);
            String androidId = ProxyCacheUtils.getAndroidId();
            String simSN = "";
            if (TextUtils.isEmpty(simSN)) {
                String uuid = UUID.randomUUID().toString();
                Logger.debug("uuid: " + uuid);
                // The random UUID makes each created identifier different even on the same device
                // with the same IMEI and Android ID.
                String cuidRaw = imei + androidId + uuid;
                cuid = CodecUtils.hash(cuidRaw);
                Logger.debug("CUID-generated: " + cuid);
                // Written to system settings before the file and preferences; writeCuidToSettings
                // does nothing without the WRITE_SETTINGS permission.
                writeCuidToSettings("com.zendalia.stub.cuid.20140311.v1", cuid);
                if (!TextUtils.isEmpty(cuid)) {
                    BufferedWriter writer = null;
                    String sdAppDirPath = ProxyCacheUtils.getSdAppDirPath();
                    try {
                        boolean existSdCard = false;
                        if (!TextUtils.isEmpty(sdAppDirPath)) {
                            File dir = new File(sdAppDirPath);
                            // A plain file at the directory path would stop mkdirs from creating
                            // the directory, so it is deleted first.
                            if (dir.exists() && !dir.isDirectory()) {
                                if (dir.delete()) {
                                    Logger.debug("文件删除成功");
                                } else {
                                    Logger.warn("文件删除失败");
                                }
                            }
                            if (dir.exists()) {
                                existSdCard = true;
                            } else {
                                if (dir.mkdirs()) {
                                    Logger.debug("创建" + sdAppDirPath + "   成功");
                                    existSdCard = true;
                                } else {
                                    Logger.debug("创建" + sdAppDirPath + "   失败");
                                    existSdCard = false;
                                }
                            }
                        }
                        if (existSdCard) {
                            // Uses the same relative path that readCuidFromSdcard reads, and
                            // mkdirs creates the intermediate folder if needed.
                            File f = new File(sdAppDirPath, "zendalia/.cuid");
                            f.getParentFile().mkdirs();
                            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f, false), "UTF-8"));
                            // Encrypted with the same two arguments that readCuidFromSdcard passes
                            // to decrypt, then Base64 encoded as one line; changing either side
                            // alone makes existing backups undecodable, which the reader catches
                            // and turns into an empty value.
                            byte[] encrypted = CodecUtils.encrypt("CHANGE_ME_KEY_16", "CHANGE_ME_KEY_16", cuid.getBytes("UTF-8"));
                            String encodedData = Base64.encode(encrypted, "UTF-8");
                            Logger.debug(">>> Write encoded ：\r\n" + encodedData);
                            writer.write(encodedData);
                            writer.flush();
                            ProxyCacheUtils.closeQuietly(writer);
                        }
                    } catch (IOException e) {
                        // Write and encode failures are only logged; the identifier is still
                        // stored in preferences below and returned.
                        Logger.warn("Write sdcard backup fail!\r\n" + e);
                    } catch (Exception e) {
                        Logger.warn("Encode sdcard backup fail!\r\n" + e);
                    } finally {
                        ProxyCacheUtils.closeQuietly(writer);
                    }
                }
                // commit writes synchronously, so this first-checked store holds the value before
                // the method returns.
                SharedPreferences.Editor editor = ProxyCacheUtils.getContext().getSharedPreferences("hj_cuid_cache", Context.MODE_PRIVATE).edit();
                editor.putString("hj_cuid_cache", cuid);
                editor.commit();
            }
            cachedCuid = cuid;
        }
        return cachedCuid;
    }

    /**
     * Returns an empty string when the read throws, or null when the key is absent; the caller
     * treats both as empty.
     */
    private static String readCuidFromSystem() {
        String cuid = "";
        try {
            cuid = Settings.System.getString(ProxyCacheUtils.getContext().getContentResolver(), "com.zendalia.stub.cuid.20140311.v1");
            Logger.debug("<<< Try to get CUID from sys : " + cuid);
        } catch (Exception e) {
            Logger.warn("Settings.System.getString or putString failed" + e);
        }
        return cuid;
    }

    private static String readCuidFromSdcard() {
        // Reading the backup is gated on the WRITE_EXTERNAL_STORAGE grant; without it the backup
        // is skipped and an empty string is returned.
        if (!ProxyCacheUtils.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            Logger.error("从外部存储获取CUID失败" + "   没有权限");
            return "";
        }
        String cuid = "";
        File file = new File(ProxyCacheUtils.getSdAppDirPath(), "zendalia/.cuid");
        BufferedReader br = null;
        String line = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            StringBuilder data = new StringBuilder();
            // Lines are joined without separators, which matches the single Base64 line that
            // getCuid writes.
            while ((line = br.readLine()) != null) {
                data.append(line);
            }
            String encodedData = data.toString();
            // A blank or whitespace-only file yields an empty result instead of a decode attempt.
            if (!TextUtils.isEmpty(encodedData.trim())) {
                byte[] encrypted = Base64.decode(encodedData.getBytes("UTF-8"));
                byte[] decrypted = CodecUtils.decrypt("CHANGE_ME_KEY_16", "CHANGE_ME_KEY_16", encrypted);
                cuid = new String(decrypted, "UTF-8");
            }
        } catch (FileNotFoundException e) {
            // A missing file is the normal first-run case; this and any other read or decrypt
            // failure all return the empty string.
            Logger.debug("No sdcard backup found!");
        } catch (IOException e) {
            Logger.warn("Read sdcard backup fail!\r\n" + e);
        } catch (Exception e) {
            Logger.warn("Decode sdcard backup fail!\r\n" + e);
        } finally {
            ProxyCacheUtils.closeQuietly(br);
        }
        return cuid;
    }

    private static void writeCuidToSettings(String key, String cuid) {
        Context ctx = ProxyCacheUtils.getContext();
        // Without WRITE_SETTINGS granted, the write is skipped without any log.
        boolean hasWriteSettingsPermission = (ctx.checkCallingOrSelfPermission("android.permission.WRITE_SETTINGS") == PackageManager.PERMISSION_GRANTED);
        if (hasWriteSettingsPermission) {
            try {
                Settings.System.putString(ctx.getContentResolver(), key, cuid);
            } catch (Exception e) {
                Logger.warn("Settings.System.getString or putString failed" + e);
            }
        }
    }
}
