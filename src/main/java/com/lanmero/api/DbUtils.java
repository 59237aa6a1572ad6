/*
 * Maps plain Java objects to SQLite rows by reflection. columns() picks the fields that persist,
 * and createTableIfNotExist builds a table from them. insert, update, put and set move values
 * between fields and ContentValues, while toEntity rebuilds objects from a cursor. create opens
 * the database and runs the upgrade listener when the stored version differs from the config's.
 * select and count add the Selector's where clause with bound args; they and deleteAll first check
 * sqlite_master, so a missing table yields null, 0 or nothing, not an error. SQLExceptions are
 * wrapped as DbException.
 */
package com.lanmero.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lanmero.api.db.sqlite.Selector;
import com.lanmero.api.db.sqlite.WhereBuilder;
import com.lanmero.api.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps entity objects in SQLite. Each entity class has a table of its simple name; each field of a
 * plain type (String, numbers, boolean) is a column of the same name, and the field {@code id} is the
 * key, given by the database when it is 0 on save.
 */
public class DbUtils {

	/**
	 * Called from create with the database already open and before the new version is written, so
	 * the listener can alter or drop tables through db.
	 */
	public interface DbUpgradeListener {
		void onUpgrade(DbUtils db, int oldVersion, int newVersion);
	}

	/**
	 * Defaults: app.db, version 1, no listener.
	 */
	public static class DaoConfig {
		private final Context context;
		private String dbName = "app.db";
		private int dbVersion = 1;
		private DbUpgradeListener dbUpgradeListener;

		public DaoConfig(Context context) {
			// Keeps the application context when there is one and falls back to the given context
			// when that returns null.
			this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}

		public void setDbName(String dbName) {
			this.dbName = dbName;
		}

		public void setDbVersion(int dbVersion) {
			this.dbVersion = dbVersion;
		}

		public void setDbUpgradeListener(DbUpgradeListener dbUpgradeListener) {
			this.dbUpgradeListener = dbUpgradeListener;
		}
	}

	private final SQLiteDatabase database;
	/**
	 * With false (the default), saveAll commits each insert on its own.
	 */
	private boolean allowTransaction;

