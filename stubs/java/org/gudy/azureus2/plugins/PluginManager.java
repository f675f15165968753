package org.gudy.azureus2.plugins;

/**
 * Stand-in for the Azureus core's PluginManager: gives the default plug-in interface.
 */
public class PluginManager {
	private final PluginInterface defaultInterface = new PluginInterface();

	public PluginInterface getDefaultPluginInterface() {
		return defaultInterface;
	}
}
