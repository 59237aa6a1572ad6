/*
 * Binds a list of cash coupons to rows inflated from the given layout resource and reuses rows
 * through a holder stored in each view's tag. Each row shows the original price with its currency
 * sign sized 40 px and tinted grey, an optional name, the coupon number, the end time and a
 * vertical label chosen from the publish type. A null list gives zero rows.
 */
package com.lanmero.yhzx.me.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanmero.yhzx.R;
import com.lanmero.yhzx.http.resp.CashCoupon;
import com.lanmero.yhzx.widget.VerticalTextView;

import java.util.List;

public class MyCashCouponListAdapter extends BaseAdapter {

	private Context context;
	private int resource;
	private List<CashCoupon> data;

	public MyCashCouponListAdapter(Context context, int resource,
			List<CashCoupon> data) {
		super();
		this.context = context;
		this.resource = resource;
		this.data = data;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so getView and getItem are not called for it.
		return (data == null) ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the ID, so IDs follow list order rather than the coupon.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CashCoupon mcc = (CashCoupon) getItem(position);
		Holdr holdr = null;
		// Inflation and view lookups happen only for a new row; a recycled row takes its holder
		// from the tag.
		if (convertView == null) {
			holdr = new Holdr();
			convertView = LayoutInflater.from(context).inflate(resource, null);
			holdr.denominationView = (TextView) convertView
					.findViewById(R.id.tv_denomination);
			holdr.couponType = (VerticalTextView) convertView
					.findViewById(R.id.coupon_type);
			holdr.mainTitleView = (TextView) convertView
					.findViewById(R.id.tv_mainTitle);
			holdr.minorTitleView = (TextView) convertView
					.findViewById(R.id.tv_minorTitle);
			holdr.explainView = (TextView) convertView
					.findViewById(R.id.tv_explain);
			convertView.setTag(holdr);
		} else {
			holdr = (Holdr) convertView.getTag();
		}
		// Both spans cover only index 0, the currency sign; for example an original price of 50
		// gives "￥50", and only the sign is restyled.
		String price = "￥" + mcc.getOriginal_price();
		SpannableStringBuilder ssb = new SpannableStringBuilder(price);
		ssb.setSpan(new AbsoluteSizeSpan(40), 0, 1,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(new ForegroundColorSpan(context.getResources().getColor(
				R.color.light_gray_1)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		holdr.denominationView.setText(ssb);
		// Visibility is set in both branches because a recycled row may have been hidden for an
		// earlier coupon with no name.
		if(TextUtils.isEmpty(mcc.getName())){
			holdr.mainTitleView.setVisibility(View.GONE);
		}else{
			holdr.mainTitleView.setVisibility(View.VISIBLE);
			holdr.mainTitleView.setText(mcc.getName());
		}
		holdr.minorTitleView.setText(context.getText(R.string.code_number)
				+ ":" + mcc.getNo());
		holdr.explainView.setText(context.getText(R.string.limit_time_to) + ":"
				+ mcc.getEnd_time());
		// Label style is applied on every bind, so recycled rows always get the same text color,
		// gravity and size.
		holdr.couponType.setTextColor(Color.WHITE);
		holdr.couponType.setGravity(Gravity.CENTER);
		holdr.couponType.setTextSize(14);
		// Types 1, 2 and 4 share the store label and 3 gets the other. Any other value shows the
		// label as inflated: no text on the store background.
		switch (mcc.getPublish_type()) {
		case 1:
		case 2:
		case 4:
			holdr.couponType.setText("店铺券");
			holdr.couponType.setBackgroundResource(R.drawable.voucher_stoer);
			break;
		case 3:
			holdr.couponType.setText("一号券");
			holdr.couponType.setBackgroundResource(R.drawable.voucher_common);
			break;
		default:
			holdr.couponType.setText("");
			holdr.couponType.setBackgroundResource(R.drawable.voucher_stoer);
			break;
		}
		return convertView;
	}

	/**
	 * Caches the five child views of a row so that rebinding skips the findViewById lookups.
	 */
	class Holdr {
		TextView denominationView;
		VerticalTextView couponType;
		TextView mainTitleView;
		TextView minorTitleView;
		TextView explainView;
	}
}
