/*
 * One framework host and one Display serve the whole class, while each test gets a cleared
 * preference node and a fresh shell. Widgets are read by walking the control tree, and the modal
 * dialog that a save opens is closed by a runnable queued beforehand. Since LicenseKeys.decode
 * returns null for every key, a save stores the key but reports failure.
 */
package com.quadevio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quadevio.core.QuadevioCorePlugin;
import com.quadevio.host.WorkbenchStandIn;

/**
 * The preference page, hosted by the workbench stand-in, in a shell under Xvfb.
 */
public class QuadevioPreferencePageTest {

	/**
	 * This is the line delimiter the Text widget uses, so expected strings match the box on every
	 * platform.
	 */
	private static final String NL = Text.DELIMITER;
	private static final String KEY = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcd";
	/**
	 * KEY is cut into two 20-character lines between the markers, with a trailing break;
	 * setRegistrationKey strips it back to KEY.
	 */
	private static final String BLOCK = "-----QUADEVIO REGKEY BEGIN-----" + NL + "ABCDEFGHIJKLMNOPQRST" + NL
			+ "UVWXYZ0123456789abcd" + NL + "-----QUADEVIO REGKEY END-----" + NL;
	private static final String FAILED = "Quadevio registration failed";
	private static final String NOT_A_KEY = "Selected file is not a Quadevio registration key. Please select another file.";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static WorkbenchStandIn host;
	private static Display display;
	private Shell shell;
	/**
	 * Title of the dialog that closeNextDialog closed. JUnit makes a new instance per test, so it
	 * starts null in each.
	 */
	private String dialogTitle;

	@BeforeClass
	public static void startHost() throws Exception {
		host = new WorkbenchStandIn();
		host.start(Files.createTempDirectory("configuration").toString());
		display = new Display();
	}

	@AfterClass
	public static void stopHost() throws Exception {
		display.dispose();
		host.stop();
	}

	@Before
	public void clearNode() throws Exception {
		// Removes both the key and the trial start, so each test starts unregistered with no trial
		// recorded. No flush is needed, as the plug-in reads this same node.
		ConfigurationScope.INSTANCE.getNode("com.quadevio.core").clear();
		shell = new Shell(display);
	}

	@After
	public void closeShell() {
		shell.dispose();
	}

	private QuadevioPreferencePage openPage() {
		QuadevioPreferencePage page = new QuadevioPreferencePage();
		// init gets null, as in the host's main, and the page sits directly in the test shell with
		// no dialog around it.
		page.init(null);
		page.createControl(shell);
		return page;
	}

	/** Closes the next message dialog that opens and records its title. */
	private void closeNextDialog() {
		// Queued because performOk blocks in the modal dialog, whose event loop runs this runnable
		// and closes every shell but the test shell.
		display.asyncExec(() -> {
			for (Shell dialog : display.getShells()) {
				if (dialog != shell) {
					dialogTitle = dialog.getText();
					dialog.close();
				}
			}
		});
	}

