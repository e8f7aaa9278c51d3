/*
 * Generic callback for a remove-button click on one item of type T.
 */
package com.lorvalia.business.ui;

public interface DetailCallback<T> {
	void onRemoveButtonClick(T item);
}
