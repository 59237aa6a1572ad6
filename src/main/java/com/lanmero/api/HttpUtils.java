/*
 * Runs HttpURLConnection requests on a cached pool of daemon threads and posts each result or
 * error to the main looper through deliver. send builds the full URL, adding GET params as a query
 * string, and checks the shared in-memory CACHE. Otherwise it opens a connection, writes a POST
 * body with writeBody and reads the reply as UTF-8 text. download streams a reply into a file
 * through a .part file. read turns any non-2xx status into an HttpException. CACHE is static, so
 * all instances share it, and every access locks on it.
 */
package com.lanmero.api;

import android.os.Handler;
import android.os.Looper;

import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.RequestParams;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;

import org.apache.http.HttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends HTTP requests off the main thread and calls the callback back on the main thread. GET replies
 * are kept, by URL, for the time set with {@link #configCurrentHttpCacheExpiry(long)} (none by default),
 * and a GET for the same URL within that time is answered from that copy.
 */
public class HttpUtils {

	/**
	 * A cached pool starts a new thread when none is idle, so requests are not queued behind each
	 * other.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "HttpUtils");
			thread.setDaemon(true);
			return thread;
		}
	});
	/**
	 * Maps a full GET URL to {reply text, expiry time in ms}; an entry stays until it is read
	 * after expiry.
	 */
	private static final Map<String, Object[]> CACHE = new HashMap<String, Object[]>();

	/**
	 * In milliseconds, 15 s by default.
	 */
	private int connectTimeout = 15000;
	private int readTimeout = 15000;
	/**
	 * 0 by default, which means replies are not stored.
	 */
	private long cacheExpiry;

	public void configTimeout(int timeout) {
		connectTimeout = timeout;
	}

	public void configSoTimeout(int timeout) {
		readTimeout = timeout;
	}

	public void configCurrentHttpCacheExpiry(long expiry) {
		cacheExpiry = expiry;
	}

	public void send(HttpRequest.HttpMethod method, String url, RequestCallBack<String> callBack) {
		send(method, url, null, callBack);
	}

	public void send(final HttpRequest.HttpMethod method, String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		// For GET the params go into the URL, which is also the cache key. Example: url /a?x=1
		// with param y=2 gives /a?x=1&y=2.
		final String fullUrl = method == HttpRequest.HttpMethod.GET ? withQuery(url, params) : url;
		// onStart runs on the caller's thread before anything is sent; the other callbacks run on
		// the main thread.
		callBack.onStart();
		if (method == HttpRequest.HttpMethod.GET) {
			String cached = fromCache(fullUrl);
			// A cache hit skips the network but still posts through deliver, so onSuccess never
			// runs inside send.
			if (cached != null) {
				deliver(callBack, cached, null);
				return;
			}
		}
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = open(fullUrl, method);
					// Only POST writes the params as a body.
					if (method == HttpRequest.HttpMethod.POST && params != null) {
						writeBody(conn, params);
					}
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					copy(read(conn), body);
					String result = body.toString("UTF-8");
					// Only successful GET replies are stored, with the expiry counted from now.
					if (method == HttpRequest.HttpMethod.GET && cacheExpiry > 0) {
						synchronized (CACHE) {
							CACHE.put(fullUrl, new Object[] { result, System.currentTimeMillis() + cacheExpiry });
						}
					}
					deliver(callBack, result, null);
				} catch (HttpException e) {
					deliver(callBack, null, e);
				} catch (IOException e) {
					// IOExceptions are wrapped, so the callback sees only HttpException.
					deliver(callBack, null, new HttpException(e));
				}
			}
		});
	}

	/** Downloads url into the file target (its folders are made) and hands that file to the callback. */
	public void download(final String url, final String target, final RequestCallBack<File> callBack) {
		callBack.onStart();
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				File file = new File(target);
				// The thread id keeps part names apart when two downloads share a target.
				File part = new File(target + "." + Thread.currentThread().getId() + ".part");
				try {
					HttpURLConnection conn = open(url, HttpRequest.HttpMethod.GET);
					InputStream in = read(conn);
					File parent = file.getParentFile();
					if (parent != null) {
						parent.mkdirs();
					}
					OutputStream out;
					try {
						out = new FileOutputStream(part);
					} catch (IOException e) {
						in.close();
						throw e;
					}
					try {
						copy(in, out);
					} finally {
						out.close();
					}
					// A failed rename becomes an IOException, so the part file is deleted below.
					if (!part.renameTo(file)) {
						throw new IOException("rename " + part + " failed");
					}
					deliver(callBack, file, null);
				} catch (HttpException e) {
					deliver(callBack, null, e);
				} catch (IOException e) {
					// HTTP errors are raised before the part file exists, so only I/O failures
					// delete it.
					part.delete();
					deliver(callBack, null, new HttpException(e));
				}
			}
		});
	}

	private static String fromCache(String url) {
		synchronized (CACHE) {
			Object[] entry = CACHE.get(url);
			if (entry == null) {
				return null;
			}
			// Expired entries are removed when looked up. Example: stored at t=1000 with expiry
			// 500, the entry is valid through 1500 and dropped at 1501.
			if ((Long) entry[1] < System.currentTimeMillis()) {
				CACHE.remove(url);
				return null;
			}
			return (String) entry[0];
		}
	}

	private static <T> void deliver(final RequestCallBack<T> callBack, final T result, final HttpException error) {
		// Always posts, even when called on the main thread, so the callback runs after the
		// current message.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (error == null) {
					callBack.onSuccess(new ResponseInfo<T>(result));
				} else {
					callBack.onFailure(error, error.getMessage());
				}
			}
		});
	}

	private static String withQuery(String url, RequestParams params) {
		// Without string params the URL is unchanged; file params never go into a query.
		if (params == null || params.getStringParams().isEmpty()) {
			return url;
		}
		StringBuilder sb = new StringBuilder(url);
		sb.append(url.indexOf('?') < 0 ? '?' : '&');
		sb.append(formEncode(params));
		return sb.toString();
	}

	private static String formEncode(RequestParams params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (String[] pair : params.getStringParams()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// A null value gives name= with an empty value.
				sb.append(URLEncoder.encode(pair[0], "UTF-8")).append('=')
						.append(pair[1] == null ? "" : URLEncoder.encode(pair[1], "UTF-8"));
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	private HttpURLConnection open(String url, HttpRequest.HttpMethod method) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		conn.setRequestMethod(method.name());
		// Keeps the platform HTTP cache out of the way, so only CACHE applies.
		conn.setUseCaches(false);
		return conn;
	}

	private static InputStream read(HttpURLConnection conn) throws IOException, HttpException {
		int code = conn.getResponseCode();
		// Any status outside 200..299 becomes an HttpException whose message is the code and the
		// reason, such as "404 Not Found".
		if (code < 200 || code >= 300) {
			conn.disconnect();
			throw new HttpException(code + " " + conn.getResponseMessage());
		}
		return conn.getInputStream();
	}

	private static void writeBody(HttpURLConnection conn, RequestParams params) throws IOException {
		conn.setDoOutput(true);
		HttpEntity entity = params.getBodyEntity();
		// One body form is chosen: a ready entity first, then url-encoded fields when there are no
		// files, otherwise multipart.
		if (entity != null) {
			if (entity.getContentType() != null) {
				conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
			}
			OutputStream out = conn.getOutputStream();
			try {
				entity.writeTo(out);
			} finally {
				out.close();
			}
		} else if (params.getFileParams().isEmpty()) {
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			try {
				out.write(formEncode(params).getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} else {
			// A random UUID as boundary is unlikely to occur inside any part.
			String boundary = UUID.randomUUID().toString();
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = conn.getOutputStream();
			try {
				for (String[] pair : params.getStringParams()) {
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + pair[0]
							+ "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
					out.write((pair[1] == null ? "" : pair[1]).getBytes("UTF-8"));
					out.write("\r\n".getBytes("UTF-8"));
				}
				for (Map.Entry<String, File> file : params.getFileParams().entrySet()) {
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
							+ "\"; filename=\"" + file.getValue().getName()
							+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
					InputStream in = new FileInputStream(file.getValue());
					try {
						copy(in, out);
					} finally {
						in.close();
					}
					out.write("\r\n".getBytes("UTF-8"));
				}
				// The closing boundary ends with two dashes.
				out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			} finally {
				out.close();
			}
		}
	}

	/** Copies in to out and closes in. */
	static void copy(InputStream in, OutputStream out) throws IOException {
		// Reads in 8 KB chunks; out stays open for the caller to close.
		byte[] buffer = new byte[8192];
		int n;
		try {
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
	}
}
