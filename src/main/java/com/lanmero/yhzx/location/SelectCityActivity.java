/*
 * Loads every City row once in onCreate and lists their names in the same order. A tap returns the
 * city at that position, so the name list and mCities must share indexes.
 */
package com.lanmero.yhzx.location;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanmero.api.DbUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.DbException;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnItemClick;
import com.lanmero.yhzx.BaseActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.db.DbHelper;
import com.lanmero.yhzx.db.model.City;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a city from the local place tables (PlaceHelper seeds them at launch); the result carries
 * key_city (its area code) and key_city_name.
 */
@ContentView(R.layout.activity_select_city)
public class SelectCityActivity extends BaseActivity {

	@ViewInject(R.id.city_list)
	private ListView mCityList;

	/**
	 * Filled by findAll in onCreate; its order is the row order, so position n in cityClick is
	 * index n here.
	 */
	private List<City> mCities;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		showBackButton();
		setTitleText(R.string.select_city);

		// Stays empty if the query fails, so the list shows no rows and cityClick never runs
		// against an unset mCities.
		List<String> names = new ArrayList<String>();
		try {
			// The connection is opened and closed around the single findAll; the names are built
			// afterwards from the loaded objects.
			DbUtils db = DbUtils.create(DbHelper.getDaoConfig(this));
			mCities = db.findAll(City.class);
			db.close();
			for (City city : mCities) {
				names.add(city.getName());
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		mCityList.setAdapter(new ArrayAdapter<String>(this, R.layout.item_city, R.id.city, names));
	}

	@OnItemClick(R.id.city_list)
	public void cityClick(AdapterView<?> parent, View view, int position, long id) {
		City city = mCities.get(position);
		Intent data = new Intent();
		data.putExtra("key_city", city.getId());
		data.putExtra("key_city_name", city.getName());
		// The result is set before finish so the caller's onActivityResult receives these extras.
		setResult(RESULT_OK, data);
		finish();
	}
}
