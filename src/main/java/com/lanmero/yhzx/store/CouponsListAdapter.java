package com.lanmero.yhzx.store;

import android.content.Context;
import android.widget.TextView;

import com.lanmero.yhzx.R;
import com.lanmero.yhzx.http.resp.CashCoupon;
import com.lanmero.yhzx.utils.CommonAdapter;
import com.lanmero.yhzx.utils.ViewHolder;

import java.util.List;

/**
 * A store's coupons: name, summary and price. The callers open the coupon with the source they
 * pass here.
 */
public class CouponsListAdapter extends CommonAdapter<CashCoupon> {

	public CouponsListAdapter(Context context, List<CashCoupon> list, int source) {
		super(context, list, R.layout.item_coupons);
	}

	@Override
	public void convert(ViewHolder helper, CashCoupon coupon) {
		((TextView) helper.getView(R.id.name)).setText(coupon.getName());
		((TextView) helper.getView(R.id.summary)).setText(coupon.getSummary());
		((TextView) helper.getView(R.id.price)).setText("￥" + coupon.getPrice());
	}
}
