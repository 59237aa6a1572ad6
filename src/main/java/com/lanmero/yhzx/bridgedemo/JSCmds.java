/*
 * Command names for interaction with pages loaded in a WebView. Each value is a distinct lowercase
 * string joined by underscores.
 */
package com.lanmero.yhzx.bridgedemo;

/**
 * WebView 加载网页js之间交互命令
 */
public class JSCmds {

    public static final String GO_STOREDETAIL = "go_storedetail";   //去商店
    /**
     * The value is go_grabsdetail, so a page must send that exact spelling.
     */
    public static final String GO_GRABDETAILS = "go_grabsdetail";   //去抢购
    public static final String GO_COUPONSDETAIL = "go_couponsdetail"; //去优惠券
    public static final String GO_PACKDETAIL = "go_packdetail";       //去套餐
    public static final String ADD_FAVORITE = "add_favorite";       //加入收藏
    public static final String REMOVE_FAVORITE = "remove_favorite";  //取消收藏
    public static final String FOCUS_STORE = "focus_store";          //关注商店
    public static final String SCAN_CODE = "scan_code";              //扫描二维码
    public static final String SHARED_NEWS = "shared_news";          //分享消息

}
