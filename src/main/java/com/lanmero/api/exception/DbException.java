/*
 * Checked exception carrying either a message or the cause of a failed database operation.
 */
package com.lanmero.api.exception;

/** A failed {@link com.lanmero.api.DbUtils} operation. */
public class DbException extends Exception {

	private static final long serialVersionUID = 1L;

	public DbException(String detailMessage) {
		super(detailMessage);
	}

	public DbException(Throwable throwable) {
		super(throwable);
	}
}
