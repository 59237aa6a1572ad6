/*
 * Draws each CashCoupon as a row: name, coupon-type badge and icon, original price with a styled
 * currency sign, remaining count and end time. It reads the caller's list directly, so the caller
 * changes that list and then calls notifyDataSetChanged. Rows are recycled through ViewHolder
 * tags.
 */
package com.lanmero.yhzx.preferential;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmero.api.BitmapUtils;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.common.Constants;
import com.lanmero.yhzx.http.resp.CashCoupon;
import com.lanmero.yhzx.widget.VerticalTextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class GrabDealsAdapter extends BaseAdapter {
	
	private Context mContext;
	private List<CashCoupon> mList;
	
	private BitmapUtils mBitmapUtils;//图片处理工具类
	
	public GrabDealsAdapter(Context context, List<CashCoupon> list) {
		mContext = context;
		mList = list;
		
		mBitmapUtils = new BitmapUtils(context,Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultBitmapMaxSize(100, 100);
		mBitmapUtils.configDiskCacheEnabled(true);
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a new row is inflated and has its children looked up; a reused row takes them from
		// its tag, and every field below is set again so no old data stays behind.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext.getApplicationContext());
			convertView = inflater.inflate(R.layout.item_grab_deals_v2, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.price = (TextView) convertView.findViewById(R.id.price);
			holder.tv_remain_sum = (TextView) convertView.findViewById(R.id.tv_remain_sum);
			holder.tv_end_time = (TextView) convertView.findViewById(R.id.tv_end_time);
			holder.img_grab = (ImageView) convertView.findViewById(R.id.grab_tags);
			holder.tv_voucher = (VerticalTextView) convertView.findViewById(R.id.vouchertags);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		
		CashCoupon cashCoupon = mList.get(position);
		holder.name.setText(cashCoupon.getName());
		holder.tv_voucher.setTextColor(Color.WHITE);
		holder.tv_voucher.setGravity(Gravity.CENTER);
		holder.tv_voucher.setTextSize(16);
		// 店铺券标识
		if(cashCoupon.getStore_id() == 0){
			holder.tv_voucher.setText("一号券");
			
			holder.tv_voucher.setBackgroundResource(R.drawable.voucher_common);
			holder.img_grab.setImageResource(R.drawable.grab_common);
		} else {
			holder.tv_voucher.setText("店铺券");
			
			holder.tv_voucher.setBackgroundResource(R.drawable.voucher_stoer);
			holder.img_grab.setImageResource(R.drawable.grab_store);
		}
		// 原价
		String strPrice = "￥" + cashCoupon.getOriginal_price();
		SpannableStringBuilder ssb = new SpannableStringBuilder(strPrice);
		ssb.setSpan(new AbsoluteSizeSpan(40), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.light_gray_1)),
				0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		holder.price.setText(ssb);
		// 发布数，已领取数
		int publish_num = cashCoupon.getPublish_num();
		int get_num = cashCoupon.getGet_num();
		String limitsString = "";
		// The remaining count is published minus claimed: zero or less shows 已抢完, over 100 shows
		// 还剩, otherwise 仅剩. E.g. 500 and 380 give 还剩120张, and 120 and 50 give 仅剩70张.
		if(publish_num <= get_num){
			limitsString = "已抢完";
		} else {
			if(publish_num - get_num > 100){
				limitsString = "还剩"+(publish_num - get_num)+"张";
			} else {
				limitsString = "仅剩"+(publish_num - get_num)+"张";
			}
		}
		holder.tv_remain_sum.setText(limitsString);
		// 活动结束时间
		holder.tv_end_time.setText("活动时间：" + formatTime(cashCoupon.getGain_end_time())+"结束");
		
		return convertView;
	}
	/**
	 * Holds the child views found once for each inflated row, kept as that row's tag.
	 */
	class ViewHolder {
		TextView name;
		TextView tv_remain_sum;//剩余券数
		TextView tv_end_time;// 结束时间
		ImageView img_grab;// 抢购标识, 根据券类型显示不同图标(一号券/店铺券)
		TextView price;
		VerticalTextView tv_voucher;// 券类型标识
	}
	/**
	 * Rewrites a "yyyy-MM-dd HH:mm:ss" value as "MM-dd HH:mm", dropping the year and the seconds.
	 * If parsing throws, including for null, the input is returned unchanged.
	 */
	private String formatTime(String time) {
		try {
			SimpleDateFormat simpl = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = simpl.parse(time);
			simpl = new SimpleDateFormat("MM-dd HH:mm");
			time = simpl.format(date);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time;
	}
}
