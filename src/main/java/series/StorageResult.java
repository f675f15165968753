package series;

/**
 * What a Smart Store run moved: the number of files and their size in bytes.
 */
public class StorageResult {
	long size = 0;
	int total = 0;

	public long getSize() { return size; }
	public void setSize(long size) { this.size = size; }
	public int getTotal() { return total; }
	public void setTotal(int total) { this.total = total; }
}
