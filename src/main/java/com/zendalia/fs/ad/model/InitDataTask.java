/*
 * Describes the init-config request for the task framework. InitResponseHandler creates it, and
 * its URL joins the environment's initConfig endpoint with a freshly signed query.
 */
package com.zendalia.fs.ad.model;

import com.evnodor.ProxyCacheUtils;
import com.zendalia.fs.config.RequestSigner;
import com.zendalia.fs.config.UrlFileNamer;
import com.zendalia.fs.task.BaseRequestTask;
import com.zendalia.fs.task.TaskPriority;
import com.zendalia.fs.task.TaskType;

/**
 * Description: 初始化配置 task
 *
 */
 
public final class InitDataTask extends BaseRequestTask {

    public InitDataTask() {
        super(ProxyCacheUtils.getContext());
    }

    @Override
    public String getURL() {
        String url = UrlFileNamer.getInitConfigUrl();
        String query = RequestSigner.buildSignedQuery();

        // The base URL already ends in "?", so the signed query is appended directly. It is
        // rebuilt on every call, so each request carries a new timestamp and signature.
        return url + query;
    }

    @Override
    protected int getType() {
        return TaskType.TYPE_FIRST;
    }

    @Override
    public int getPriority() {
        return TaskPriority.PRIORITY_QUEUED;
    }

    @Override
    public String getName() {
        return "InitDataTask";
    }
}
