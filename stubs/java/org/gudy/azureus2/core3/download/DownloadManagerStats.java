package org.gudy.azureus2.core3.download;

/**
 * Stand-in for the Azureus core's DownloadManagerStats: the stand-in talks to no peer, so nothing
 * is received; completion is what its files already hold on disk.
 */
public class DownloadManagerStats {
	/** The ETA of a download that receives nothing: never (seconds, shown as "> 1 year"). */
	static final long NEVER = 31536000000L;
	private final DownloadManager manager;

	DownloadManagerStats(DownloadManager manager) {
		this.manager = manager;
	}

	/** Thousandths done. */
	public int getCompleted() {
		return (int) (manager.getSize() == 0 ? 0 : manager.bytesPresent() * 1000 / manager.getSize());
	}

	public long getETA() {
		return manager.bytesPresent() >= manager.getSize() ? 0 : NEVER;
	}

	public long getDataReceiveRate() {
		return 0;
	}
}
