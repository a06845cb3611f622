/*
 * Holds the process-wide init state: RequestSigner.init sets 1, and InitResponseHandler sets 2 or
 * 3.
 */
package com.zendalia.fs.ad.model;

/**
 * sdk状态码
 */
 
public final class SdkStatus {
   //初始化状态
    public static int status = 0;
    public static int mode = 1;
    /**
     * 初始化状态的取值
     0 未初始化
     1 正在初始化
     2 初始化完毕
     3 初始化失败
     */
}
