package com.lanmero.yhzx.bridgedemo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A WebView whose pages call Java handlers by name:
 * window.WebViewJavascriptBridge.callHandler(name, dataString, function(answer){...}).
 * Each finished page gets the bridge script, which keeps the callback under an id and calls the
 * Java object with name, data and id; the handler (or the default one) runs on the main thread
 * and its answer goes back to that id's callback, run in the page by evaluateJavascript (which,
 * unlike a javascript: load, leaves the page's url as it is). send() goes the other way, to the page's
 * window.WebViewJavascriptBridge.onMessage = function(data, respond){...}.
 */
public class BridgeWebView extends WebView implements WebViewJavascriptBridge {

    /** The Java object's name in the page. */
    static final String JS_OBJECT = "AppBridge";

    private static final String BRIDGE_JS = "javascript:(function(){if(window.WebViewJavascriptBridge)return;"
            + "var cbs={},n=0;window.WebViewJavascriptBridge={"
            + "callHandler:function(name,data,cb){var id='';if(cb){id='cb_'+(++n);cbs[id]=cb;}"
            + JS_OBJECT + ".callHandler(name,data==null?'':String(data),id);},"
            + "_answer:function(id,data){var cb=cbs[id];delete cbs[id];if(cb)cb(data);},"
            + "_message:function(data,id){var h=window.WebViewJavascriptBridge.onMessage;if(h)h(data,function(r){"
            + "if(id)" + JS_OBJECT + ".respond(id,r==null?'':String(r));});}};})()";

    private final Map<String, BridgeHandler> messageHandlers = new HashMap<String, BridgeHandler>();
    private final Map<String, CallBackFunction> responseCallbacks = new HashMap<String, CallBackFunction>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BridgeHandler defaultHandler;
    private OnPageLoaded mLoaded;
    private int uniqueId;

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new JsObject(), JS_OBJECT);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadUrl(BRIDGE_JS);
                if (mLoaded != null) {
                    mLoaded.pageLoaded();
                }
            }
        });
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        messageHandlers.put(handlerName, handler);
    }

    /** Serves the calls whose name has no registered handler. */
    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    public void setLoaded(OnPageLoaded loaded) {
        mLoaded = loaded;
    }

    public interface OnPageLoaded {
        void pageLoaded();
    }

    @Override
    public void send(String data) {
        send(data, null);
    }

    @Override
    public void send(String data, CallBackFunction responseCallback) {
        String id = "";
        if (responseCallback != null) {
            id = "java_cb_" + (++uniqueId);
            responseCallbacks.put(id, responseCallback);
        }
        evaluateJavascript("WebViewJavascriptBridge._message(" + JSONObject.quote(data) + ",'" + id + "')", null);
    }

    /** Called by the bridge script on a WebView thread; the work is done on the main thread. */
    class JsObject {

        @JavascriptInterface
        public void callHandler(final String handlerName, final String data, final String callbackId) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    BridgeHandler handler = messageHandlers.get(handlerName);
                    if (handler == null) {
                        handler = defaultHandler;
                    }
                    handler.handler(data, new CallBackFunction() {
                        @Override
                        public void onCallBack(String answer) {
                            evaluateJavascript("WebViewJavascriptBridge._answer('" + callbackId + "',"
                                    + JSONObject.quote(answer) + ")", null);
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void respond(final String callbackId, final String data) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseCallbacks.remove(callbackId).onCallBack(data);
                }
            });
        }
    }
}
