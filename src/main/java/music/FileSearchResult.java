package music;

import java.io.File;

/**
 * An audio file found for a track name, ordered by its edit distance from that name, nearest first.
 */
public class FileSearchResult implements Comparable<FileSearchResult> {

	File f;
	int distance;

	public File getF() {
		return f;
	}

	public void setF(File f) {
		this.f = f;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int compareTo(FileSearchResult o) {
		return Integer.compare(distance, o.distance);
	}
}
