// Stand-in for Tencent's ad SDK (com.qq.e): the banner size.
package com.qq.e.ads.banner;

public enum ADSize {
    BANNER
}
