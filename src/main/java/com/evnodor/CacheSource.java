/*
 * Contract for a byte cache that is filled by appending with write, read back from any position
 * with read, then marked complete with complete and released with close.
 */
package com.evnodor;

public interface CacheSource {

    /**
     * 从缓存的pos位置起读取数据到buffer,返回实际读取到的长度
     */
    int read(byte[] buffer, long pos) throws ProxyException;

    /**
     * 将buf中的length个byte写入缓存
     */
    void write(byte[] buf, int length) throws ProxyException;

    /**
     * 返回可用的长度
     */
    int available() throws ProxyException;

    /**
     * 关闭缓存
     */
    void close() throws ProxyException;

    /**
     * 标记缓存完成
     */
    void complete() throws ProxyException;

    /**
     * 是否下载完成
     */
    boolean isCompleted();

}
