package org.gudy.azureus2.plugins.utils.resourcedownloader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Stand-in for the Azureus core's ResourceDownloader: reads a URL through java.net, so the
 * program's proxy setting applies.
 */
public class ResourceDownloader {
	private final URL url;

	ResourceDownloader(URL url) {
		this.url = url;
	}

	public InputStream download() throws IOException {
		URLConnection c = url.openConnection();
		c.setRequestProperty("User-Agent", "Mozilla/5.0");
		return c.getInputStream();
	}
}
