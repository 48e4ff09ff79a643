/*
 * Callback for a dialog button, given the edited text or null.
 */
package com.sytevel.util;

public interface IDorreVexAction {

	public void run(String editedValue);
	
}
