/*
 * Ad request context for one error report; ErrorReporter fills errorCode and errorMsg and writes
 * every field into the JSON.
 */
package com.zendalia.ssp.base.core.report.error;

import com.zendalia.ssp.base.core.common.ConstantPool;

public final class ErrorInfo {
    public String responseId;
    public String appId;
    public String adSlotId;
    public ConstantPool.AdType adType;
    public long requestTime;
    public long returnTime;
    int errorCode;
    String errorMsg;
}