	private static List<Control> controls(Control control) {
		// Depth first, each parent before its children, so a composite holding one label gives
		// [composite, label].
		List<Control> controls = new ArrayList<>(List.of(control));
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				controls.addAll(controls(child));
			}
		}
		return controls;
	}

	private static List<String> texts(QuadevioPreferencePage page) {
		List<String> texts = new ArrayList<>();
		for (Control control : controls(page.getControl())) {
			if (control instanceof Label) {
				texts.add(((Label) control).getText());
			} else if (control instanceof Button) {
				texts.add(((Button) control).getText());
			} else if (control instanceof Link) {
				texts.add(((Link) control).getText());
			} else if (control instanceof StyledText) {
				texts.add(((StyledText) control).getText());
			}
		}
		return texts;
	}

	/**
	 * Order matters: the closer must be queued before performOk, which does not return until the
	 * dialog closes.
	 */
	private void save(QuadevioPreferencePage page, String text) {
		page.registrationKeyText.setText(text);
		closeNextDialog();
		page.performOk();
	}

	@Test
	public void opensUnregisteredOnTrial() {
		QuadevioPreferencePage page = openPage();
		// Asking here records the trial start if the page did not, so the page and the test read
		// the same start.
		String date = DateFormat.getDateInstance(DateFormat.SHORT)
				.format(QuadevioCorePlugin.getDefault().getTrialExpirationDate());

		List<String> texts = texts(page);
		assertTrue(texts.contains("Not registered:"));
		assertTrue(texts.contains("Trial will expire at " + date + "."));
		assertTrue(texts.contains("not applicable"));
		assertTrue(texts.contains("Load From File"));
		assertTrue(texts.contains("<a>Buy now!</a>"));
		StyledText license = (StyledText) controls(page.getControl()).stream().filter(StyledText.class::isInstance).findFirst().get();
		// The prefix is 21 characters, so the date starts at offset 21, and offset 20, the
		// prefix's last space, must have no style.
		int dateOffset = "Trial will expire at ".length();
		assertNull(license.getStyleRangeAtOffset(dateOffset - 1));
		assertEquals(SWT.BOLD, license.getStyleRangeAtOffset(dateOffset).fontStyle);
		assertEquals(SWT.BOLD, license.getStyleRangeAtOffset(dateOffset + date.length() - 1).fontStyle);
		assertTrue(page.registrationKeyText.getEditable());
		assertEquals("", page.registrationKeyText.getText());
	}

	@Test
	public void savesKeyThatTheCheckRefuses() {
		QuadevioPreferencePage page = openPage();
		save(page, BLOCK);

		// Without wrap the stored key comes back as KEY plus one delimiter, which shows the
		// markers and line breaks were stripped.
		assertEquals(KEY + NL, QuadevioCorePlugin.getDefault().getRegistrationKeyText(false, 0, NL));
		assertEquals(FAILED, dialogTitle);
		assertTrue(texts(page).contains("Not registered:"));

		QuadevioPreferencePage reopened = openPage();
		// Reopening shows the stored key wrapped at 32 between the markers with no trailing break,
		// so 40 characters give lines of 32 and 8.
		assertEquals("-----QUADEVIO REGKEY BEGIN-----" + NL + KEY.substring(0, 32) + NL + KEY.substring(32) + NL
				+ "-----QUADEVIO REGKEY END-----", reopened.registrationKeyText.getText());
	}

	@Test
	public void savingEmptyBoxStoresNothing() {
		// An empty box removes any stored key, yet the failure dialog still opens.
		save(openPage(), "");

		assertEquals(FAILED, dialogTitle);
		assertNull(QuadevioCorePlugin.getDefault().getRegistrationKeyText(false, 0, NL));
	}

	@Test
	public void restoreDefaultsPutsSavedKeyBack() {
		QuadevioPreferencePage page = openPage();
		save(page, BLOCK);
		page.registrationKeyText.setText("changed");
		// Defaults bring back the text as saved, in 20-character lines, not the 32-character form
		// a reopened page shows.
		page.performDefaults();

		assertEquals(BLOCK, page.registrationKeyText.getText());
	}

	@Test
	public void showsExpiredTrial() {
		// Starting 31 days back ends the 30-day trial one day ago. The start is not 0, so
		// getTrialExpirationDate keeps it.
		long start = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31);
		ConfigurationScope.INSTANCE.getNode("com.quadevio.core").putLong("trialStart", start);
		String date = DateFormat.getDateInstance(DateFormat.SHORT)
				.format(QuadevioCorePlugin.getDefault().getTrialExpirationDate());

		assertTrue(texts(openPage()).contains("Trial expired at " + date + "."));
	}

	@Test
	public void loadsKeyFromFile() throws Exception {
		QuadevioPreferencePage page = openPage();
		File keyFile = folder.newFile();
		Files.writeString(keyFile.toPath(), "Your key:" + NL + BLOCK + "Thank you" + NL);
		// The lines around the block are dropped, and only the marker block with its line breaks
		// comes back.
		String block = page.loadKeyFromFile(keyFile.getPath());
		assertEquals(BLOCK, block);
		save(page, block);
		assertEquals(KEY + NL, QuadevioCorePlugin.getDefault().getRegistrationKeyText(false, 0, NL));

		File empty = folder.newFile();
		File big = folder.newFile();
		// Exactly 1024 ASCII characters holding a whole block, yet it is refused, although shorter
		// text around a block is accepted.
		Files.writeString(big.toPath(), BLOCK + "x".repeat(1024 - BLOCK.length()));
		File plain = folder.newFile();
		// A bare key without markers is refused from a file, though setRegistrationKey would take
		// it as whole text.
		Files.writeString(plain.toPath(), KEY);
		String[][] cases = {
				{ new File(folder.getRoot(), "missing").getPath(), "Selected file cannot be found. Please select another file." },
				{ empty.getPath(), NOT_A_KEY }, { big.getPath(), NOT_A_KEY }, { plain.getPath(), NOT_A_KEY } };
		for (String[] failing : cases) {
			try {
				page.loadKeyFromFile(failing[0]);
				fail(failing[0]);
			} catch (CoreException e) {
				assertEquals(failing[1], e.getMessage());
			}
		}
	}

	@Test
	public void pastesKeyFromClipboard() throws Exception {
		Clipboard clipboard = new Clipboard(display);
		try {
			QuadevioPreferencePage page = openPage();
			clipboard.setContents(new Object[] { "Your key:" + NL + BLOCK }, new Transfer[] { TextTransfer.getInstance() });
			// Showing the page pastes from the text clipboard and keeps only the block.
			page.setVisible(true);
			assertEquals(BLOCK, page.registrationKeyText.getText());

			File keyFile = folder.newFile();
			Files.writeString(keyFile.toPath(), BLOCK);
			clipboard.setContents(new Object[] { new String[] { keyFile.getPath() } }, new Transfer[] { FileTransfer.getInstance() });
			page.registrationKeyText.setText("");
			// The box is emptied first, and Activate on the shell reaches the page's activation
			// listener. The last step shows that neither path overwrites typed text.
			shell.notifyListeners(SWT.Activate, new Event());
			assertEquals(BLOCK, page.registrationKeyText.getText());

			page.registrationKeyText.setText("typed");
			shell.notifyListeners(SWT.Activate, new Event());
			page.setVisible(true);
			assertEquals("typed", page.registrationKeyText.getText());
		} finally {
			clipboard.dispose();
		}
	}
}
