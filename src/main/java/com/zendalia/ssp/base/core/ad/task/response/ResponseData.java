/*
 * Wraps the live connection and status code of one answer so a task can read its headers and body;
 * nothing is buffered, so reading must happen before the connection is disconnected.
 */
package com.zendalia.ssp.base.core.ad.task.response;

import com.zendalia.ssp.base.util.SdkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * One HTTP answer, read from the connection that BaseRequest made.
 */
public final class ResponseData {

    private HttpURLConnection connection;
    private int code;

    public ResponseData(HttpURLConnection connection, int code) {
        this.connection = connection;
        // When built by BaseRequest, code is never -1.
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public HttpURLConnection getConnection() {
        return connection;
    }

    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }

    /**
     * The Content-Length header, or -1 when the server sent none.
     */
    public long getLength() {
        String length = connection.getHeaderField("Content-Length");
        // A header that is not a number makes parseLong throw NumberFormatException.
        return length == null ? -1 : Long.parseLong(length.trim());
    }

    /**
     * The body as UTF-8 text, unpacked first when Content-Encoding is gzip or deflate.
     */
    public String getString() throws Exception {
        return SdkUtils.readStreamToString(SdkUtils.wrapEncodedStream(getInputStream(), connection.getContentEncoding()));
    }
}
