package org.gudy.azureus2.core3.disk;

/**
 * Stand-in for the Azureus core's DiskManagerFileInfo: a file of a download (only a parameter
 * type of DownloadManagerListener here).
 */
public interface DiskManagerFileInfo {
}
