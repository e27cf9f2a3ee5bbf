/*
 * Unchecked exception UfsServiceBean throws when no location returns any wafermap.
 */
package com.quariro.wmdbinterface.impl;

public class NoMapFoundException extends RuntimeException {
	private static final long serialVersionUID = -767175499903083476L;

	public NoMapFoundException(String description) {
		super(description);
	}
}
