package com.zenronix.common.util;

/**
 * Replacement of the maker's common library (not in the repository, served by no registry):
 * the checked exception of the library's database and Redis calls.
 */
public class LBSException extends Exception {
	private static final long serialVersionUID = 1L;

	public LBSException(String message) {
		super(message);
	}

	public LBSException(String message, Throwable cause) {
		super(message, cause);
	}
}
