package org.gudy.azureus2.core3.download;

import org.gudy.azureus2.core3.disk.DiskManagerFileInfo;

/**
 * Stand-in for the Azureus core's DownloadManagerListener: told of a download's state changes.
 */
public interface DownloadManagerListener {

	void stateChanged(DownloadManager manager, int state);

	void downloadComplete(DownloadManager manager);

	void completionChanged(DownloadManager manager, boolean bCompleted);

	void positionChanged(DownloadManager download, int oldPosition, int newPosition);

	void filePriorityChanged(DownloadManager download, DiskManagerFileInfo file);
}
