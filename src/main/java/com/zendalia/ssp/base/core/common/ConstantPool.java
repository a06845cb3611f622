/*
 * Shared preference keys, switch names and device defaults, plus an ad-type enum that pairs each
 * kind with a numeric code and a Chinese display name. Callers can turn a stored code back into
 * its constant through fromType.
 */
package com.zendalia.ssp.base.core.common;

public interface ConstantPool
{
    public static final String DEFAULT_IMEI     = "000000000000000";
    public static final String DEFAULT_LAC      = "0";
    public static final String DEFAULT_CELLULAR_ID = "0";
    public static final String UA_KEY       = "UA_KEY";
    public static final String LOGO_SWITCH  = "lg_swh";
    public static final String IMEI         = "imei";
    public static final String BRKDWN       = "brkdwn";
    public static final String SSP_SDK      = "SSP_SDK";
    public static final String A_SDK        = "ASDK";
        public static final String SWICH_DWLCONFIRM     = "dwlconfirm";
    public static final String SWICH_UPDATE    = "swich";

    public static enum AdType {
        /**
         * The codes run from 1 to 5 with no repeats, so each code maps back to exactly one
         * constant.
         */
        BANNER ("横幅广告", 1),
        SPLASH ("开屏广告", 2),
        INSERT ("插屏广告", 3),
        NATIVE ("原生广告", 4),
        API ("API广告", 5);

        private String name;
        private int type;

        AdType(String name, int type) {
            this.name = name;
            this.type = type;
        }

        public final String getName() {
            return name;
        }

        public final int getType() {
                return type;
        }

        /**
         * Scans values() in order and returns the first constant with a matching code: 3 gives
         * INSERT, and an unknown code such as 9 gives null.
         */
        public static AdType fromType(int type) {
            AdType[] values = values();
            for (AdType ad : values) {
                if (ad.type == type) {
                    return ad;
                }
            }
            return null;
        }

    }
}
