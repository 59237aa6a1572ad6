/*
 * Binds each CashCoupon to a coupon row that shows the price with a small gray currency sign, an
 * optional name, the coupon number, the expiry time, a selection icon driven by isUse, and a type
 * label chosen from publish_type. Rows are recycled through a Holdr tag, so the child views are
 * looked up only when a row is first inflated.
 */
package com.lanmero.yhzx.reserve;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmero.yhzx.R;
import com.lanmero.yhzx.http.resp.CashCoupon;
import com.lanmero.yhzx.widget.VerticalTextView;

import java.util.List;

/**
 * 我的抵用券适配器
 */
public class VouchersAdapter extends BaseAdapter {

	/**
	 * The list is kept by reference, so changes the owner makes appear after notifyDataSetChanged;
	 * getCount treats a null list as empty.
	 */
	private List<CashCoupon> data;

	private Context context;

	private int resource;
	

	public VouchersAdapter(Context context, int resource,
			List<CashCoupon> data) {
		super();
		this.context = context;
		this.resource = resource;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {		
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		CashCoupon mcc = (CashCoupon) getItem(position);
		Holdr h = null;
		// A new row is inflated and its child views are cached in a Holdr, while a recycled row
		// reuses its cached holder; every field below is therefore set on each call, which clears
		// values left by the row's earlier coupon.
		if (convertView == null) {
			h = new Holdr();
			convertView = LayoutInflater.from(context).inflate(resource,
					null);
			h.denominationView = (TextView)convertView.findViewById(R.id.tv_denomination);
			h.couponType = (VerticalTextView)convertView.findViewById(R.id.coupon_type);
			h.mainTitleView = (TextView)convertView.findViewById(R.id.tv_mainTitle);
			h.minorTitleView = (TextView)convertView.findViewById(R.id.tv_minorTitle);
			h.explainView = (TextView)convertView.findViewById(R.id.tv_explain);
			h.mchooseView = (ImageView)convertView.findViewById(R.id.choose);
			convertView.setTag(h);
		}else{
			h = (Holdr) convertView.getTag();
		}
		String money = "￥" + mcc.getOriginal_price();
		
		SpannableStringBuilder ssb = new SpannableStringBuilder(money);
		// Only the first character, the currency sign, gets the 40px size and gray colour. A price
		// of 50, for example, gives "￥50" with the span over index 0 to 1, and "50" keeps the
		// view's own style.
		ssb.setSpan(new AbsoluteSizeSpan(40), 0, 1, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.light_gray_1)), 0, 1,
				SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		h.denominationView.setText(ssb);
		// The name row is hidden for a null or empty name and shown again otherwise, because a
		// recycled row may still have it hidden.
		if(TextUtils.isEmpty(mcc.getName())){
			h.mainTitleView.setVisibility(View.GONE);
		}else{
			h.mainTitleView.setVisibility(View.VISIBLE);
			h.mainTitleView.setText(mcc.getName());
		}
		h.minorTitleView.setText(context.getText(R.string.code_number)+ ":" + mcc.getNo());
		h.explainView.setText(context.getText(R.string.limit_time_to) + ":" + mcc.getEnd_time());
		h.couponType.setTextColor(Color.WHITE);
		h.couponType.setGravity(Gravity.CENTER);
		h.couponType.setTextSize(14);
		// The choose icon follows isUse, which VouchersActivity sets for the preselected coupon
		// and flips when a row is tapped.
		if(mcc.isUse){
			h.mchooseView.setImageResource(R.drawable.sub_order_selector);
		}else{
			h.mchooseView.setImageResource(R.drawable.sub_order_normal);
		}
		


		// Types 1, 2 and 4 share the store style, and 3 uses the common style. Any other value
		// shows the label as inflated: no text and no background.
		switch(mcc.getPublish_type()){
		case 1:
		case 2:
		case 4:
			h.couponType.setText("店铺券");
			h.couponType.setBackgroundResource(R.drawable.voucher_stoer);//表示店铺
			break;
		case 3:
			h.couponType.setText("一号券");
			h.couponType.setBackgroundResource(R.drawable.voucher_common);
			break;
		default:
			h.couponType.setText("");
			h.couponType.setBackgroundResource(0);
			break;
		}

		return convertView;
	}

	class Holdr {
		TextView denominationView;
		VerticalTextView couponType;
		TextView mainTitleView;
		TextView minorTitleView;
		TextView explainView;
		ImageView mchooseView;
	}
}
