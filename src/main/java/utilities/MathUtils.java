package utilities;

public class MathUtils {

	/**
	 * Byte count with a unit: powers of 1000 (kB, MB, ...) when si, else of 1024 (KiB, MiB, ...),
	 * with the given number of decimals.
	 */
	public static String humanReadableByteCount(long bytes, boolean si, int decimals) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " B";
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format("%." + decimals + "f %sB", bytes / Math.pow(unit, exp), prefix);
	}
}
