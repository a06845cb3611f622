package com.zendalia.ssp.base.dex.update;

import android.content.Context;

import com.zendalia.ssp.base.SdkUtils;
import com.zendalia.ssp.base.dex.DexManager;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.core.ad.task.AbstractAdTask;
import com.zendalia.ssp.base.core.ad.task.BaseRequest;
import com.zendalia.ssp.base.core.ad.task.response.ResponseData;
import com.zendalia.ssp.base.core.common.DeviceInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * @ClassName: DexUpdateTask
 * @Description: 负责下载dex文件
 */
public final class DexUpdateTask extends AbstractAdTask {

    private Context mContext;

    public DexUpdateTask(Context context) {
        mContext = context;
    }

    @Override
    public void onResponse(ResponseData data) throws Exception {
        File tempDex = null;
        String sdcardPath = SdkUtils.getSdcardAppDir();
        String filePath = sdcardPath + DexManager.TEMP_DEX_DIR;
        File sdcardDir = new File(sdcardPath);
        if ((sdcardDir.exists() && sdcardDir.isDirectory()) || sdcardDir.mkdirs()) {
            tempDex = new File(filePath);
            if (!tempDex.exists() && !tempDex.createNewFile()) {
                Logger.error("为dex包创建文件对象时失败，中断任务");
                tempDex = null;
            }
        } else {
            Logger.error("为自升级dex包创建目录时失败，中断任务");
        }
        if (tempDex == null) {
            return;
        }
        BufferedInputStream in = null;
        BufferedOutputStream os = null;
        try {
            in = new BufferedInputStream(data.getInputStream());
            os = new BufferedOutputStream(new FileOutputStream(tempDex));
            // 开始下载dex
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                os.write(buffer, 0, count);
            }
        } finally {
            SdkUtils.closeQuietly(in, os);
        }
        // 对下载的dex进行校验
        DexManager.getInstance(mContext);
        if (DexManager.verifyDexFile(tempDex)) {
            installDex();
        } else {
            Logger.error("下载的dex文件和服务器返回的MD5不匹配，任务中断");
        }
    }

    @Override
    protected BaseRequest createTask() {
        return new DexDownloadRequest();
    }

    @Override
    public void process() {
        if (!com.zendalia.ssp.base.util.SdkUtils.getAdInfoPrefs().getBoolean("dex_need_update", false)) {
            Logger.error("自升级开关 关闭");
            return;
        }
        // 判断当前dex文件是否可用
        if (DexManager.getInstance(mContext).isDexReady()) {
            Logger.info("dex文件处于正常状态");
        } else {
            // 当sd卡目录下存有新的dex但dex文件还没准备好，则通过sd卡目录下的dex文件校验
            DexManager.getInstance(mContext);
            File tempDexFile = new File(SdkUtils.getSdcardAppDir() + DexManager.TEMP_DEX_DIR);
            if (DexManager.verifyDexFile(tempDexFile)) {
                installDex();
            } else {
                super.process();
            }
        }
    }

    @Override
    public void onNetworkError() {
        Logger.trace("----- onNetworkError -----");
    }

    @Override
    public void onFailed(String eroMsg, int erroCode) {
        Logger.trace("----- onErrorReceived -----");
        Logger.trace("----- eroCode : " + erroCode);
        Logger.trace("----- eroMsg : " + eroMsg);
    }


    private void installDex() {
        File tempDexFile = new File(SdkUtils.getSdcardAppDir() + DexManager.TEMP_DEX_DIR);
        if (!tempDexFile.exists()) {
            Logger.error("dex临时文件不存在,任务中断");
            return;
        }
        // 移除旧的dex并将新的dex拷贝到dex目录下
        File oldDexFile = new File(mContext.getDir("dex", Context.MODE_PRIVATE).getAbsolutePath() + DexManager.DEX_DIR);
        if (oldDexFile.exists()) {
            if (!oldDexFile.delete()) {
                Logger.error("旧的dex文件无法被删除,任务中断");
                return;
            }
        }
        BufferedInputStream in = null;
        BufferedOutputStream os = null;
        try {
            in = new BufferedInputStream(new FileInputStream(tempDexFile));
            os = new BufferedOutputStream(new FileOutputStream(oldDexFile));

            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
            os.flush();
            if (DexManager.getInstance(mContext).isDexReady()) {
                String sdkVersionAfterUpdate = com.zendalia.ssp.base.util.SdkUtils.getAdInfoPrefs().getString("dex_vr", DeviceInfo.sdkVersion);
                Logger.debug("当前dex升级后版本号 : " + sdkVersionAfterUpdate);
                com.zendalia.ssp.base.util.SdkUtils.getAdInfoPrefs().edit().putString("sdk_version", sdkVersionAfterUpdate).putBoolean("dex_need_update", false).commit();
                DexManager.getInstance(mContext).loadDex();
            } else {
                Logger.error("dex文件处于异常状态,任务中断");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            SdkUtils.closeQuietly(in, os);
        }
    }
}
