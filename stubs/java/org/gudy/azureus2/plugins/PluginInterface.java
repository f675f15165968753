package org.gudy.azureus2.plugins;

import org.gudy.azureus2.plugins.utils.Utilities;

/**
 * Stand-in for the Azureus core's PluginInterface: gives the core's utilities.
 */
public class PluginInterface {
	private final Utilities utilities = new Utilities();

	public Utilities getUtilities() {
		return utilities;
	}
}
