/*
 * The choice is made at each click by asking the page then, so the same button follows the
 * registration state as it changes; the listener keeps no state beyond the page.
 */
package com.quadevio.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The action button of the preference page: removes the key while registered, else loads
 * one from a file.
 *
 */
class ButtonClickListener extends SelectionAdapter {

	private final QuadevioPreferencePage page;

	ButtonClickListener(QuadevioPreferencePage page) {
		this.page = page;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		if (page.isRegistered()) {
			page.removeKey();
		} else {
			page.loadKeyWithFileDialog();
		}
	}
}
