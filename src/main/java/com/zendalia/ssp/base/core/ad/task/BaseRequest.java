/*
 * Runs one HTTP exchange for an ad task, trying the mapped hosts of the URL in turn until one
 * answers. Subclasses supply the URL, the body and connection settings. run() picks POST for POST
 * and CRASH_UPLOAD and GET for the other types, writes the body, and hands the live connection,
 * wrapped in ResponseData, to the task. setTask must be called before run, because every outcome
 * is reported to that task. pageState is created only by init.
 */
package com.zendalia.ssp.base.core.ad.task;

import com.zendalia.ssp.base.core.ad.task.response.ResponseData;
import com.zendalia.ssp.base.core.ad.thread.Task;
import com.zendalia.ssp.base.core.cache.state.PageState;
import com.zendalia.ssp.base.core.hostmapping.HostMappingManager;
import com.zendalia.ssp.base.util.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * One HTTP request run on a thread; its answer goes to the AbstractAdTask set with setTask.
 */
public abstract class BaseRequest implements Task {

    public enum RequestType {
        GET, POST, DEX_UPDATE, CRASH_UPLOAD, TRACK
    }

    private RequestType requestType;
    private AbstractAdTask task;
    protected PageState pageState;

    public BaseRequest(RequestType requestType) {
        this.requestType = requestType;
    }

    protected void init() {
        pageState = new PageState();
    }

    public final void setTask(AbstractAdTask task) {
        this.task = task;
    }

    protected abstract String getUrl() throws Exception;

    protected abstract byte[] getBody();

    protected abstract void configureConnection(HttpURLConnection connection);

    /**
     * Tries the mapped hosts of the URL's host in order (the URL itself when there are none),
     * sending the original host as Host. The first HTTP answer goes to task.onResponse; when no host
     * answers, task.onNetworkError(); a bad URL, an unreadable answer or onResponse throwing, task.onFailed.
     */
    @Override
    public void run() {
        URL url;
        ArrayList<URL> targets = new ArrayList<URL>();
        try {
            url = new URL(getUrl());
            ArrayList<String> hosts = HostMappingManager.getInstance().getHostList(url.getHost());
            if (hosts == null || hosts.isEmpty()) {
                targets.add(url);
            } else {
                for (String host : hosts) {
                    // Keeps protocol, port and path with query, changing only the host; a port of
                    // -1 stays the scheme's default.
                    targets.add(new URL(url.getProtocol(), host, url.getPort(), url.getFile()));
                }
            }
        } catch (Exception e) {
            task.onFailed(e.toString(), -1);
            return;
        }
        boolean post = requestType == RequestType.POST || requestType == RequestType.CRASH_UPLOAD;
        for (URL target : targets) {
            HttpURLConnection conn = null;
            int code = -1;
            try {
                conn = (HttpURLConnection) target.openConnection();
                // Compared by reference: only URLs built from mapped hosts differ from url, and
                // they carry the original name as Host so the server can still route by it.
                if (target != url) {
                    conn.setRequestProperty("Host", url.getHost());
                }
                conn.setRequestMethod(post ? "POST" : "GET");
                configureConnection(conn);
                // Output must be enabled before connect, so this comes after configureConnection
                // but before the stream is opened.
                conn.setDoOutput(post);
                conn.connect();
                if (post) {
                    byte[] body = getBody();
                    OutputStream os = conn.getOutputStream();
                    // A null body is sent as zero bytes.
                    os.write(body == null ? new byte[0] : body);
                    os.close();
                }
            } catch (IOException e) {
                Logger.warn(getName() + "  cannot reach " + target + "  :  " + e);
                if (conn != null) {
                    conn.disconnect();
                }
                continue;
            }
            try {
                code = conn.getResponseCode();
                // getResponseCode gives -1 when the reply is not valid HTTP; throwing routes that
                // to onFailed instead of onResponse.
                if (code == -1) {
                    throw new IOException("not a valid HTTP answer");
                }
                // ResponseData reads from conn itself, so onResponse must read everything it needs
                // before returning, because the finally disconnects right after.
                task.onResponse(new ResponseData(conn, code));
            } catch (Exception e) {
                Logger.error(getName() + "  " + Logger.stackTraceToString(e));
                task.onFailed(e.toString(), code);
            } finally {
                conn.disconnect();
            }
            // Once one host has answered, the remaining hosts are not tried, even when onFailed
            // was called.
            return;
        }
        // Reached only when every target failed with an IOException.
        task.onNetworkError();
    }
}
