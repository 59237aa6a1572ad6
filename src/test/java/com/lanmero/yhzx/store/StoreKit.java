package com.lanmero.yhzx.store;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmero.yhzx.AppHost;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.db.model.Car;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the store tests share: a signed-in seed user, a server that can't be reached, the rows a list shows. */
final class StoreKit {

	private StoreKit() {
	}

	/** Seed user 1 with its default car (大众 朗逸) and its second car, as login leaves them. */
	static Car signIn() {
		AppHost.signIn(1);
		Car langyi = car("101", "大众", "101001", "朗逸", "101001001", "2015款 1.6L 自动", 1);
		Car corolla = car("102", "丰田", "102001", "卡罗拉", "102001001", "2016款 1.2T 自动", 0);
		AppLoader.getInstance().setCars(new ArrayList<Car>(Arrays.asList(corolla, langyi)));
		return langyi;
	}

	static Car car(String brand, String brandName, String series, String seriesName, String model, String modelName,
			int isDefault) {
		Car car = new Car();
		car.setUid(1);
		car.setBrandId(brand);
		car.setBrandName(brandName);
		car.setSeriesId(series);
		car.setSeriesName(seriesName);
		car.setModelId(model);
		car.setModelName(modelName);
		car.setIsDefault(isDefault);
		return car;
	}

	/** The text of R.id.name in each row the list's adapter gives (header and footer have none). */
	static List<String> names(ListView list) {
		return column(list, R.id.name);
	}

	/** The text of the view with this id in each row the list's adapter gives, for the rows that have one. */
	static List<String> column(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView text = (TextView) row.findViewById(id);
			if (text != null) texts.add(text.getText().toString());
		}
		return texts;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
