/*
 * Stand-in for the Facebook Android SDK 3.x Request. It makes real HTTP calls to the Graph base
 * URL named by the system property "facebook.graph.url", sending the session's access token.
 */
package com.facebook;

import android.graphics.Bitmap;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	private final Session session;
	private final String graphPath;
	private final String method;
	private final String contentType;
	private final byte[] body;
	private final Callback callback;

	private Request(Session session, String graphPath, String method, String contentType, byte[] body, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.method = method;
		this.contentType = contentType;
		this.body = body;
		this.callback = callback;
	}

	public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
		return new Request(session, graphPath, "GET", null, null, callback);
	}

	/**
	 * This stub ignores the place and tags arguments and posts only the message, unlike the SDK,
	 * which also sends place and tags.
	 */
	public static Request newStatusUpdateRequest(Session session, String message, Object place, List<?> tags,
			Callback callback) {
		try {
			byte[] form = ("message=" + URLEncoder.encode(message, "UTF-8")).getBytes("UTF-8");
			return new Request(session, "me/feed", "POST", "application/x-www-form-urlencoded", form, callback);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// This stub sends the PNG bytes as the raw request body rather than as a multipart form
		// field, as the SDK does.
		image.compress(Bitmap.CompressFormat.PNG, 100, png);
		return new Request(session, "me/photos", "POST", "image/png", png.toByteArray(), callback);
	}

	Callback getCallback() {
		return callback;
	}

	public RequestAsyncTask executeAsync() {
		RequestAsyncTask task = new RequestAsyncTask(this);
		task.execute();
		return task;
	}

	public Response executeAndWait() {
		try {
			String base = System.getProperty("facebook.graph.url", "https://graph.facebook.com");
			String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
			String token = session == null ? null : session.getAccessToken();
			URL url = new URL(base + "/" + path + (token == null ? "" : "?access_token=" + URLEncoder.encode(token, "UTF-8")));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod(method);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = conn.getResponseCode();
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while (in != null && (n = in.read(buf)) != -1) {
				raw.write(buf, 0, n);
			}
			String text = raw.toString("UTF-8");
			if (code >= 400) {
				String message = "HTTP " + code;
				try {
					message = new JSONObject(text).getJSONObject("error").getString("message");
				} catch (Exception ignored) {
				}
				return new Response(text, new FacebookRequestError(message));
			}
			return new Response(text, null);
		} catch (Exception e) {
			return new Response(null, new FacebookRequestError(String.valueOf(e.getMessage())));
		}
	}
}
