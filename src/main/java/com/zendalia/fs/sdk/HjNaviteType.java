package com.zendalia.fs.sdk;

/**
 * Function: NativeAd的样式类型。
 */
public class HjNaviteType {

    /**
     * 三张图片类型
     */
    public static final int NATIVE_3IMAGE = 0;

    /**
     * 单张小图类型
     */
    public static final int NATIVE_1IMAGE_SMALL = 1;

    /**
     * 单张大图类型
     */
    public static final int NATIVE_1IMAGE_BIG = 2;

}
