package com.dralafen.policy;

import java.io.File;
import java.io.IOException;

/**
 * 文件访问器
 */
public interface FileVisitor {

    /**
     * 接受参数文件
     */
    void accept(File file) throws IOException;

}
