/*
 * Handler given a data string and a CallBackFunction for replying.
 */
package com.lanmero.yhzx.bridgedemo;

/**
 * JavascriptBridge的回调类
 */
public interface BridgeHandler {

    void handler(String data, CallBackFunction function);

}
