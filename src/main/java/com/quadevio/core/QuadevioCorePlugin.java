/*
 * Getters read the preference node afresh on each call, and writes flush it at once. Keys are
 * stripped of markers and white space on the way in and cut into lines again on the way out.
 * Registration means the stored key decodes, not merely that a key is stored. getDefault is set by
 * start and cleared by stop.
 */
package com.quadevio.core;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.framework.BundleContext;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Quadevio core plug-in: keeps the registration key and the trial start in the configuration
 * scope, so every workspace of the installation shares them.
 *
 */
public class QuadevioCorePlugin extends Plugin {

	private static final String NODE = "com.quadevio.core";
	private static final String REGISTRATION_KEY = "registrationKey";
	private static final String TRIAL_START = "trialStart";
	private static final String BEGIN_MARKER = "-----QUADEVIO REGKEY BEGIN-----";
	private static final String END_MARKER = "-----QUADEVIO REGKEY END-----";
	/**
	 * 30 × 86,400,000 = 2,592,000,000 ms, which is past the int range, hence long.
	 */
	private static final long TRIAL_LENGTH = TimeUnit.DAYS.toMillis(30);

	// the shared instance
	private static QuadevioCorePlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static QuadevioCorePlugin getDefault() {
		return plugin;
	}

	private static IEclipsePreferences getNode() {
		return ConfigurationScope.INSTANCE.getNode(NODE);
	}

	/**
	 * Returns the stored key, cut into lines of lineLength characters when wrap is set, each line
	 * followed by the delimiter; null while no key is stored.
	 */
	public String getRegistrationKeyText(boolean wrap, int lineLength, String delimiter) {
		String key = getNode().get(REGISTRATION_KEY, null);
		if (key == null) {
			return null;
		}
		// Without wrap the step is the whole key, so the loop makes one pass. Wrapping a
		// 40-character key at 32 gives 32 characters, the delimiter, 8 characters and the
		// delimiter again. Wrap needs a lineLength above 0, or i never advances.
		int step = wrap ? lineLength : key.length();
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < key.length(); i += step) {
			builder.append(key, i, Math.min(i + step, key.length()));
			builder.append(delimiter);
		}
		return builder.toString();
	}

	/**
	 * Stores the key found between the marker lines of the given text, or in the whole text,
	 * with all white space taken out. An empty key removes the stored one.
	 */
	public void setRegistrationKey(String text) throws BackingStoreException {
		int begin = text.indexOf(BEGIN_MARKER);
		int end = text.indexOf(END_MARKER);
		// The markers count only when both appear with END after BEGIN; otherwise the whole text
		// is kept, including a lone marker.
		if (begin >= 0 && end > begin) {
			text = text.substring(begin + BEGIN_MARKER.length(), end);
		}
		// This joins a key wrapped over lines, so two 20-character lines become one 40-character
		// key; text must not be null.
		String key = text.replaceAll("\\s", "");

		IEclipsePreferences node = getNode();
		if (key.isEmpty()) {
			node.remove(REGISTRATION_KEY);
		} else {
			node.put(REGISTRATION_KEY, key);
		}
		node.flush();
	}

	/**
	 * Returns the licence that the stored key grants, or null.
	 */
	public LicenseInfo getLicenseInfo() {
		String key = getNode().get(REGISTRATION_KEY, null);
		// A stored key that the decoder refuses gives null, the same as no key.
		return key == null ? null : LicenseKeys.decode(key);
	}

	public boolean isRegistered() {
		return getLicenseInfo() != null;
	}

	/**
	 * Returns the end of the trial, 30 days after it started. The start is recorded the first
	 * time it is asked for.
	 */
	public Date getTrialExpirationDate() {
		IEclipsePreferences node = getNode();
		long start = node.getLong(TRIAL_START, 0);
		// 0 means no start was recorded, so the first call from any workspace fixes the start to
		// now.
		if (start == 0) {
			start = System.currentTimeMillis();
			node.putLong(TRIAL_START, start);
			try {
				node.flush();
			} catch (BackingStoreException e) {
				// the start stays recorded in the node for this session
			}
		}
		return new Date(start + TRIAL_LENGTH);
	}

	public boolean isTrialActive() {
		// This is false at the expiration instant itself, and the call also starts the trial if
		// none is recorded.
		return new Date().before(getTrialExpirationDate());
	}
}
