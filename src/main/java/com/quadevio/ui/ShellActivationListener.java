/*
 * The listener holds no state but the page and forwards every shell activation to it; the page
 * decides whether the clipboard holds a key to paste.
 */
package com.quadevio.ui;

import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;

/**
 * Offers a key copied to the clipboard whenever the preference dialog is activated.
 *
 */
class ShellActivationListener extends ShellAdapter {

	private final QuadevioPreferencePage page;

	ShellActivationListener(QuadevioPreferencePage page) {
		this.page = page;
	}

	@Override
	public void shellActivated(ShellEvent e) {
		page.pasteKeyFromClipboard();
	}
}
