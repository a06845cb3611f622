/*
 * Mutable holder for one network call's outcome: three untyped results, status and error fields,
 * message, timing and command number, all public.
 */
package com.evtetec.data;

import android.graphics.Bitmap;

public class NetworkResponse {
	public Object response1;
	public Object response2;
	public Object response3;
	public String errorCodeName;
	public int responseStatus;
	public int errorCode;
	public String message;
	public long timeSpan = 0;
	public int updateInterval = 0;
	public int cmd;
	
	public NetworkResponse() {
		
	}
	
	/**
	 * Only the flag is kept: true sets responseStatus to 1, false to 0.
	 */
	public NetworkResponse(Bitmap response, boolean success) {
		responseStatus = success?1:0;
	}
}
