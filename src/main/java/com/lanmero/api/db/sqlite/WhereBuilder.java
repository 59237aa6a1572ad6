package com.lanmero.api.db.sqlite;

import java.util.ArrayList;
import java.util.List;

/** A WHERE clause whose values are bound as parameters. */
public class WhereBuilder {

	private final StringBuilder sql = new StringBuilder();
	private final List<String> args = new ArrayList<String>();

	private WhereBuilder() {
	}

	/** One condition, such as {@code b("uid", "=", uid)}; a null value becomes IS NULL or IS NOT NULL. */
	public static WhereBuilder b(String columnName, String op, Object value) {
		WhereBuilder builder = new WhereBuilder();
		if (value == null) {
			builder.sql.append(columnName).append("=".equals(op) ? " IS NULL" : " IS NOT NULL");
		} else {
			builder.sql.append(columnName).append(' ').append(op).append(" ?");
			builder.args.add(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString());
		}
		return builder;
	}

	/** Joins another clause to this one with AND. */
	public WhereBuilder and(WhereBuilder other) {
		sql.insert(0, '(').append(") AND (").append(other.sql).append(')');
		args.addAll(other.args);
		return this;
	}

	public String getSql() {
		return sql.toString();
	}

	public String[] getArgs() {
		return args.toArray(new String[args.size()]);
	}
}
