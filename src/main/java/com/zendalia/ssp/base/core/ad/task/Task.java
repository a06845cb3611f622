/*
 * Outcome callbacks for a task: network error, response data, or coded failure.
 */
package com.zendalia.ssp.base.core.ad.task;

import com.zendalia.ssp.base.core.ad.task.response.ResponseData;

interface Task {

    void onNetworkError();

    void onResponse(ResponseData rd) throws Exception;

    void onFailed(String errorMsg, int errorCode);
}
