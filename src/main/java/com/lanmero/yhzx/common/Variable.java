package com.lanmero.yhzx.common;

/**
 * 整个程序生命周期可能会用到的一些变量
 */
public class Variable {

    /**
     * 该商家是否已经关注
     */
    public static int SHOP_FOCUS = -1;

}
