package com.dorvavo.magclonerreader.loaders.volley;

import com.a.b.a.h;
import com.a.b.i;
import com.a.b.k;
import com.a.b.l;
import com.a.b.n;
import com.a.b.t;
import com.google.a.f;
import com.google.a.v;
import com.dorvavo.magclonerreader.util.Logger;

import java.io.UnsupportedEncodingException;

public class PostJsonRequest<T> extends l<T> {

	private final f gson = new f();
	private final n.b<T> listener;
	private final Class<T> responseClass;
	private final String requestBody;

	private static final String PROTOCOL_CHARSET = "utf-8";

	/**
	 * Gives "application/json; charset=utf-8". The body bytes use the same charset, so change both
	 * together.
	 */
	private static final String PROTOCOL_CONTENT_TYPE = String.format("application/json; charset=%s", PROTOCOL_CHARSET);

	public PostJsonRequest(String url, Class<T> responseClass, Object body, n.b<T> listener, n.a errorListener) {
		super(1, url, errorListener);
		// requestBody is fixed here, so changes to body after construction are not sent.
		String requestBody = gson.b(body);
		
		this.listener = listener;
		this.requestBody = requestBody;
		this.responseClass = responseClass;
	}


	@Override
	protected n<T> a(i networkResponse) {
	      n result;
	      
	      try {
	         // Unlike ContentRequest, nothing is cached here beyond what the response itself
	         // yields, and no success check is made.
	         String json = new String(networkResponse.b, h.a(networkResponse.c));
	         Logger.info("GsonRequest", json);
	         result = n.a(this.gson.a(json, this.responseClass), h.a(networkResponse));
		      } catch (UnsupportedEncodingException encodingError) {
		         encodingError.printStackTrace();
		         result = n.a(new k(encodingError));
		      } catch (v syntaxError) {
		         syntaxError.printStackTrace();
		         result = n.a(new k(syntaxError));
		
	      }
	      
	      return result;
	   }

	@Override
	protected void b(T response) {
		listener.a(response);
	}

	@Override
	public String q() {
		return PROTOCOL_CONTENT_TYPE;
	}

	@Override
	public byte[] r() {

		// A null requestBody, or an encoding failure, sends null instead of a body.
		byte[] requestBodyBytes = null;
		try {
			if (requestBody != null)
				requestBodyBytes = requestBody.getBytes(PROTOCOL_CHARSET);
		} catch (UnsupportedEncodingException uee) {
			t.d("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, PROTOCOL_CHARSET);
		}

		return requestBodyBytes;
	}

}
