/*
 * Runs one ad request and turns its outcome into listener callbacks. process checks the network
 * and the slot id, starts the request through the base class and records timing and slot details
 * in the ErrorInfo. createTask supplies the AdRequestCall that performs the request. onResponse
 * parses the JSON, checks the server error code, stores server switches and timeouts, and builds
 * AdRequest objects. It then checks the first ad for timeout and type match before calling
 * onAdReach or onNativeAdReach. Every failure path goes through showError, which posts onAdError
 * to the main thread.
 */
package com.zendalia.ssp.base.core.adrequest;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;

import com.zendalia.ssp.base.core.ad.callback.AdListener2;
import com.zendalia.ssp.base.core.ad.task.AbstractAdTask;
import com.zendalia.ssp.base.core.ad.task.BaseRequest;
import com.zendalia.ssp.base.core.ad.task.response.ResponseData;
import com.zendalia.ssp.base.core.common.ConstantPool;
import com.zendalia.ssp.base.core.report.error.ErrorInfo;
import com.zendalia.ssp.base.core.track.TrackManager;
import com.zendalia.ssp.base.core.request.json.AdRequest;
import com.zendalia.ssp.base.core.request.json.RequestParams;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.SdkUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 广告请求任务,(执行广告请求,并处理请求返回的结果)
 */
public final class AdRequestTask extends AbstractAdTask {
	private RequestParams mAdParameter;
	private ErrorInfo mErrorInfo;
	private AdListener2 adLoadListener;

	AdRequestTask(RequestParams adParameter, ErrorInfo mErrorInfo, AdListener2 adLoadListener) {
		this.adLoadListener = adLoadListener;
		this.mAdParameter = adParameter;
		this.mErrorInfo = mErrorInfo;
	}

	@Override
	public final void onNetworkError() {
		// Each outcome callback records the return time before it reports anything.
		mErrorInfo.returnTime = System.currentTimeMillis();
		showError("网络异常", -1280);
	}

	@Override
	public final void onFailed(String errorMsg, int errorCode) {
		mErrorInfo.returnTime = System.currentTimeMillis();
		showError(errorMsg, errorCode);
	}

	@Override
	public final void onResponse(ResponseData responseData) throws Exception {
		mErrorInfo.returnTime = System.currentTimeMillis();
		Logger.info(getClass().getSimpleName() + "广告返回:" + Logger.formatTime(mErrorInfo.returnTime));
		ArrayList<AdRequest> list = parseResponse(responseData.getString());
		// A null list means parseResponse has already reported a non-zero error_code or has only
		// logged an empty body, so nothing more is reported here.
		if (null == list) {
			return;
		} else if (list.isEmpty()) {
			showError("广告返回空集合", -7);
		} else {
			// Only the first ad decides the timeout and type checks; native ads still pass the
			// whole list on.
			AdRequest ad = list.get(0);
			// Elapsed time is measured from the requestTime stamped in process. For example,
			// requestTime 1000, now 4500 and loadTimeout 3000 give 3500 >= 3000, so error -2 is
			// reported.
			if (System.currentTimeMillis() - mErrorInfo.requestTime >= ad.loadTimeout) {
				showError(mAdParameter.channel.getName() + "请求超时   ：   " + ad.loadTimeout, -2);
			} else {
				// The server's ad type must equal the requested channel's type. A null from
				// fromType separates unknown types from known but mismatched ones; both are
				// reported as -6.
				if (ad.slotType != mAdParameter.channel.getType()) {
					ConstantPool.AdType adType = ConstantPool.AdType.fromType(ad.slotType);
					if (adType == null) {
						showError("未知 广告类型 ： " + ad.slotType, -6);
					} else {
						showError(adType.getName() + "  无法转换成  " + mAdParameter.channel.getName() + "  展示 ", -6);
					}
				} else {
					if (adLoadListener == null) {
						Logger.debug("回调Listener == null");
						return;
					}
					if (ad.slotType == ConstantPool.AdType.NATIVE.getType()) {
						adLoadListener.onNativeAdReach(list);
					} else {
						adLoadListener.onAdReach(ad);
					}
				}
			}

		}
	}

	@Override
	protected final BaseRequest createTask() {
		return new AdRequestCall(mAdParameter);
	}

	private void showError(final String errorMsg, final int errorCode) {
		// Posting delivers the onAdError callback on the main thread, whichever thread called
		// showError.
		SdkUtils.postToMainThread(new Runnable() {
			@Override
			public final void run() {
				Logger.debug("onAdLoadFailed errorMsg:" + errorMsg);
				Logger.debug("onAdLoadFailed errorCode:" + errorCode);
				onAdError(errorMsg, errorCode);
			}
		});
	}

