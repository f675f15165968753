package org.gudy.azureus2.core3.global;

import org.gudy.azureus2.core3.download.DownloadManager;

/**
 * Stand-in for the Azureus core's GlobalManagerStats: the total receive rate of the downloads.
 */
public class GlobalManagerStats {
	private final GlobalManager manager;

	GlobalManagerStats(GlobalManager manager) {
		this.manager = manager;
	}

	public long getDataReceiveRate() {
		long rate = 0;
		for (DownloadManager d : manager.getDownloadManagers())
			rate += d.getStats().getDataReceiveRate();
		return rate;
	}
}
