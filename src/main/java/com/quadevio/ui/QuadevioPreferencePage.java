/*
 * Preference page where the user enters, loads from a file or removes the registration key, and
 * sees the license or trial status. createContents builds a three-column grid, fills the key box
 * with the stored key wrapped in begin and end markers, and keeps that text in savedKey.
 * refreshView then switches labels, button caption and key-box editability between the registered
 * and unregistered states. Keys typed in, pasted from the clipboard when the page is shown, or
 * read from a file all end in performOk. performOk compares the key with savedKey, asks before
 * replacing a valid key, stores it through the core plugin, reports the outcome and refreshes.
 * Every other method uses widgets made in createContents, so that method must run first.
 */
package com.quadevio.ui;

import com.quadevio.core.QuadevioCorePlugin;
import com.quadevio.core.LicenseInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.MessageFormat;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Quadevio Plug-in Options Page
 *
 */
public class QuadevioPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Widgets below are created in createContents and relabelled by refreshView whenever the
	 * registration state changes.
	 */
	private Link buyLink;
	private Button actionButton;
	private StyledText licenseText;
	private Label licenseTypeLabel;
	private Label statusLabel;
	/**
	 * Package-visible, unlike the other widgets.
	 */
	Text registrationKeyText;
	
	// the last saved key text
	private String savedKey;
	/**
	 * Parent of all widgets; refreshView re-lays it out after changing texts.
	 */
	private Composite panel;
	/**
	 * Created in createContents and released in dispose; read only by readKeyFromClipboard.
	 */
	private Clipboard clipboard;
	private ShellListener shellListener;
	/**
	 * The shell the listener was added to, kept so dispose detaches it from that same shell.
	 */
	private Shell shell;

	public QuadevioPreferencePage() {
		// Configuration scope holds values per installation rather than per workspace, under the
		// core plugin's node.
		IPreferenceStore store = new ScopedPreferenceStore(new ConfigurationScope(), "com.quadevio.core");
		setPreferenceStore(store);
	}

	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createContents(Composite parent) {
	
		panel = new Composite(parent, SWT.NONE);

		statusLabel = new Label(panel, SWT.NONE);
		licenseText = new StyledText(panel, SWT.READ_ONLY);
		licenseText.setBackground(panel.getBackground());
		// Text starts empty; refreshView shows the link only while unregistered.
		buyLink = PreferenceLinks.createLink(panel, "", "preferences");

		Label licenseTypeLabelLabel = new Label(panel, SWT.NONE);
		licenseTypeLabelLabel.setText("License type:");
		licenseTypeLabel = new Label(panel, SWT.WRAP);

		Label registrationKeyLabel = new Label(panel, SWT.NONE);
		registrationKeyLabel.setText("Registration key:");
		registrationKeyText = new Text(panel, SWT.MULTI | SWT.BORDER);
		registrationKeyText.setFont(parent.getFont());
		
		// Null means no key is stored, which leaves the box empty and savedKey null.
		String keyBlock = QuadevioCorePlugin.getDefault().getRegistrationKeyText(true, 32, Text.DELIMITER);
		if (keyBlock == null) {
			savedKey = null;
		} else {
			StringBuilder builder = new StringBuilder();
			builder.append("-----QUADEVIO REGKEY BEGIN-----");
			builder.append(Text.DELIMITER);
			builder.append(keyBlock);
			builder.append("-----QUADEVIO REGKEY END-----");
			// This exact string is what performOk compares against to detect an unchanged key.
			savedKey = builder.toString();
		}
		
		if (savedKey != null) {
			registrationKeyText.setText(savedKey);
		}

		// Rows: status, license text and buy link; type caption and type spanning two columns; key
		// caption and key box spanning two; the button spanning all three.
		GridLayoutFactory.fillDefaults().numColumns(3).applyTo(panel);

		GridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER).applyTo(statusLabel);
		GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).applyTo(licenseText);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(buyLink);

		GridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER).applyTo(licenseTypeLabelLabel);
		GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).span(2, 1).grab(true, false).applyTo(licenseTypeLabel);

		// indent the label so that it is lined up with the edit box
		GridDataFactory.fillDefaults().align(SWT.END, SWT.BEGINNING).indent(0, 3).applyTo(registrationKeyLabel);

		// make the key box 15 lines high
        GC gc = new GC(registrationKeyText);
   	    // Height of one line of text in the key box's font; for example 16 pixels gives a
   	    // 240-pixel hint for 15 lines.
   	    Point textSize = gc.textExtent("X"); //$NON-NLS-1$
   	    gc.dispose();
   	    GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).hint(SWT.DEFAULT, textSize.y * 15).span(2, 1).applyTo(registrationKeyText);

		actionButton = new Button(panel, SWT.PUSH);
		actionButton.addSelectionListener(new ButtonClickListener(this));

		// compute reasonable size for the action button
		GC buttonGC = new GC(actionButton); {
			// The metrics object is a plain value, so it stays usable after the GC is disposed.
			FontMetrics metrics = buttonGC.getFontMetrics();
			buttonGC.dispose();
			
			// 61 by 14 dialog units, converted with the button's own font so the size scales with
			// it.
			int width = Dialog.convertHorizontalDLUsToPixels(metrics, 61);
			int height = Dialog.convertVerticalDLUsToPixels(metrics, 14);
			GridDataFactory.fillDefaults().align(SWT.CENTER | SWT.PUSH, SWT.CENTER).hint(width, height).span(3, 1).applyTo(actionButton);
		}
		
		// Must come after every widget exists, since it sets texts on all of them.
		refreshView();

		// watch shell activation, so that a key copied to the clipboard can be picked up
		shellListener = new ShellActivationListener(this);
		shell = getShell();
		shell.addShellListener(shellListener);

		clipboard = new Clipboard(shell.getDisplay());

		return panel;
	}

	@Override
	public void dispose() {
		// Releases the native clipboard handle and detaches the activation listener from the shell
		// saved at creation.
		clipboard.dispose();
		if (shellListener != null && shell != null) {
			shell.removeShellListener(shellListener);
		}
		super.dispose();
	}
	
	/**
	 * Reads less than 1k from the given file and extracts a registration key from it.
	 */
	final String loadKeyFromFile(String path) throws CoreException {

		BufferedReader reader = null;
		StringBuilder builder = new StringBuilder();
				
		try {
			// Any FileNotFoundException or IOException thrown here or by read is turned into a
			// CoreException carrying a message for the user.
			reader = new BufferedReader(new FileReader(new File(path)));

			char[] buffer = new char[1024];
			// One read of at most 1024 chars; a result that fills the buffer counts as too large,
			// so accepted content is at most 1023 chars.
			int numchars = reader.read(buffer);
			if (numchars < 0 || numchars >= buffer.length) {
				// empty, or too big to be a registration key
				throw new CoreException(new Status(IStatus.ERROR, "com.quadevio.ui", "Selected file is not a Quadevio registration key. Please select another file."));
			}

			builder.append(buffer, 0, numchars);

		} catch (FileNotFoundException notfound) {
			throw new CoreException(new Status(IStatus.ERROR, "com.quadevio.ui", "Selected file cannot be found. Please select another file."));

		} catch (IOException ioe) {
			throw new CoreException(new Status(IStatus.ERROR, "com.quadevio.ui", "Selected file cannot be read. Please select another file."));
			
		} finally {
			
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				// ignore
			}
		}

		String possibleKey = builder.toString();
		// The cheap marker check runs first; extractKeyBlock then also requires the end marker on
		// a line after the begin line.
		if (! hasKeyMarkers(possibleKey)) {
			throw new CoreException(new Status(IStatus.ERROR, "com.quadevio.ui", "Selected file is not a Quadevio registration key. Please select another file."));
		}
		
		String keyBlock = extractKeyBlock(possibleKey);
		if (keyBlock == null) {
			throw new CoreException(new Status(IStatus.ERROR, "com.quadevio.ui", "Selected file is not a Quadevio registration key. Please select another file."));
		}
		
		return keyBlock;
	}
	
	private void refreshView() {
		QuadevioCorePlugin plugin = QuadevioCorePlugin.getDefault();

		// Registered: the key box becomes read-only and the button removes the key; unregistered:
		// it is editable and the button loads a file.
		if (plugin.isRegistered()) {

			statusLabel.setText("Registered to:");

			LicenseInfo info = plugin.getLicenseInfo();
			buyLink.setText("");
			// Type 2 shows the registered name as the host part of a hosted-server URL, bolded in
			// full.
			if (info.getLicenseType() == 2) {
				licenseTypeLabel.setText("Free license for startup/student edition of FogBugz On Demand server");
				String urlString = String.format("https://%s.fogbugz.com/", info.getRegisteredTo());
				licenseText.setText(urlString);
				StyleRange urlRange = new StyleRange(0, urlString.length(), null, null, SWT.BOLD);
				licenseText.setStyleRange(urlRange);
				
			} else if (info.getLicenseType() == 3) {
				licenseTypeLabel.setText("Site license (restricted to registered server)");
				licenseText.setText(info.getRegisteredTo());
				StyleRange siteRange = new StyleRange(0, info.getRegisteredTo().length(), null, null, SWT.BOLD);
				licenseText.setStyleRange(siteRange);

			} else {
				licenseText.setText(info.getRegisteredTo());
				StyleRange nameRange = new StyleRange(0, info.getRegisteredTo().length(), null, null, SWT.BOLD);
				licenseText.setStyleRange(nameRange);
				
				if (info.getLicenseType() == 0 || info.getLicenseType() == 1) {
					
					int computers = info.getComputerCount();
					// Type 0 counts one more computer than stored; for example a count of 2 shows
					// "License for 3 computers".
					if (info.getLicenseType() == 0) {
						computers++;
					}
					// The choice pattern picks the singular word for 1 and the plural for 2 or
					// more.
					licenseTypeLabel.setText(MessageFormat.format("License for {0} {0,choice,1#computer|2#computers}", Integer.valueOf(computers)));

				} else if (info.getLicenseType() == 255) {
					
					licenseTypeLabel.setText("Beta license for unlimited number of computers");
				}
			}
			
			actionButton.setText("Remove Key");
			registrationKeyText.setEditable(false);
			
		} else {
			
			buyLink.setText("<a>Buy now!</a>");
			statusLabel.setText("Not registered:");
			Object[] messageArguments = { plugin.getTrialExpirationDate() };
			
			String base;
			if (plugin.isTrialActive()) {
				// The two ampersands bracket the date part to be bolded; the assertions below
				// require both to be present.
				base = MessageFormat.format("Trial will expire at &{0,date,short}.&", messageArguments);
			} else {
				base = MessageFormat.format("Trial expired at &{0,date,short}.&", messageArguments);
			}

			// the ampersands mark the part of the message that is shown in bold;
			// they are removed from the displayed text
			StringBuilder builder = new StringBuilder();
			
			// Removing the first ampersand shifts the bold text left by one, so it starts at start
			// and is end-start-1 chars long; for "ab&cd.&" start is 2 and end is 6, giving "abcd."
			// with "cd." bold.
			int start = base.indexOf('&');
			Assert.isTrue(start >= 0);
			builder.append(base.substring(0, start));
			
			int end = base.lastIndexOf('&');
			Assert.isTrue(end > start);
			builder.append(base.substring(start+1, end));
			builder.append(base.substring(end+1));

			licenseText.setText(builder.toString());
			StyleRange graceRange = new StyleRange(start, end - start - 1, null, null, SWT.BOLD);
			licenseText.setStyleRange(graceRange);

			licenseTypeLabel.setText("not applicable");
			
			actionButton.setText("Load From File");
			registrationKeyText.setEditable(true);
		}

		// texts have changed, so lay out the panel again
		panel.layout(true);
	}

	@Override
	public boolean performOk() {

		String key = registrationKeyText.getText();
		// An unchanged key needs no saving or message, so OK returns at once.
		if (key.equals(savedKey)) {
			return true;
			
		}

		boolean alreadyRegistered = QuadevioCorePlugin.getDefault().isRegistered();

		boolean userConfirmed = false;
		if (alreadyRegistered) {
			if (!key.equals(savedKey)) {
				
				// Returning false keeps the preference dialog open with the edited text.
				userConfirmed = MessageDialog.openConfirm(getShell(), "Change valid registration key?",
						"Your Quadevio is already registered. Do you really want to change your valid registration key?");
				if ( ! userConfirmed) {
					return false;
				}
			}
		}
		
		try {

			QuadevioCorePlugin.getDefault().setRegistrationKey(key);
			// Set even when the key turns out invalid, so a later OK on the same text returns at
			// once.
			savedKey = key;

		} catch (BackingStoreException e) {
			
			// Save failure is reported, but the method still goes on to show the resulting state
			// and refresh.
			MessageDialog.openError(getShell(), "Unable to set new registration key", "There was an error while saving registration key. Key will be unchanged.");
		}

		String popupTitle;
		String popupMessage;
		// Success is judged by asking the plugin again after the save, not by whether
		// setRegistrationKey threw.
		if (QuadevioCorePlugin.getDefault().isRegistered()) {
			// User successfully registered.
			popupTitle = "Quadevio registration successful";
			popupMessage = "Thank you for registering Quadevio. Feel free to contact support@vendor.example with any questions or suggestions you might have."; 
			MessageDialog.openInformation(getShell(), popupTitle, popupMessage);

		} else if (!userConfirmed) {
			// no warning when the user has confirmed changing a valid key

			popupTitle = "Quadevio registration failed";
			popupMessage = "Your registration key is not valid. Please make sure you have entered your registration key completely, and try again.";
			MessageDialog.openWarning(getShell(), popupTitle, popupMessage);
		}
		
		// update the view to the new registration state
		refreshView();
		return super.performOk();
	}
	
	@Override
	protected void performDefaults() {
		// Restores the last saved key; with no saved key the box is left as it is.
		if (savedKey != null) {
			registrationKeyText.setText(savedKey);
		}
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			
			// Showing the page tries to fill an empty key box from the clipboard before it becomes
			// visible.
			pasteKeyFromClipboard();
		}
		super.setVisible(visible);
	}

	final void pasteKeyFromClipboard() {

		// Read-only means registered, so a pasted key would not be used.
		if (!registrationKeyText.getEditable()) {
			return;
		}
		
		String currentText = registrationKeyText.getText();
		
		// Anything the user has typed, except whitespace only, is never overwritten.
		if (currentText.trim().length() > 0) {
			return;
		}

		String clipboardKey = readKeyFromClipboard();
		
		if (clipboardKey != null) {
			registrationKeyText.setText(clipboardKey);
		}
	}
	
	/**
	 * Reads a registration key from the clipboard contents.
	 * 
	 * <p>The contents can either be plain text, or a list of files, which
	 * are tried in turn.
	 */
	private String readKeyFromClipboard() {
		
		Object contents = clipboard.getContents(TextTransfer.getInstance());
		if (contents != null) {
			
			String clipboardText = contents.toString();
			// Text without markers ends the search here; the file list on the clipboard is then
			// not tried.
			if (!hasKeyMarkers(clipboardText)) {
				return null;
			}
			
			String keyBlock = extractKeyBlock(clipboardText);
			if (keyBlock != null) {
				return keyBlock;
			}
		}

		contents = clipboard.getContents(FileTransfer.getInstance());
		if (contents != null) {
			String[] files = (String[]) contents;
			// The first file that yields a key wins; files that fail are skipped silently.
			for (String filename : files) {
				try {
					return loadKeyFromFile(filename);
				} catch (CoreException ce) {
					// this one might not be ours...
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the lines from the begin marker line up to and including the end
	 * marker line, or null if the text does not contain both markers.
	 */
	private static String extractKeyBlock(String clipboardText) {
		String result;
	    BufferedReader reader = null;
		try {
			
			reader = new BufferedReader(new StringReader(clipboardText));
			String line;
			while ((line = reader.readLine()) != null) {
				// Greater than zero needs at least one char before the marker text, which the
				// leading dashes of the marker line supply.
				if (line.indexOf("QUADEVIO REGKEY BEGIN") > 0) {
					break;
				}
			}
			// Null here means the text has no begin line.
			if (line == null) {
				return null;
			}

			StringBuilder builder = new StringBuilder(); {
				// Lines are rejoined with Text.DELIMITER, so the result uses the widget's line
				// ending whatever the source used.
				builder.append(line);
				builder.append(Text.DELIMITER);
			}

			while ((line = reader.readLine()) != null) {
				builder.append(line);
				builder.append(Text.DELIMITER);

				// copy lines until we see the closing line
				if (line.indexOf("QUADEVIO REGKEY END") > 0) {
					break;
				}
			}

			// Null here means no end line follows the begin line.
			if (line == null) {
				return null;
			}
			
			result = builder.toString();

		} catch (IOException ioe) {

			// A StringReader does not fail on reading; the catch is needed only because readLine
			// declares IOException.
			result = null;
			
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ioe) {
				// ignore
			}
		}

		return result;
	}

	/**
	 * Returns true if the given text appears to contain our
	 * registration key markers
	 */
	private static boolean hasKeyMarkers(String clipboardText) {
		// Checks presence only, not order; extractKeyBlock enforces that the end comes after the
		// begin.
		return clipboardText.indexOf("QUADEVIO REGKEY BEGIN") > 0
				&& clipboardText.indexOf("QUADEVIO REGKEY END") > 0;
	}

	/**
	 * Removes the registration key by saving an empty key. If that is
	 * cancelled, the previous text is restored.
	 */
	final void removeKey() {
		// Hides the blank box that would flash while performOk shows its dialogs.
		registrationKeyText.setRedraw(false);
		try {
			
			String currentKey = registrationKeyText.getText();
			registrationKeyText.setText("");
			// An empty key differs from savedKey, so a registered user is asked to confirm before
			// it is stored.
			boolean performedOkay = performOk();
			
			if ( ! performedOkay) {
				// A refused confirmation puts the old text back; once confirmed, the empty key is
				// stored.
				registrationKeyText.setText(currentKey);
			}
			
		} finally {
			registrationKeyText.setRedraw(true);
		}
	}

	boolean isRegistered() {
		// Asks the plugin each time rather than caching the state.
		return QuadevioCorePlugin.getDefault().isRegistered();
	}

	/**
	 * Lets the user choose a key file, and saves the key read from it.
	 */
	void loadKeyWithFileDialog() {
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
		// Null when the dialog is cancelled, in which case nothing changes.
		String path = dialog.open();
		if (path != null) {
			try {
				String key = loadKeyFromFile(path);
				registrationKeyText.setText(key);
				// Saves at once; performOk shows the success or failure message and refreshes the
				// view.
				performOk();
			} catch (CoreException e) {
				// The exception message is the text of the Status built in loadKeyFromFile.
				MessageDialog.openError(getShell(), "Unable to set registration key from file", e.getMessage());
			}
		}
	}
}
