package com.lanmero.yhzx.bridgedemo;

/**
 * Serves a call whose name has no handler: it answers with no data, so the page's callback still
 * runs.
 */
public class DefaultHandler implements BridgeHandler {

    @Override
    public void handler(String data, CallBackFunction function) {
        function.onCallBack("");
    }
}
