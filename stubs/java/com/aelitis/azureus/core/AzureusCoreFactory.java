package com.aelitis.azureus.core;

/**
 * Stand-in for the Azureus/Vuze core's AzureusCoreFactory: makes the one core of the program.
 */
public class AzureusCoreFactory {
	private static AzureusCore core;

	public static synchronized AzureusCore create() {
		if (core == null)
			core = new AzureusCore();
		return core;
	}

	public static synchronized AzureusCore getSingleton() {
		return core;
	}

	public static synchronized boolean isCoreRunning() {
		return core != null && core.isStarted();
	}
}
