/*
 * Stream helpers: wrapping a raw stream according to its content encoding, reading it all as UTF-8
 * text, closing streams without throwing, and turning an exception and its causes into one string.
 * openDecodedStream and readText are meant to be chained, with readText taking ownership of the
 * stream and closing it whether or not reading succeeds.
 */
package com.zendalia.fs.ad.util;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Io Utils
 */
public final class IoUtils {

    static {
        char[] hexDigits = {'0', '1', '2', '3', '4', '5',
                '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        try {
            MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            System.out.println("Ex");
        }
    }

    /**
     * Opens possibly encoded stream (gzip, deflate, etc).
     *
     * @param inputStream is
     * @param encoding    "gzip", "deflate", other values are silently regarded as "no encoding" (or raw data).
     * @return input stream.
     */
    public static BufferedInputStream openDecodedStream(InputStream inputStream, String encoding)
            throws IOException {
        // A null or empty encoding means raw data, the same as any unrecognised value.
        if (TextUtils.isEmpty(encoding)) {
            return new BufferedInputStream(inputStream);
        } else {
            // Case-insensitive, so "GZIP" and "gzip" both select gzip decoding.
            if (encoding.toLowerCase().equals("gzip")) {
                // The GZIPInputStream constructor reads the gzip header at once, so a body that is
                // not gzip throws an IOException here rather than on the first read.
                GZIPInputStream gis = new GZIPInputStream(inputStream);
                return new BufferedInputStream(gis);
            } else if (encoding.toLowerCase().equals("deflate")) {
                // InflaterInputStream expects zlib-wrapped deflate data, header included.
                InflaterInputStream iis = new InflaterInputStream(inputStream);
                return new BufferedInputStream(iis);
            } else {
                return new BufferedInputStream(inputStream);
            }
        }
    }

    /**
     * Returns null for null input or on a read error; otherwise the whole text with line breaks
     * dropped, so "a\nb" becomes "ab". Each line is also logged at info level, and the stream is
     * closed in every case.
     */
    public static String readText(BufferedInputStream bufferedInputStream) {
        String result = null;
        StringBuilder sb = null;
        BufferedReader br = null;
        if (bufferedInputStream != null) {
            try {
                sb = new StringBuilder();
                br = new BufferedReader(new InputStreamReader(bufferedInputStream, "UTF-8"));
                String line;
                while ((line = br.readLine()) != null) {
                    Logger.info(line);
                    sb.append(line);
                }
                result = new String(sb);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                closeQuietly(bufferedInputStream);
                closeQuietly(br);
            }
        }
        return result;
    }

    /**
     * Close errors are printed and swallowed so cleanup in a finally block cannot replace the real
     * result or exception.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * stackTrace to String
     */
    public static String stackTraceToString(final Throwable e) {

        StringBuffer sb = new StringBuffer();
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        Throwable cause = e.getCause();
        // Appends the full trace of each cause in the chain after the main trace, stopping when
        // getCause returns null.
        while (cause != null) {
            cause.printStackTrace(pw);
            cause = cause.getCause();
        }

        // Closing flushes the PrintWriter into sw before its text is read.
        pw.close();
        sb.append(sw.toString());

        return sb.toString();
    }
}
