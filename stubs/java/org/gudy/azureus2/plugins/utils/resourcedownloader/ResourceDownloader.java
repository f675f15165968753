package org.gudy.azureus2.plugins.utils.resourcedownloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Azureus core's ResourceDownloader: reads a URL through java.net, so the
 * program's proxy setting applies; a magnet link gives the torrent made from the link itself.
 */
public class ResourceDownloader {
	private final URL url;

	ResourceDownloader(URL url) {
		this.url = url;
	}

	public InputStream download() throws IOException {
		if (url.getProtocol().equals("magnet"))
			return new ByteArrayInputStream(magnetTorrent());
		URLConnection c = url.openConnection();
		c.setRequestProperty("User-Agent", "Mozilla/5.0");
		return c.getInputStream();
	}

	/**
	 * The torrent of a magnet link. The stand-in reaches no peer to get the metadata, so it is made
	 * from the link: named after dn (else the hash), of xl bytes (else one), the hash its piece.
	 */
	private byte[] magnetTorrent() throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : url.getQuery().split("&"))
			p.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		String hash = p.get("xt").replace("urn:btih:", "");
		byte[] name = p.getOrDefault("dn", hash).getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(("d4:infod6:lengthi" + p.getOrDefault("xl", "1") + "e4:name" + name.length + ":").getBytes(StandardCharsets.UTF_8));
		out.write(name);
		out.write(("12:piece lengthi16384e6:pieces" + hash.length() + ":" + hash + "ee").getBytes(StandardCharsets.UTF_8));
		return out.toByteArray();
	}
}
