package org.gudy.azureus2.plugins.utils.resourcedownloader;

import java.net.URL;

/**
 * Stand-in for the Azureus core's ResourceDownloaderFactory: makes a downloader for a URL.
 */
public class ResourceDownloaderFactory {

	public ResourceDownloader create(URL url) {
		return new ResourceDownloader(url);
	}
}
