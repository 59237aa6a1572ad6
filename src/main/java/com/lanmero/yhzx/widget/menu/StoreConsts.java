package com.lanmero.yhzx.widget.menu;

/**
 * Labels of the dropdown filters; the ids paired with them are given where the menus are built.
 */
public class StoreConsts {

	/** Store types, for the ids 0, 5, 2, 1, 4, 3. */
	public static final String[] store_type = { "全部类型", "综合维修", "快修连锁", "4S店", "美容装饰", "轮胎专营" };

	/** Orderings, for the ids 0 and 1. */
	public static final String[] mIntel_selector = { "离我最近", "评价最高" };

	/** Coupon types, for the ids 0, 1 and 2. */
	public static final String[] mCouponsType = { "全部类型", "店铺券", "一号券" };
}
