/*
 * Unlike the Eclipse workbench, it runs the preferences and core activators by hand on the
 * framework's own context instead of installing them as bundles, and main passes null to init
 * where the workbench passes itself.
 */
package com.quadevio.host;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.osgi.launch.EquinoxFactory;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

import com.quadevio.core.QuadevioCorePlugin;
import com.quadevio.ui.QuadevioPreferencePage;

/**
 * Stand-in for the Eclipse workbench, the host program that loads this plug-in. It does the
 * host's part and no more: it starts the Equinox framework, the preferences bundle and the core
 * plug-in, and shows the preference page in a preference dialog, as Window > Preferences does.
 *
 */
public class WorkbenchStandIn {

	private Framework framework;
	private BundleContext context;
	private BundleActivator preferences;
	private BundleActivator plugin;

	/**
	 * Starts the framework with its configuration area in the given folder, then the
	 * preferences bundle and the core plug-in.
	 */
	public void start(String configurationArea) throws Exception {
		Map<String, String> configuration = new HashMap<>();
		configuration.put("osgi.configuration.area", new File(configurationArea).getAbsolutePath());
		framework = new EquinoxFactory().newFramework(configuration);
		framework.start();
		context = framework.getBundleContext();

		preferences = new org.eclipse.core.internal.preferences.Activator();
		preferences.start(context);
		plugin = new QuadevioCorePlugin();
		plugin.start(context);
	}

	public void stop() throws Exception {
		plugin.stop(context);
		preferences.stop(context);
		framework.stop();
		framework.waitForStop(10000);
	}

	public static void main(String[] args) throws Exception {
		WorkbenchStandIn host = new WorkbenchStandIn();
		host.start(args.length > 0 ? args[0] : "configuration");
		Display display = new Display();
		try {
			QuadevioPreferencePage page = new QuadevioPreferencePage();
			page.setTitle("Quadevio");
			page.init(null);
			PreferenceManager manager = new PreferenceManager();
			manager.addToRoot(new PreferenceNode("com.quadevio.ui", page));
			new PreferenceDialog(null, manager).open();
		} finally {
			host.stop();
			display.dispose();
		}
	}
}