	@Override
	public final void process() {
		// onStart fires before any check, so a listener sees onStart even when the request is
		// rejected for no network or an empty slot id.
		if (adLoadListener != null) {
			adLoadListener.onStart();
		}
		int type = com.zendalia.ssp.base.util.DeviceInfo.getNetworkType();
		// A network type of -1 counts as no connection and is reported with -1280, the same code
		// onNetworkError uses.
		if (type == -1) {
			showError("无网络", -1280);
			return;
		} else if (TextUtils.isEmpty(mAdParameter.slotId)) {
			showError("广告 id 为空", -1281);
			return;
		}
		super.process();
		// onResponse measures loadTimeout against the requestTime stamped here.
		mErrorInfo.requestTime = System.currentTimeMillis();
		mErrorInfo.adSlotId = mAdParameter.slotId;
		mErrorInfo.appId = mAdParameter.appId;
		mErrorInfo.adType = mAdParameter.channel;
		Logger.info("广告开始请求:" + Logger.formatTime(mErrorInfo.requestTime));
	}

	/**
	 * 广告请求错误
	 */
	public final void onAdError(String errorMsg, int errorCode) {
		if (adLoadListener != null) {
			adLoadListener.onAdError(errorMsg, errorCode);
		}
	}

	/**
	 * Returns null after an empty body or a non-zero error_code; otherwise returns the parsed
	 * list. Missing request_id, error_code, expiration_time, get_ad_in_same_view_interval or adms
	 * throws JSONException to the caller.
	 */
	private synchronized ArrayList<AdRequest> parseResponse(String json) throws JSONException {
		if (TextUtils.isEmpty(json)) {
			Logger.error("json 为空！");
			return null;
		}
		ArrayList<AdRequest> data = new ArrayList<AdRequest>();
		JSONObject jsonObject = new JSONObject(json);
		mErrorInfo.responseId = jsonObject.getString("request_id");
		int businessCode = jsonObject.getInt("error_code");
		// error_code 6 gets its own "no ad" message; any other non-zero code is reported with the
		// raw code.
		if (businessCode == 6) {
			showError("无广告", businessCode);
			return null;
		} else if (businessCode != 0) {
			showError("business_error_code:" + businessCode, businessCode);
			return null;
		}
		long expire = jsonObject.getLong("expiration_time");
		// Server values are in seconds, and only positive ones replace the globals. For example,
		// expiration_time 1800 sets TRACK_EXPIRE_MS to 1800000.
		if (expire > 0) {
			TrackManager.TRACK_EXPIRE_MS = 1000L * expire;
		}
		long timeoutS = jsonObject.getLong("get_ad_in_same_view_interval");
		if (timeoutS > 0) {
			com.zendalia.ssp.base.core.common.DeviceInfo.timeoutMillis = 1000L * timeoutS;
		}
		// Each optional switch has its own try, so a missing key skips only that entry; all
		// collected values are written in one commit.
		SharedPreferences.Editor e = SdkUtils.getAdInfoPrefs().edit();
		try {
			e.putBoolean("dex_update_switch", jsonObject.getInt("swich") == 1);
		} catch (Exception exception) {
			Logger.warn("无自更新开关字段返回");
		}
		try {
			e.putInt("is_report_crash_log_switch", jsonObject.getInt("brkdwn"));
		} catch (Exception exception) {
			Logger.warn("无上报异常开关字段返回");
		}
		try {
			e.putBoolean("dwlconfirm", jsonObject.getInt("dwlconfirm") == 1);
		} catch (Exception exception) {
			Logger.warn("无下载二次确认开关字段返回");
		}
		try {
			e.putBoolean("lg_swh", jsonObject.getInt("lg_swh") == 1);
		} catch (Exception exception) {
			Logger.warn("无logo开关字段返回");
		}
		e.commit();
		JSONArray array = jsonObject.getJSONArray("adms");
		if (array == null) {
			Logger.warn("服务器返回的广告集合为null");
			return data;
		}
		int len = array.length();
		for (int i = 0; i < len; i++) {
			// Entries that are not objects are skipped, so the result can be shorter than adms.
			JSONObject anArray = array.optJSONObject(i);
			if (anArray != null) {
				AdRequest adAll = parseAd(anArray);
				data.add(adAll);
			}
		}
		return data;
	}

