/*
 * Downloads an image with Volley at low priority with short timeouts, and decodes the bytes into a
 * Bitmap. Decoding is serialized on one static lock, and an OutOfMemoryError during decoding
 * becomes a ParseError instead of propagating. Before decoding, the first two bytes of the body
 * are overwritten depending on bytes 2 and 3, and the same test picks the bitmap pixel format. A
 * decoded bitmap is cached according to the response's HTTP cache headers.
 */
package com.dorvavo.magclonerreader.loaders.volley;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

public class ImageRequest extends Request {

   private static final int TIMEOUT_MS = 1000;
   private static final int MAX_RETRIES = 2;
   private static final float BACKOFF_MULTIPLIER = 2.0F;
   private static final String TAG = "MCImageRequest";
   //Keeps me from making too many bitmaps that could cause an out of memory error at the same time
   private static final Object DECODE_LOCK = new Object();
   private final Response.Listener<Bitmap> listener;
   private final int maxWidth;
   private final int maxHeight;


	@Override
	protected void deliverResponse(Object response) {
		// Because the raw Request type is used, the response arrives as an Object. It is the
		// Bitmap that parseNetworkResponse produced on success.
		deliverBitmap((Bitmap) response);
	}
  
   public ImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight, Response.ErrorListener errorListener) {
	  super(Request.Method.GET, url, errorListener);
	  
      this.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, MAX_RETRIES, BACKOFF_MULTIPLIER));
      this.listener = listener;
      this.maxWidth = maxWidth;
      this.maxHeight = maxHeight;
   }
   
   @Override
   public Request.Priority getPriority() {
      return Request.Priority.LOW;
   }
   
   private static int scaleDimension(int maxWidth, int maxHeight, int actualWidth, int actualHeight) {
      // Computes a target width only. With both limits 0 it keeps the actual width, and with only
      // a height limit it scales the width by that height ratio. With only a width limit it takes
      // that limit, and with both it fits the box while keeping the aspect ratio. Example: actual
      // 400x200 with max 300x100 gives aspectRatio 0.5; 300*0.5 = 150 > 100, so the width becomes
      // 100/0.5 = 200.
      boolean scale = (maxWidth != 0 || maxHeight != 0);
      int scaledWidth = actualWidth;
      
      if(scale) {
         if(maxWidth == 0) {
            double hr = (double)maxHeight / actualHeight;
            scaledWidth = (int)(actualWidth * hr);
         } else if(maxHeight == 0) {
            scaledWidth = maxWidth;
         } else {
            double aspectRatio = (double)actualHeight / actualWidth;
            scaledWidth = maxWidth;
            if(scaledWidth * aspectRatio > maxHeight) {
               scaledWidth = (int)(maxHeight / aspectRatio);
            }
         }
      }
      return scaledWidth;
   }
   
   
	   @Override
	   protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
	      // Only one response is decoded at a time across all ImageRequest instances, which bounds
	      // how many full bitmaps are being built together.
	      synchronized(DECODE_LOCK) {
	         Response<Bitmap> parsedNetworkResponse;
	         try {
	            parsedNetworkResponse = this.decodeNetworkResponse(response);
	         } catch (OutOfMemoryError error) {
	            VolleyLog.e("Caught OOM for %d byte image, url=%s", new Object[]{Integer.valueOf(response.data.length), this.getUrl()});
	            parsedNetworkResponse = Response.error(new ParseError(error));
	         }
	         return parsedNetworkResponse;
	      }
	   }
	   
	   private Response<Bitmap> decodeNetworkResponse(NetworkResponse response) {
	      byte[] data = response.data;
	      BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	      decodeOptions.inPurgeable = true;
	      Bitmap bitmap = this.decodeWithHeaderFix(data, decodeOptions);
	      // BitmapFactory returns null for undecodable data, and that becomes a ParseError rather
	      // than a null success.
	      return bitmap == null?Response.error(new ParseError()):Response.success(bitmap, HttpHeaderParser.parseCacheHeaders(response));
	   }

  
   // Restores the PNG or JPEG signature bytes before decoding
   private Bitmap decodeWithHeaderFix(byte[] data, BitmapFactory.Options decodeOptions) {
      // Changes response.data in place and expects at least four bytes. Bytes 2 and 3 choose which
      // pair of leading bytes is written and whether ARGB_8888 (with alpha) or the smaller RGB_565
      // is requested.
      if(data[2] == 78 && data[3] == 71) {
         data[0] = -119;
         data[1] = 80;
         decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
      } else {
         data[0] = -1;
         data[1] = -40;
         decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
      }
      
      return BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
   }
   
   
   protected void deliverBitmap(Bitmap bm) {
      this.listener.onResponse(bm);
   }
   
   
   static int computeInSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
      // Returns the largest power of two not above the smaller of the two source/destination
      // ratios. Example: 1000x800 into 300x300 gives ratios 3.33 and 2.67; the minimum is 2.67, so
      // the loop stops at 2.
      double wr = (double)srcWidth / dstWidth;
      double hr = (double)srcHeight / dstHeight;
      double ratio = Math.min(wr, hr);
      float n;
      
      for(n = 1.0F; n * 2.0F <= ratio; n *= 2.0F) {
      }
      return (int)n;
   } 
}
