/*
 * Plain flag holder; new instances turn showLogo and dwlConfirm on and leave the others false.
 */
package com.zendalia.ssp.base.core.config;

public final class SwitchConfig {
    boolean debugMode;
    boolean dwlConfirm;
    public boolean cacheEnabled;
    public boolean autoRefresh;
    public boolean showLogo;
    
    public SwitchConfig() {
        showLogo = true;
        dwlConfirm = true;
    }
}
