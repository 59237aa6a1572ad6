/*
 * Adapts a list of services to list rows, each holding a title and a GridView of that service's
 * children. Every getView call gives the row's grid a new ServiceGridAdapter over a padded copy of
 * the children and a click listener bound to the row position. A click on a real child opens
 * StoreListActivity with the child's name and id. Clicks on padding cells are ignored.
 */
package com.lanmero.yhzx.me;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.lanmero.yhzx.R;
import com.lanmero.yhzx.http.resp.Children;
import com.lanmero.yhzx.http.resp.Services;
import com.lanmero.yhzx.store.StoreListActivity;
import com.lanmero.yhzx.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class ServiceTypeAdapter extends BaseAdapter {

	private List<Services> list;
	private ServiceTypeActivity context;

	public ServiceTypeAdapter(ServiceTypeActivity context, List<Services> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// Inflates a row only when no recycled view exists; the Holder kept in the tag avoids
		// repeated findViewById calls.
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_servertype, null);
			holder.gridView = (GridView) convertView.findViewById(R.id.gridview);
			holder.textView = (TextView) convertView.findViewById(R.id.theme);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		 holder.textView.setText(list.get(position).getService_name());
		
		List<Children> childrens = list.get(position).getChildren();
		
		// A new grid adapter and listener are set on every call, so a recycled row always shows
		// and responds for its current position.
		ServiceGridAdapter adapter = new ServiceGridAdapter(context,
				getChildrens(childrens));
		holder.gridView.setAdapter(adapter);
		holder.gridView.setOnItemClickListener(new GVOnItemClickListener(
				position));
		// Called after the adapter is set, so it works on the padded children.
		Tools.setGridViewHeightBasedOnChildren(holder.gridView, context);
		return convertView;
	}

	/**
	 * Pads with blank Children to a multiple of 4 so the last grid row is full. For example, 6
	 * children gain 2 blanks to make 8; 0 or 8 stay unchanged. The padding goes into a copy, so the
	 * shared service list keeps only real children.
	 */
	private List<Children> getChildrens(List<Children> childrens) {
		childrens = new ArrayList<Children>(childrens);
		if(childrens.size() % 4 != 0){
			int temp = childrens.size() %4;
			for(int i =0; i < (4 - temp); i++){
				Children child = new Children();
				childrens.add(child);
			}
		}
		return childrens;
	}

	class Holder {
		GridView gridView;
		TextView textView;
	}

	class GVOnItemClickListener implements AdapterView.OnItemClickListener {
		/**
		 * The outer row index, used to find which service's children the clicked cell belongs to.
		 */
		private int position;

		public GVOnItemClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
			// Checks the index against the unpadded children; for example, 6 children padded to 8
			// make clicks on cells 6 and 7 fall outside and do nothing.
			if(i < list.get(position).getChildren().size()){
				Children children = list.get(position).getChildren().get(i);
				// A child with no service name opens nothing.
				if((children != null) && children.getService_name() != null){
					Intent intent = new Intent();
					intent.setClass(context, StoreListActivity.class);
					intent.putExtra("key_name", children.getService_name());
					intent.putExtra("key_service", children.getService_id());
					context.startActivity(intent);
				}
			}
		}

	}

}
