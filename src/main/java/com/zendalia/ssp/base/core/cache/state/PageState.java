/*
 * Mutable holder of a URL, host, integer position and string list; the list starts null.
 */
package com.zendalia.ssp.base.core.cache.state;

import java.util.ArrayList;

public final class PageState
{
    public PageState()
    {
        url = "";
        host = "";
        position = 0;
    }

    public ArrayList<String> entries;
    public String url;
    public String host;
    public int position;
}
