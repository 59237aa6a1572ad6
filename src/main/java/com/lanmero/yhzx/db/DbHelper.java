/*
 * Builds the local database configuration. On any version increase the upgrade listener removes
 * the stored user id and then calls dropDb, logging rather than rethrowing a failure.
 */
package com.lanmero.yhzx.db;

import android.content.Context;

import com.lanmero.api.DbUtils;
import com.lanmero.api.exception.DbException;
import com.lanmero.yhzx.utils.PreferenceUtils;

public class DbHelper {

	public static DbUtils.DaoConfig getDaoConfig(Context context) {
		DbUtils.DaoConfig cfg = new DbUtils.DaoConfig(context);
		cfg.setDbName("yhzx.db");
		cfg.setDbVersion(4);
		cfg.setDbUpgradeListener(new DbUtils.DbUpgradeListener() {

			@Override
			public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
				// For example, an upgrade from 3 to 4 passes this check, so the drop runs on every
				// upgrade and no per-version migration is done.
				if(oldVersion < newVersion){
					PreferenceUtils.remove("key_user_id");
					try {
						db.dropDb();
					} catch (DbException e) {
						e.printStackTrace();
					}
				}
			}
		});
		return cfg;
	}
}
