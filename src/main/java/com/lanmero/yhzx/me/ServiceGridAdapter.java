package com.lanmero.yhzx.me;

import android.content.Context;
import android.widget.TextView;

import com.lanmero.yhzx.R;
import com.lanmero.yhzx.http.resp.Children;
import com.lanmero.yhzx.utils.CommonAdapter;
import com.lanmero.yhzx.utils.ViewHolder;

import java.util.List;

/**
 * One cell per service of a category; the blank padding cells show nothing.
 */
public class ServiceGridAdapter extends CommonAdapter<Children> {

	public ServiceGridAdapter(Context context, List<Children> list) {
		super(context, list, R.layout.item_servier_grid);
	}

	@Override
	public void convert(ViewHolder helper, Children item) {
		TextView name = helper.getView(R.id.item_server);
		name.setText(item.getService_name());
	}
}