	/**
	 * Missing adslot_id, ad_type, interaction_type, w, h, creative_type or clkurl throws
	 * JSONException. The lg, timeout and dplk groups only log a warning when absent.
	 */
	private static AdRequest parseAd(JSONObject jsonObject) throws JSONException {
		AdRequest ad = new AdRequest();
		String mAdSlotId = jsonObject.getString("adslot_id");
		ad.slotType = jsonObject.getInt("ad_type");
		// Defaults set first because the try blocks below may stop partway. For example, if "rqto"
		// is present but "rdto" is missing, the connect timeout and retry count keep their defaults.
		ad.setLoadTimeout(0);
		ad.setConnectTimeout(0);
		int interactionType = jsonObject.getInt("interaction_type");
		ad.requestMode = interactionType;
		ad.setMaxRetries(0);
		ad.width = jsonObject.getInt("w");
		ad.height = jsonObject.getInt("h");
		ad.templateUrls = new SparseArray<String[]>();
		// lg is read first, so when lg is missing lgsrc is not read either.
		try {
			ad.retryLimit = jsonObject.getInt("lg");
			ad.extraData = jsonObject.getString("lgsrc");
		} catch (JSONException pe) {
			Logger.warn("lg or lgsrc is null");
		}
		try {
			ad.setLoadTimeout(jsonObject.getInt("rqto"));
			ad.setConnectTimeout(jsonObject.getInt("rdto"));
			ad.setMaxRetries(jsonObject.getInt("ctop"));
		} catch (JSONException pe) {
			Logger.warn("rqto or rdto or ctop is null");
		}
		try {
			String dplk = jsonObject.getString("dplk");
			// dplk is kept only when it contains "://"; its dplkwkup trackers are stored under key
			// 6.
			if (!TextUtils.isEmpty(dplk) && dplk.contains("://")) {
				ad.adUrl = dplk;
				ad.templateUrls.put(6, parseUrlList(jsonObject, "dplkwkup"));
			} else {
				Logger.warn("dplk is error");
			}
		} catch (JSONException pe) {
			Logger.warn("dplk is null");
		}
		int creativeType = jsonObject.getInt("creative_type");
		ad.maxAds = creativeType;
		// creative_type selects the extra payload: 2 stores the imgurl string in slotId, 3 reads a
		// mix object, and 5 reads a nativ object. Other values add nothing.
		switch (creativeType) {
		case 2:
			ad.slotId = jsonObject.getString("imgurl");
			break;
		case 3:
			JSONObject mix = jsonObject.getJSONObject("mix");
			com.zendalia.ssp.base.util.DeviceInfo mixInfo = new com.zendalia.ssp.base.util.DeviceInfo();
			ad.networkType = mixInfo;
			mixInfo.macAddress = mix.getString("title");
			mixInfo.serialNumber = mix.getString("sub_title");
			mixInfo.androidId = mix.getString("imgurl");
			mixInfo.ssid = mix.getString("acimgurl");
			mixInfo.imsi = mix.getString("bg_color");
			mixInfo.language = mix.getString("text_color");
			break;
		case 5:
			JSONObject nativeJson = jsonObject.getJSONObject("nativ");
			AdRequest.Template template = new AdRequest.Template();
			ad.template = template;
			template.type = nativeJson.getInt("type");
			template.title = nativeJson.getString("title");
			template.subTitle = nativeJson.getString("sub_title");
			template.imageUrls = parseUrlList(nativeJson, "imgurl");
			template.source = nativeJson.getString("source");
			break;
		default:
			break;
		}
		ad.userAgent = jsonObject.getString("clkurl");
		// 曝光数据集合
		ad.templateUrls.put(0, parseUrlList(jsonObject, "imptrackers"));
		// 交互类型
		switch (interactionType) {
		// Types 1 and 3 store only clktrackers under key 1. Type 2 also stores bundle, plus
		// dwnlst, dwnltrackers, intltrackers and actvtrackers under keys 2 to 5. Other types add
		// none.
		case 1:
		case 3:
			ad.templateUrls.put(1, parseUrlList(jsonObject, "clktrackers"));
			break;
		case 2:
			ad.templateUrls.put(1, parseUrlList(jsonObject, "clktrackers"));
			ad.appId = jsonObject.getString("bundle");
			ad.templateUrls.put(2, parseUrlList(jsonObject, "dwnlst"));
			ad.templateUrls.put(3, parseUrlList(jsonObject, "dwnltrackers"));
			ad.templateUrls.put(4, parseUrlList(jsonObject, "intltrackers"));
			ad.templateUrls.put(5, parseUrlList(jsonObject, "actvtrackers"));
			break;
		}
		return ad;
	}

	/**
	 * Returns null after printing the stack trace when the key is missing or is not an array; an
	 * empty array gives a zero-length result.
	 */
	private static String[] parseUrlList(JSONObject jo, String key) {
		try {
			JSONArray tp = jo.getJSONArray(key);
			int len = tp.length();
			String[] data = new String[len];
			for (int j = 0; j < len; j++) {
				data[j] = (String) tp.opt(j);
			}
			return data;
		} catch (JSONException je) {
			je.printStackTrace();
		}
		return null;
	}
}
