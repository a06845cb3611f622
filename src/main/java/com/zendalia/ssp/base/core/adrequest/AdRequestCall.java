/*
 * Builds the GET request for one ad slot. getUrl serializes the request parameters to JSON,
 * encrypts the JSON with the configured key, URL-encodes the result into the ad URL template and
 * appends the common parameters. The request sends an empty body and adds no connection settings.
 */
package com.zendalia.ssp.base.core.adrequest;

import com.zendalia.ssp.base.SdkUtils;
import com.zendalia.ssp.base.core.ad.thread.Task.TaskMode;
import com.zendalia.ssp.base.core.ad.task.AbstractAdTask;
import com.zendalia.ssp.base.core.ad.task.BaseRequest;
import com.zendalia.ssp.base.core.request.json.RequestJsonBuilder;
import com.zendalia.ssp.base.core.request.json.RequestParams;
import com.zendalia.ssp.base.util.CodecUtils;
import com.zendalia.ssp.base.util.Config;
import com.zendalia.ssp.base.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 *  广告请求任务
 */
final class AdRequestCall extends BaseRequest {
	private RequestParams adParameter;

	AdRequestCall(RequestParams adParameter) {
		super(RequestType.GET);
		this.adParameter = adParameter;
	}

	@Override
	public final int getPriority() {
		return TaskMode.KEYED;
	}

	@Override
	public final String getName() {
		// The slot id goes into the name, for example "AdRequestCall  :  " followed by the id.
		return getClass().getSimpleName() + "  :  " + adParameter.slotId;
	}

	@Override
	protected final String getUrl() throws UnsupportedEncodingException {
		String content;
		try {
			String requestData = RequestJsonBuilder.build(adParameter);
			Logger.debug("  request json  :  " + requestData);
			content = CodecUtils.encrypt(Config.getKey(),requestData);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		// SdkUtils.getAdUrl() is used as a format string, and its placeholder receives the encoded
		// ciphertext.
		String urlParams = String.format(SdkUtils.getAdUrl(), URLEncoder.encode(content, "UTF-8"));
		String url = urlParams + AbstractAdTask.buildCommonParams();
		return url;
	}

	@Override
	protected final byte[] getBody() {
		return new byte[0];
	}

	@Override
	protected final void configureConnection(HttpURLConnection conn) {
	}
}
