/*
 * Sends a POST whose body is the Gson JSON of a given object, encoded as UTF-8 with a matching
 * JSON content type, and parses the JSON reply into the caller's class. Unlike ContentRequest, it
 * leaves caching to Volley's HTTP cache headers and does no success check.
 */
package com.dorvavo.magclonerreader.loaders.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dorvavo.magclonerreader.util.Logger;

import java.io.UnsupportedEncodingException;

public class PostJsonRequest<T> extends Request<T> {

	private final Gson gson = new Gson();
	private final Response.Listener<T> listener;
	private final Class<T> responseClass;
	private final String requestBody;

	private static final String PROTOCOL_CHARSET = "utf-8";

	private static final String PROTOCOL_CONTENT_TYPE = String.format("application/json; charset=%s", PROTOCOL_CHARSET);

	public PostJsonRequest(String url, Class<T> responseClass, Object body, Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(Request.Method.POST, url, errorListener);
		// The body is serialized once, here, so later changes to the passed object are not sent.
		String requestBody = gson.toJson(body);
		
		this.listener = listener;
		this.requestBody = requestBody;
		this.responseClass = responseClass;
	}


	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse networkResponse) {
	      Response result;
	      
	      try {
	         String json = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers));
	         Logger.info("GsonRequest", json);
	         // The raw reply is logged first. A charset or JSON error becomes a ParseError, which
	         // goes to the error listener.
	         result = Response.success(this.gson.fromJson(json, this.responseClass), HttpHeaderParser.parseCacheHeaders(networkResponse));
		      } catch (UnsupportedEncodingException encodingError) {
		         encodingError.printStackTrace();
		         result = Response.error(new ParseError(encodingError));
		      } catch (JsonSyntaxException syntaxError) {
		         syntaxError.printStackTrace();
		         result = Response.error(new ParseError(syntaxError));
		
	      }
	      
	      return result;
	   }

	@Override
	protected void deliverResponse(T response) {
		// There is no null check here, so the listener passed to the constructor must be non-null.
		listener.onResponse(response);
	}

	@Override
	public String getBodyContentType() {
		return PROTOCOL_CONTENT_TYPE;
	}

	@Override
	public byte[] getBody() {

		byte[] requestBodyBytes = null;
		try {
			// A null body string yields a null array. An encoding failure is logged and also
			// returns null.
			if (requestBody != null)
				requestBodyBytes = requestBody.getBytes(PROTOCOL_CHARSET);
		} catch (UnsupportedEncodingException uee) {
			VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, PROTOCOL_CHARSET);
		}

		return requestBodyBytes;
	}

}
