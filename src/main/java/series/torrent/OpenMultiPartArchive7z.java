package series.torrent;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.sevenzipjbinding.IArchiveOpenCallback;
import net.sf.sevenzipjbinding.IArchiveOpenVolumeCallback;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.IInStream;
import net.sf.sevenzipjbinding.PropID;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;

import utilities.RarExtractor;

/**
 * Opens a RAR set split in volumes (part1.rar, part2.rar... or .rar, .r00...) lying in one folder
 * with 7-Zip-JBinding, and extracts its files.
 */
public class OpenMultiPartArchive7z {

	/**
	 * Extracts the set that rar belongs to into extractPath (ending with a separator), opening it
	 * from its first volume (name.part1.rar when rar is name.partN.rar); each extracted file is
	 * then renamed as the series of the torrent asks, tempFolder being the torrent's temp folder
	 * that holds seriesName.txt. Returns true on error.
	 */
	public static boolean extractRar(String rar, String extractPath, String tempFolder) {
		VolumeCallback volumes = new VolumeCallback();
		IInArchive archive = null;
		Matcher part = Pattern.compile("(?i)(.*\\.part)(\\d+)(\\.rar)").matcher(rar);
		String first = part.matches() ? part.group(1) + String.format("%0" + part.group(2).length() + "d", 1) + part.group(3) : rar;
		try {
			archive = RarExtractor.open(volumes.getStream(first), volumes);
			for (File f : RarExtractor.extract(archive, extractPath))
				AzureusDownloader.renameTorrent(f.getPath(), tempFolder);
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		} finally {
			try {
				if (archive != null)
					archive.close();
			} catch (SevenZipException e) {
				e.printStackTrace();
			}
			try {
				volumes.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** Gives 7-Zip the volumes it asks for by name; null for a volume that does not exist. */
	private static class VolumeCallback implements IArchiveOpenVolumeCallback, IArchiveOpenCallback {
		private final Map<String, RandomAccessFile> opened = new HashMap<String, RandomAccessFile>();
		private String current;

		public Object getProperty(PropID propID) {
			return propID == PropID.NAME ? current : null;
		}

		public IInStream getStream(String filename) throws SevenZipException {
			try {
				RandomAccessFile raf = opened.get(filename);
				if (raf == null) {
					if (!new File(filename).isFile())
						return null;
					raf = new RandomAccessFile(filename, "r");
					opened.put(filename, raf);
				}
				current = filename;
				raf.seek(0);
				return new RandomAccessFileInStream(raf);
			} catch (IOException e) {
				throw new SevenZipException("Cannot open volume " + filename, e);
			}
		}

		public void setTotal(Long files, Long bytes) {
		}

		public void setCompleted(Long files, Long bytes) {
		}

		void close() throws IOException {
			for (RandomAccessFile raf : opened.values())
				raf.close();
		}
	}
}
