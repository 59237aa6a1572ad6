/*
 * Builds a query through chained calls that each return this; the getters then hand the entity
 * class, the WhereBuilder and the finished ORDER BY text to whatever runs the query.
 */
package com.lanmero.api.db.sqlite;

/** A query on the table of one entity class: an optional WHERE clause and ORDER BY. */
public class Selector {

	private final Class<?> entityType;
	private WhereBuilder whereBuilder;
	private String orderBy;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Selector where(String columnName, String op, Object value) {
		// Replaces any condition set before, so call where first and add further conditions with
		// and.
		whereBuilder = WhereBuilder.b(columnName, op, value);
		return this;
	}

	public Selector and(WhereBuilder other) {
		whereBuilder = whereBuilder == null ? other : whereBuilder.and(other);
		return this;
	}

	public Selector orderBy(String columnName, boolean desc) {
		orderBy = columnName + (desc ? " DESC" : " ASC");
		return this;
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	public WhereBuilder getWhereBuilder() {
		return whereBuilder;
	}

	public String getOrderBy() {
		return orderBy;
	}
}
