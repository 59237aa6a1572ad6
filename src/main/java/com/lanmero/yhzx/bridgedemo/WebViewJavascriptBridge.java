package com.lanmero.yhzx.bridgedemo;

/**
 * 和 WebViewJavascriptBridge.js 交互有关的方法,为了给交互类提供统一的接口，你必须实现这个接口
 */
public interface WebViewJavascriptBridge {

    /**
     * 给 JS 发送消息
     * @param data 传递给JS的数据
     */
    void send(String data);

    /**
     * 给 JS 发送消息
     * @param data 要传递给 JS 的数据，JS处理完 data 数据后会调用 responseCallback
     * @param responseCallback JS 执行调用过这个 callback 后，Java 执行回调函数
     */
    void send(String data, CallBackFunction responseCallback);
}
