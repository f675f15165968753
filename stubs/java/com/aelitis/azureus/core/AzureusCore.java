package com.aelitis.azureus.core;

import org.gudy.azureus2.core3.global.GlobalManager;
import org.gudy.azureus2.plugins.PluginManager;

/**
 * Stand-in for the Azureus/Vuze core (a torrent client talking to peers on the internet): it
 * starts and stops and holds the global manager of the downloads; it talks to no peer.
 */
public class AzureusCore {
	private final GlobalManager globalManager = new GlobalManager();
	private final PluginManager pluginManager = new PluginManager();
	private volatile boolean started;

	AzureusCore() {
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		started = true;
	}

	public void stop() {
		globalManager.stopAllDownloads();
		started = false;
	}

	public GlobalManager getGlobalManager() {
		return globalManager;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}
}
