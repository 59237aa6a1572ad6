package com.lanmero.yhzx.bridgedemo;

/**
 * 实现这个接口用来回调 js function
 */
public interface CallBackFunction {

    /**
     * 回调 function
     * @param data 返回的数据，一般都是String形式
     */
    void onCallBack(String data);

}
