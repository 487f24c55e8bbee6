/*
 * Joins Volley's success and error listeners in one abstract type, so one object serves both roles
 * of a request.
 */
package com.bralalin.util.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public abstract class ResponseCallback extends ResponseListenerWrapper implements
		Response.ErrorListener {
	/**
	 * Shared no-op instance that ignores both outcomes.
	 */
	public static ResponseCallback emptyCallback = new ResponseCallback() {

		@Override
		public void onErrorResponse(VolleyError error) {
		}

		@Override
		public void onReceiveResponse(Object response) {
		}
	};
}
