package org.gudy.azureus2.core3.global;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.gudy.azureus2.core3.download.DownloadManager;

/**
 * Stand-in for the Azureus core's GlobalManager: keeps the downloads added from .torrent files,
 * one per torrent (info hash).
 */
public class GlobalManager {
	private final List<DownloadManager> managers = new ArrayList<DownloadManager>();
	private final GlobalManagerStats stats = new GlobalManagerStats(this);

	public synchronized List<DownloadManager> getDownloadManagers() {
		return new ArrayList<DownloadManager>(managers);
	}

	/**
	 * The download of the torrent file, saved into saveDir; the one already kept for the same
	 * torrent, if any.
	 */
	public synchronized DownloadManager addDownloadManager(String torrentFile, String saveDir) {
		DownloadManager added = new DownloadManager(new File(torrentFile), new File(saveDir));
		for (DownloadManager d : managers)
			if (d.getHash().equals(added.getHash()))
				return d;
		managers.add(added);
		return added;
	}

	public synchronized void removeDownloadManager(DownloadManager manager) {
		if (managers.remove(manager))
			manager.pause();
	}

	public boolean pauseDownload(DownloadManager manager) {
		manager.pause();
		return true;
	}

	public void stopAllDownloads() {
		for (DownloadManager d : getDownloadManagers())
			d.pause();
	}

	public void resumeDownloads() {
		for (DownloadManager d : getDownloadManagers())
			d.resume();
	}

	public void startAllDownloads() {
		resumeDownloads();
	}

	public GlobalManagerStats getStats() {
		return stats;
	}
}
