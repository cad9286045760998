/*
 * Marks a wrapped failure with CODE_ERROR_OPENCONN (-1001) instead of the default 0, so handlers
 * can tell it apart by code.
 */
package com.pelrofen.camcard.sales.api.exception;

public class PostException extends BaseException {

	public PostException(Throwable cause) {
		super(cause);
		code = CODE_ERROR_OPENCONN;
	}

}
