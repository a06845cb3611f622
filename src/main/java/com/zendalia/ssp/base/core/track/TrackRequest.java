/*
 * Sends a GET-style request with an empty body for each URL in a set, one after another. The same
 * object is reused: run swaps in a new PageState per URL before calling the base run, and getUrl
 * and configureConnection read from it. isLast tells the callbacks whether the URL being handled
 * is the final one.
 */
package com.zendalia.ssp.base.core.track;

import android.text.TextUtils;

import com.zendalia.ssp.base.core.ad.thread.Task.TaskMode;
import com.zendalia.ssp.base.core.ad.task.BaseRequest;
import com.zendalia.ssp.base.core.cache.state.PageState;

import java.net.HttpURLConnection;
import java.util.Set;

/**
 *监播上报
 *
 */
final class TrackRequest extends BaseRequest {
	private Set<String> urls;
	/**
	 * Becomes true just before the final URL is sent and then stays true.
	 */
	private boolean isLastUrl;

	TrackRequest(Set<String> urls) {
		super(RequestType.TRACK);
		this.isLastUrl = false;
		this.urls = urls;
		init();
	}

	@Override
	public final int getPriority() {
		return TaskMode.ONE_TIME;
	}

	@Override
	protected final byte[] getBody() {
		return new byte[0];
	}

	@Override
	protected final String getUrl() {
		// The URL of the entry that run is currently sending.
		return this.pageState.url;
	}

	@Override
	protected final void configureConnection(HttpURLConnection httpURLConnection) {
		if (!TextUtils.isEmpty(pageState.host)) {
			// A non-empty host replaces the Host header for this request.
			httpURLConnection.setRequestProperty("Host", pageState.host);
		}
	}

	@Override
	public final String getName() {
		return getClass().getSimpleName();
	}

	@Override
	public final void run() {
		// For example, with 3 URLs the flag is set when index reaches 3, so only callbacks for the
		// third request see isLast return true. An empty set sends nothing.
		int count = urls.size();
		int index = 0;
		for (String url : urls) {
			this.pageState = new PageState();
			this.pageState.url = url.trim();
			index++;
			if (index == count) {
				isLastUrl = true;
			}
			super.run();
		}
	}

	final boolean isLast() {
		return isLastUrl;
	}
}
