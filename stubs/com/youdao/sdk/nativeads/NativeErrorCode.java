// Stand-in for Youdao's ad SDK (com.youdao.sdk): error codes.
package com.youdao.sdk.nativeads;

public enum NativeErrorCode {
    NETWORK_NO_FILL
}
