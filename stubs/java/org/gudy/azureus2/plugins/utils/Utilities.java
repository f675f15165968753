package org.gudy.azureus2.plugins.utils;

import org.gudy.azureus2.plugins.utils.resourcedownloader.ResourceDownloaderFactory;

/**
 * Stand-in for the Azureus core's plug-in Utilities: gives the resource downloader factory.
 */
public class Utilities {
	private final ResourceDownloaderFactory factory = new ResourceDownloaderFactory();

	public ResourceDownloaderFactory getResourceDownloaderFactory() {
		return factory;
	}
}
