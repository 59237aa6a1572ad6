/*
 * Exercises DbUtils on a Robolectric SQLite database named test.db: save, querying with Selector
 * and WhereBuilder, a one-column update, count, delete, and when the upgrade listener fires. open
 * builds each handle from a fresh DaoConfig, so the version passed in decides whether the listener
 * runs.
 */
package com.lanmero.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.lanmero.api.db.sqlite.Selector;
import com.lanmero.api.db.sqlite.WhereBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbUtilsTest {

	/**
	 * Table row mapped by DbUtils. The test compares a.id with the id of a row read back, so it
	 * relies on save writing the generated id into the saved object.
	 */
	public static class Garage {
		private int id;
		private String uid;
		private String seriesId;
		private int isDefault;

		Garage() {
		}

		Garage(String uid, String seriesId, int isDefault) {
			this.uid = uid;
			this.seriesId = seriesId;
			this.isDefault = isDefault;
		}
	}

	private static DbUtils open(int version, DbUtils.DbUpgradeListener listener) {
		DbUtils.DaoConfig config = new DbUtils.DaoConfig(RuntimeEnvironment.getApplication());
		config.setDbName("test.db");
		config.setDbVersion(version);
		config.setDbUpgradeListener(listener);
		return DbUtils.create(config);
	}

	@Test
	public void savesFindsUpdatesAndDeletes() throws Exception {
		DbUtils db = open(1, null);
		Garage a = new Garage("u1", "s1", 0);
		db.save(a);
		// Transactions are turned on only from here, so the single save runs without them and
		// saveAll runs with them.
		db.configAllowTransaction(true);
		db.saveAll(Arrays.asList(new Garage("u1", "s2", 1), new Garage("u2", "s1", 0)));

		a.isDefault = 1;
		// Only the isDefault column is written, so a's row becomes u1/s1/1 and keeps its other
		// columns.
		db.update(a, "isDefault");
		// The u1 rows are s1 and s2 and the assertion expects s2 first, so orderBy with true must
		// sort descending.
		List<Garage> mine = db.findAll(Selector.from(Garage.class).where("uid", "=", "u1").orderBy("seriesId", true));
		Garage found = db.findFirst(Selector.from(Garage.class).where("uid", "=", "u1")
				.and(WhereBuilder.b("seriesId", "=", "s1")));
		long defaults = db.count(Selector.from(Garage.class).where("isDefault", "=", 1));
		// The rows are now u1/s1 (isDefault 1), u1/s2 (1) and u2/s1 (0). That gives two u1 rows
		// and two defaults, and one row remains after the u1 rows are deleted.
		db.deleteAll(new ArrayList<Garage>(mine));

		assertEquals(2, mine.size());
		assertEquals("s2", mine.get(0).seriesId);
		assertEquals(a.id, found.id);
		assertEquals(1, found.isDefault);
		assertEquals(2, defaults);
		assertEquals(1, db.findAll(Garage.class).size());
		db.close();
	}

	@Test
	public void upgradeListenerRunsOnVersionChangeOnly() throws Exception {
		final List<String> upgrades = new ArrayList<String>();
		DbUtils.DbUpgradeListener listener = new DbUtils.DbUpgradeListener() {
			@Override
			public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
				upgrades.add(oldVersion + ">" + newVersion);
				try {
					// onUpgrade declares no checked exception, so a dropDb failure is rethrown
					// unchecked.
					db.dropDb();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		};
		DbUtils db = open(1, listener);
		db.save(new Garage("u1", "s1", 0));
		db.close();

		// This open uses the same version as the saved database, so the listener must not run;
		// only the later move to version 2 records "1>2".
		open(1, listener).close();
		db = open(2, listener);

		assertEquals(Arrays.asList("1>2"), upgrades);
		// The listener dropped the database, so the Garage table is gone and findAll gives null
		// rather than an empty list.
		assertFalse(db.tableIsExist(Garage.class));
		assertNull(db.findAll(Garage.class));
		db.close();
	}
}
