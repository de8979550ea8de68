/*
 * Builds SWT links that open a fixed store address through the system's default program, with the
 * given source appended as a query value.
 */
package com.quadevio.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

/**
 * Links to the vendor's store on the preference pages.
 *
 */
final class PreferenceLinks {

	private PreferenceLinks() {
	}

	/**
	 * Creates a link that opens the store in the system browser; the source tells the store
	 * where the user came from.
	 */
	static Link createLink(Composite parent, String text, String source) {
		Link link = new Link(parent, SWT.NONE);
		link.setText(text);
		// Any anchor in the text opens the same address, and source is appended as given.
		link.addListener(SWT.Selection, event -> Program.launch("https://vendor.example/buy?source=" + source));
		return link;
	}
}
