package org.gudy.azureus2.core3.download;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Azureus core's DownloadManager: a download read from a .torrent file (bencode:
 * its name, size and files), saved into the folder given. It talks to no peer: like a client that
 * checks the data already there, it is complete (state 60) when its files are present in that
 * folder, else downloading (50); a file that is no torrent gives an error (100). Pause, resume and
 * initialize change its state and tell its listeners.
 */
public class DownloadManager {
	public static final int STATE_INITIALIZED = 10;
	public static final int STATE_DOWNLOADING = 50;
	public static final int STATE_SEEDING = 60;
	public static final int STATE_STOPPED = 70;
	public static final int STATE_ERROR = 100;

	private String name;
	private String hash;
	private File saveLocation;
	private String errorDetails = "";
	private final List<File> files = new ArrayList<File>();
	private final List<Long> lengths = new ArrayList<Long>();
	private long size;
	private volatile int state;
	private final List<DownloadManagerListener> listeners = new CopyOnWriteArrayList<DownloadManagerListener>();
	private final DownloadManagerStats stats = new DownloadManagerStats(this);

	/** A file that is no torrent gives a download in error, named after the file. */
	public DownloadManager(File torrent, File saveDir) {
		try {
			read(torrent, saveDir);
		} catch (Exception e) {
			name = torrent.getName();
			hash = torrent.getAbsolutePath();
			saveLocation = new File(saveDir, name);
			errorDetails = "Not a valid torrent file";
			state = STATE_ERROR;
		}
	}

	@SuppressWarnings("unchecked")
	private void read(File torrent, File saveDir) throws Exception {
		byte[] data = Files.readAllBytes(torrent.toPath());
		int[] infoSpan = new int[2];
		Map<String, Object> info = (Map<String, Object>) ((Map<String, Object>) decode(data, new int[1], infoSpan)).get("info");
		name = (String) info.get("name");
		saveLocation = new File(saveDir, name);
		if (info.get("files") == null)
			addFile(saveLocation, (Long) info.get("length"));
		else
			for (Map<String, Object> f : (List<Map<String, Object>>) info.get("files"))
				addFile(new File(saveLocation, String.join("/", (List<String>) (List<?>) f.get("path"))), (Long) f.get("length"));
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		sha1.update(data, infoSpan[0], infoSpan[1] - infoSpan[0]);
		hash = String.format("%040x", new BigInteger(1, sha1.digest()));
		state = bytesPresent() >= size ? STATE_SEEDING : STATE_DOWNLOADING;
	}

	private void addFile(File file, long length) {
		files.add(file);
		lengths.add(length);
		size += length;
	}

	/**
	 * Decodes the bencoded value at pos[0] and moves pos[0] past it; infoSpan gets the bytes of
	 * the top-level "info" value, whose SHA-1 is the torrent's hash.
	 */
	private static Object decode(byte[] b, int[] pos, int[] infoSpan) throws IOException {
		byte c = b[pos[0]];
		if (c == 'i') {
			int end = indexOf(b, 'e', pos[0]);
			long value = Long.parseLong(new String(b, pos[0] + 1, end - pos[0] - 1, StandardCharsets.US_ASCII));
			pos[0] = end + 1;
			return value;
		}
		if (c == 'l' || c == 'd') {
			pos[0]++;
			List<Object> list = new ArrayList<Object>();
			Map<String, Object> map = new HashMap<String, Object>();
			while (b[pos[0]] != 'e') {
				if (c == 'l') {
					list.add(decode(b, pos, infoSpan));
					continue;
				}
				String key = (String) decode(b, pos, infoSpan);
				int start = pos[0];
				map.put(key, decode(b, pos, infoSpan));
				if (key.equals("info")) {
					infoSpan[0] = start;
					infoSpan[1] = pos[0];
				}
			}
			pos[0]++;
			return c == 'l' ? list : map;
		}
		int colon = indexOf(b, ':', pos[0]);
		int length = Integer.parseInt(new String(b, pos[0], colon - pos[0], StandardCharsets.US_ASCII));
		pos[0] = colon + 1 + length;
		return new String(b, colon + 1, length, StandardCharsets.UTF_8);
	}

	private static int indexOf(byte[] b, char c, int from) throws IOException {
		for (int i = from; i < b.length; i++)
			if (b[i] == c)
				return i;
		throw new IOException("Not a torrent file");
	}

	/** Bytes of the download already in its files on disk. */
	long bytesPresent() {
		long present = 0;
		for (int i = 0; i < files.size(); i++)
			present += Math.min(files.get(i).length(), lengths.get(i));
		return present;
	}

	private void setState(int newState) {
		state = newState;
		for (DownloadManagerListener l : listeners)
			l.stateChanged(this, newState);
	}

	/** The torrent's info hash (hex), which tells one torrent from another. */
	public String getHash() {
		return hash;
	}

	public void addListener(DownloadManagerListener listener) {
		listeners.add(listener);
		listener.stateChanged(this, state);
	}

	public int getState() {
		return state;
	}

	public String getDisplayName() {
		return name;
	}

	public long getSize() {
		return size;
	}

	public DownloadManagerStats getStats() {
		return stats;
	}

	public int getNbSeeds() {
		return 0;
	}

	public int getNbPeers() {
		return 0;
	}

	public String getErrorDetails() {
		return errorDetails;
	}

	public File getAbsoluteSaveLocation() {
		return saveLocation;
	}

	/** A stopped download does not check its data. */
	public boolean isDownloadComplete(boolean includeDND) {
		boolean complete = state != STATE_STOPPED && state != STATE_ERROR && bytesPresent() >= size;
		if (complete && state != STATE_SEEDING)
			setState(STATE_SEEDING);
		return complete;
	}

	public void pause() {
		if (state != STATE_STOPPED && state != STATE_ERROR)
			setState(STATE_STOPPED);
	}

	public void initialize() {
		if (state == STATE_STOPPED)
			setState(STATE_INITIALIZED);
	}

	public void resume() {
		if (state == STATE_STOPPED || state == STATE_INITIALIZED)
			setState(bytesPresent() >= size ? STATE_SEEDING : STATE_DOWNLOADING);
	}
}