	private DbUtils(SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * Opens the database; when it has an older or newer version than the config's, the upgrade
	 * listener runs first (not for a new database).
	 */
	public static DbUtils create(DaoConfig config) {
		// openOrCreateDatabase creates the file on first use; a new file reports version 0.
		DbUtils db = new DbUtils(config.context.openOrCreateDatabase(config.dbName, Context.MODE_PRIVATE, null));
		int oldVersion = db.database.getVersion();
		if (oldVersion != config.dbVersion) {
			// A new database (version 0) skips the listener, since tables are made on first save.
			// Example: stored 1, config 2 → onUpgrade(db, 1, 2), then 2 is stored; a lower config
			// version also runs the listener.
			if (oldVersion != 0 && config.dbUpgradeListener != null) {
				config.dbUpgradeListener.onUpgrade(db, oldVersion, config.dbVersion);
			}
			// Written even without a listener, so the listener runs once per version change.
			db.database.setVersion(config.dbVersion);
		}
		return db;
	}

	/** With true, saveAll writes its list in one transaction. */
	public DbUtils configAllowTransaction(boolean allowTransaction) {
		this.allowTransaction = allowTransaction;
		return this;
	}

	/**
	 * The table is looked up by the class's simple name, so two classes with the same simple name
	 * share one table.
	 */
	public boolean tableIsExist(Class<?> entityType) throws DbException {
		Cursor cursor = query("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
				new String[] { entityType.getSimpleName() });
		try {
			return cursor.moveToFirst() && cursor.getInt(0) > 0;
		} finally {
			cursor.close();
		}
	}

	public void save(Object entity) throws DbException {
		// The table is created from the entity's fields on first save.
		createTableIfNotExist(entity.getClass());
		insert(entity, columns(entity.getClass()));
	}

	public void saveAll(List<?> entities) throws DbException {
		if (entities == null || entities.isEmpty()) {
			return;
		}
		createTableIfNotExist(entities.get(0).getClass());
		// Columns come from the first element and are reused for each insert, while the table name
		// comes from each entity's own class.
		List<Field> columns = columns(entities.get(0).getClass());
		if (allowTransaction) {
			// Without a transaction, a failure part way through leaves the earlier rows saved.
			database.beginTransaction();
		}
		try {
			for (Object entity : entities) {
				insert(entity, columns);
			}
			if (allowTransaction) {
				database.setTransactionSuccessful();
			}
		} finally {
			// endTransaction without setTransactionSuccessful, as after an exception, rolls back
			// every insert of the list.
			if (allowTransaction) {
				database.endTransaction();
			}
		}
	}

	/** Writes the named columns of a saved entity (all of them when none is named). */
	public void update(Object entity, String... columns) throws DbException {
		// The id column is never written; it only picks the row. Names in columns that match no
		// field are ignored, and an id with no row changes nothing without an error.
		ContentValues values = new ContentValues();
		for (Field field : columns(entity.getClass())) {
			if (!field.getName().equals("id") && (columns.length == 0 || contains(columns, field.getName()))) {
				put(values, field, entity);
			}
		}
		try {
			database.update(entity.getClass().getSimpleName(), values, "id = ?",
					new String[] { String.valueOf(get(idField(entity.getClass()), entity)) });
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	public void deleteAll(List<?> entities) throws DbException {
		// A missing table means there is nothing to delete; only the first element's class is
		// checked.
		if (entities == null || entities.isEmpty() || !tableIsExist(entities.get(0).getClass())) {
			return;
		}
		try {
			for (Object entity : entities) {
				// Each row is deleted by its own class's table and id; an exception stops the loop
				// with the earlier rows already gone.
				database.delete(entity.getClass().getSimpleName(), "id = ?",
						new String[] { String.valueOf(get(idField(entity.getClass()), entity)) });
			}
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	/** Every row of the class's table; null when there is no such table. */
	public <T> List<T> findAll(Class<T> entityType) throws DbException {
		return findAll(Selector.from(entityType));
	}

	/** The rows that the selector picks; null when there is no such table. */
	public <T> List<T> findAll(Selector selector) throws DbException {
		// The empty suffix returns every matching row.
		return select(selector, "");
	}

	/** The first row that the selector picks, or null. */
	public <T> T findFirst(Selector selector) throws DbException {
		// LIMIT 1 makes SQLite stop after one row; null covers both a missing table and no match.
		List<T> first = select(selector, " LIMIT 1");
		return first == null || first.isEmpty() ? null : first.get(0);
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> select(Selector selector, String limit) throws DbException {
		if (!tableIsExist(selector.getEntityType())) {
			return null;
		}
		List<String> args = new ArrayList<String>();
		// The table name and order-by text go into the SQL string; only the where args are bound
		// as parameters.
		Cursor cursor = query("SELECT * FROM " + selector.getEntityType().getSimpleName() + where(selector, args)
				+ (selector.getOrderBy() == null ? "" : " ORDER BY " + selector.getOrderBy()) + limit,
				args.toArray(new String[args.size()]));
		List<T> result = new ArrayList<T>();
		try {
			while (cursor.moveToNext()) {
				result.add((T) toEntity(selector.getEntityType(), cursor));
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	/**
	 * Returns 0 for a missing table as well as for no match; the selector's order by is not used.
	 */
	public long count(Selector selector) throws DbException {
		if (!tableIsExist(selector.getEntityType())) {
			return 0;
		}
		List<String> args = new ArrayList<String>();
		Cursor cursor = query("SELECT COUNT(*) FROM " + selector.getEntityType().getSimpleName()
				+ where(selector, args), args.toArray(new String[args.size()]));
		try {
			return cursor.moveToFirst() ? cursor.getLong(0) : 0;
		} finally {
			cursor.close();
		}
	}

	public void dropTable(Class<?> entityType) throws DbException {
		execute("DROP TABLE IF EXISTS " + entityType.getSimpleName());
	}

	/** Drops every table of the database. */
	public void dropDb() throws DbException {
		List<String> tables = new ArrayList<String>();
		// android_metadata and sqlite_sequence are internal tables of Android and SQLite. The
		// names are collected first, so the cursor is closed before any DROP runs.
		Cursor cursor = query("SELECT name FROM sqlite_master WHERE type = 'table'"
				+ " AND name NOT IN ('android_metadata', 'sqlite_sequence')", null);
		try {
			while (cursor.moveToNext()) {
				tables.add(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		for (String table : tables) {
			execute("DROP TABLE IF EXISTS " + table);
		}
	}

	/**
	 * The instance can't be used after this.
	 */
	public void close() {
		database.close();
	}

	private void createTableIfNotExist(Class<?> entityType) throws DbException {
		// Example: a class User with fields long id, String name and boolean vip gives CREATE
		// TABLE IF NOT EXISTS User (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, vip INTEGER).
		// An existing table is left as it is, so a field added later gets no column.
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(entityType.getSimpleName())
				.append(" (");
		boolean first = true;
		for (Field field : columns(entityType)) {
			if (!first) {
				sql.append(", ");
			}
			first = false;
			sql.append(field.getName()).append(' ');
			if (field.getName().equals("id")) {
				// An integer id becomes SQLite's rowid, so the database assigns it; any other id
				// type is a plain key that the caller sets.
				sql.append(sqlType(field.getType()).equals("INTEGER") ? "INTEGER PRIMARY KEY AUTOINCREMENT"
						: sqlType(field.getType()) + " PRIMARY KEY");
			} else {
				sql.append(sqlType(field.getType()));
			}
		}
		execute(sql.append(')').toString());
	}

	private void insert(Object entity, List<Field> columns) throws DbException {
		ContentValues values = new ContentValues();
		Field idField = null;
		for (Field field : columns) {
			if (field.getName().equals("id")) {
				idField = field;
				Object id = get(field, entity);
				// A null or zero id is left out so the database assigns one; any other id is
				// written as given.
				if (id == null || (id instanceof Number && ((Number) id).longValue() == 0)) {
					continue;
				}
			}
			put(values, field, entity);
		}
		try {
			// insertOrThrow reports failures such as a duplicate id as SQLException instead of
			// returning -1.
			long rowId = database.insertOrThrow(entity.getClass().getSimpleName(), null, values);
			// The new rowid is copied back only when the id was generated; set ignores id types it
			// does not handle.
			if (idField != null && !values.containsKey("id")) {
				set(idField, entity, rowId);
			}
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	/**
	 * Adds the builder's args to args in order, matching the ? marks in its SQL; with no builder
	 * there is no WHERE.
	 */
	private static String where(Selector selector, List<String> args) {
		WhereBuilder where = selector.getWhereBuilder();
		if (where == null) {
			return "";
		}
		for (String arg : where.getArgs()) {
			args.add(arg);
		}
		return " WHERE " + where.getSql();
	}

	private Cursor query(String sql, String[] args) throws DbException {
		try {
			return database.rawQuery(sql, args);
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	private void execute(String sql) throws DbException {
		try {
			database.execSQL(sql);
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	private static Object toEntity(Class<?> entityType, Cursor cursor) throws DbException {
		try {
			// Needs a no-arg constructor, made accessible so that it may be private.
			java.lang.reflect.Constructor<?> constructor = entityType.getDeclaredConstructor();
			constructor.setAccessible(true);
			Object entity = constructor.newInstance();
			for (Field field : columns(entityType)) {
				int index = cursor.getColumnIndex(field.getName());
				// A missing or NULL column leaves the field at the value the constructor gave it.
				if (index < 0 || cursor.isNull(index)) {
					continue;
				}
				// Booleans are stored as 0/1 and read back as != 0; whole numbers are read as a
				// long and narrowed by set.
				Class<?> type = field.getType();
				if (type == String.class) {
					field.set(entity, cursor.getString(index));
				} else if (type == boolean.class || type == Boolean.class) {
					field.set(entity, cursor.getInt(index) != 0);
				} else if (type == float.class || type == Float.class) {
					field.set(entity, cursor.getFloat(index));
				} else if (type == double.class || type == Double.class) {
					field.set(entity, cursor.getDouble(index));
				} else {
					set(field, entity, cursor.getLong(index));
				}
			}
			return entity;
		} catch (ReflectiveOperationException e) {
			throw new DbException(e);
		}
	}

	/** The fields that are columns: of plain types, neither static nor transient, the class's own first. */
	private static List<Field> columns(Class<?> entityType) {
		List<Field> fields = new ArrayList<Field>();
		// Walks up to Object, so inherited fields are columns too, after the class's own.
		for (Class<?> type = entityType; type != null && type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				// Fields of other types (dates, lists, objects) are skipped because sqlType
				// returns null for them.
				if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()
						&& sqlType(field.getType()) != null) {
					// Lets private fields be read and written.
					field.setAccessible(true);
					fields.add(field);
				}
			}
		}
		return fields;
	}

	/**
	 * Only a column field named exactly id counts.
	 */
	private static Field idField(Class<?> entityType) throws DbException {
		for (Field field : columns(entityType)) {
			if (field.getName().equals("id")) {
				return field;
			}
		}
		throw new DbException(entityType.getName() + " has no id field");
	}

	/**
	 * char and Character map to null, so such fields are not columns; boolean maps to INTEGER and
	 * is stored as 0 or 1 by put.
	 */
	private static String sqlType(Class<?> type) {
		if (type == String.class) {
			return "TEXT";
		}
		if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
			return "REAL";
		}
		if (type == int.class || type == Integer.class || type == long.class || type == Long.class
				|| type == short.class || type == Short.class || type == byte.class || type == Byte.class
				|| type == boolean.class || type == Boolean.class) {
			return "INTEGER";
		}
		return null;
	}

	private static boolean contains(String[] names, String name) {
		for (String n : names) {
			if (n.equals(name)) {
				return true;
			}
		}
		return false;
	}

	private static Object get(Field field, Object entity) throws DbException {
		try {
			return field.get(entity);
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		}
	}

	private static void put(ContentValues values, Field field, Object entity) throws DbException {
		Object value = get(field, entity);
		// Whole numbers go in as long, float and double as double, and anything else as its
		// toString text.
		if (value == null) {
			values.putNull(field.getName());
		} else if (value instanceof Boolean) {
			values.put(field.getName(), (Boolean) value ? 1 : 0);
		} else if (value instanceof Number && !(value instanceof Float || value instanceof Double)) {
			values.put(field.getName(), ((Number) value).longValue());
		} else if (value instanceof Number) {
			values.put(field.getName(), ((Number) value).doubleValue());
		} else {
			values.put(field.getName(), value.toString());
		}
	}

	/** Sets a whole-number field from a long, converted to the field's type. */
	private static void set(Field field, Object entity, long value) throws DbException {
		// Types not listed are left unchanged. Narrowing keeps the low bits: 300 set into a byte
		// gives 44.
		Class<?> type = field.getType();
		try {
			if (type == int.class || type == Integer.class) {
				field.set(entity, (int) value);
			} else if (type == short.class || type == Short.class) {
				field.set(entity, (short) value);
			} else if (type == byte.class || type == Byte.class) {
				field.set(entity, (byte) value);
			} else if (type == long.class || type == Long.class) {
				field.set(entity, value);
			} else if (type == String.class) {
				field.set(entity, String.valueOf(value));
			}
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		}
	}
}
