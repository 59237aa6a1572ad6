/*
 * Fills a package row with the name, the price and an original price drawn struck through.
 */
package com.lanmero.yhzx.store;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import com.lanmero.yhzx.R;
import com.lanmero.yhzx.db.model.Car;
import com.lanmero.yhzx.http.resp.Products;
import com.lanmero.yhzx.http.resp.Stores;
import com.lanmero.yhzx.utils.CommonAdapter;
import com.lanmero.yhzx.utils.ViewHolder;

import java.util.List;

/**
 * A store's service packages: name, price and the struck-through original price. The callers
 * handle the row taps with the car, store and source they pass here.
 */
public class PackListAdapter extends CommonAdapter<Products> {

	public PackListAdapter(List<Products> list, Context context, boolean isStore, Car car,
			Stores store, int source) {
		super(context, list, R.layout.item_pack_list);
	}

	@Override
	public void convert(ViewHolder helper, Products products) {
		((TextView) helper.getView(R.id.name)).setText(products.getName());
		((TextView) helper.getView(R.id.price)).setText("￥" + products.getPrice());
		TextView originalPrice = helper.getView(R.id.original_price);
		// ORs the strike-through flag into the paint's existing flags, so the other flags stay
		// set; repeating it on each bind changes nothing.
		originalPrice.getPaint().setFlags(originalPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		double original_price = products.getOriginal_price();
		// Zero or a negative value hides the original price, e.g. 0 hides it and 128.0 shows
		// ￥128.0.
		if (original_price > 0) {
			originalPrice.setVisibility(View.VISIBLE);
			originalPrice.setText("￥" + original_price);
		} else {
			originalPrice.setVisibility(View.GONE);
		}
	}
}
