/*
 * Checked exception holding only a message; the dispatcher builds it for mapping errors.
 */
package com.lorvinor.mvc.entity;

public class YockMvcException extends Exception {

	private static final long serialVersionUID = -2773474640930625362L;

	public YockMvcException(String message) {
		super(message);
	}

}
