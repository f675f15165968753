package com.aelitis.azureus.core;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.gudy.azureus2.core3.global.GlobalManager;
import org.gudy.azureus2.plugins.PluginManager;

/**
 * Stand-in for the Azureus/Vuze core (a torrent client talking to peers on the internet): it
 * starts and stops and holds the global manager of the downloads; it talks to no peer. Started, it
 * makes the "magnet" URL protocol known, whose links its ResourceDownloader reads.
 */
public class AzureusCore {
	private final GlobalManager globalManager = new GlobalManager();
	private final PluginManager pluginManager = new PluginManager();
	private volatile boolean started;
	private static boolean magnetKnown;

	AzureusCore() {
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		// once per JVM; other protocols stay the JDK's
		if (!magnetKnown)
			URL.setURLStreamHandlerFactory(protocol -> protocol.equals("magnet") ? new URLStreamHandler() {
				protected URLConnection openConnection(URL u) throws IOException {
					throw new IOException("A magnet link is read by the core's resource downloader");
				}
			} : null);
		magnetKnown = true;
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
