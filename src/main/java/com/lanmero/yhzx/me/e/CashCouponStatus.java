package com.lanmero.yhzx.me.e;

/**
 * The two coupon lists: common coupons (1) and store coupons (2).
 */
public enum CashCouponStatus {
	COMMON(1), SHOP(2);

	public final int value;

	CashCouponStatus(int value) {
		this.value = value;
	}
}
