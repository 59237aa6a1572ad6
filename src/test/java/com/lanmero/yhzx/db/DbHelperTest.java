/*
 * Checks DbHelper's upgrade path. A database written at version 3 with a saved User is reopened
 * with DbHelper's current config, which must differ from 3 for the upgrade to run. The User table
 * is then gone and the stored user id reads 0.
 */
package com.lanmero.yhzx.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.lanmero.api.DbUtils;
import com.lanmero.yhzx.db.model.User;
import com.lanmero.yhzx.utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

	@Test
	public void upgradeDropsTheDbAndSignsOut() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DbUtils.DaoConfig old = DbHelper.getDaoConfig(app);
		old.setDbVersion(3);
		DbUtils db = DbUtils.create(old);
		User user = new User();
		user.setUid(7);
		db.save(user);
		db.close();
		// Storing a signed-in id gives the upgrade something to clear.
		PreferenceUtils.put("key_user_id", 7);

		db = DbUtils.create(DbHelper.getDaoConfig(app));

		assertFalse(db.tableIsExist(User.class));
		assertEquals(0, PreferenceUtils.getInt("key_user_id"));
		db.close();
	}
}
