/*
 * Checks BridgeWebView's dispatch. A call from the page through the JavaScript interface reaches
 * the handler registered under its name, and any other name goes to the default handler. Each
 * answer goes back as a WebViewJavascriptBridge._answer call that carries the callback name and
 * the data as a JSON string.
 */
package com.lanmero.yhzx.bridgedemo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BridgeWebViewTest {

	@Test
	public void aPageCallReachesItsHandlerOrTheDefaultAndTheAnswerGoesBackToItsCallback() {
		BridgeWebView webView = new BridgeWebView(RuntimeEnvironment.getApplication(), null);
		final List<String> got = new ArrayList<String>();
		webView.registerHandler("add_favorite", new BridgeHandler() {
			@Override
			public void handler(String data, CallBackFunction function) {
				got.add(data);
				function.onCallBack("{\"state\":1}");
			}
		});
		webView.setDefaultHandler(new DefaultHandler());
		// what the bridge script does for callHandler(name, data, callback)
		BridgeWebView.JsObject page = (BridgeWebView.JsObject) shadowOf(webView).getJavascriptInterface(BridgeWebView.JS_OBJECT);

		page.callHandler("add_favorite", "{\"id\":7}", "cb_1");
		// Idling the main looper runs anything callHandler posted before the results are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("{\"id\":7}"), got);
		// The handler's reply is quoted as a JSON string literal, with its inner quotes escaped.
		assertEquals("WebViewJavascriptBridge._answer('cb_1',\"{\\\"state\\\":1}\")",
				shadowOf(webView).getLastEvaluatedJavascript());

		page.callHandler("no_such_name", "x", "cb_2");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, got.size());
		// An unknown name leaves the registered handler uncalled, and DefaultHandler answers with
		// an empty string.
		assertEquals("WebViewJavascriptBridge._answer('cb_2',\"\")", shadowOf(webView).getLastEvaluatedJavascript());
	}
}
