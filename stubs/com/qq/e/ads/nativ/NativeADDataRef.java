// Stand-in for Tencent's ad SDK (com.qq.e): one native ad's data (the project reads no member).
package com.qq.e.ads.nativ;

public interface NativeADDataRef {
}
