/*
 * Checks that PlaceHelper.initLocationsIfNotExist fills the province, city and district tables of
 * the database from DbHelper's config, and that a second run leaves them alone. One district is
 * deleted between the runs, and counting one fewer afterwards shows the second run does not reseed
 * a table that has changed.
 */
package com.lanmero.yhzx.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanmero.api.DbUtils;
import com.lanmero.api.db.sqlite.Selector;
import com.lanmero.yhzx.db.DbHelper;
import com.lanmero.yhzx.db.model.City;
import com.lanmero.yhzx.db.model.District;
import com.lanmero.yhzx.db.model.Province;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlaceHelperTest {

	@Test
	public void seedsThePlacesOnceAndNotAgain() throws Exception {
		new PlaceHelper(RuntimeEnvironment.getApplication()).initLocationsIfNotExist();

		DbUtils db = DbUtils.create(DbHelper.getDaoConfig(RuntimeEnvironment.getApplication()));
		City beijing = db.findFirst(Selector.from(City.class).where("name", "=", "北京"));
		assertEquals(110100, beijing.getId());
		assertTrue(db.count(Selector.from(Province.class)) > 0);
		long districts = db.count(Selector.from(District.class));
		assertTrue(districts > 0);

		// Only one district is removed rather than the whole table; a reseed would bring the count
		// back to districts.
		db.deleteAll(Collections.singletonList(db.findFirst(Selector.from(District.class))));
		db.close();
		new PlaceHelper(RuntimeEnvironment.getApplication()).initLocationsIfNotExist();

		db = DbUtils.create(DbHelper.getDaoConfig(RuntimeEnvironment.getApplication()));
		assertEquals(districts - 1, db.count(Selector.from(District.class)));
		db.close();
	}
}
