/*
 * Adapts Volley's success listener: onResponse forwards each response unchanged to
 * onReceiveResponse, which subclasses implement.
 */
package com.bralalin.util.network;

import com.android.volley.Response;

public abstract class ResponseListenerWrapper implements Response.Listener<Object> {

	@Override
	public void onResponse(Object response) {
		onReceiveResponse(response);
	}

	public abstract void onReceiveResponse(Object response);

}
