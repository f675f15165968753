package utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.ISequentialOutStream;
import net.sf.sevenzipjbinding.PropID;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;

/**
 * Extracts the files of a downloaded RAR archive with 7-Zip-JBinding, each by its own name (the
 * archive's folders dropped) into one folder.
 */
public class RarExtractor {

	/** extractPath ends with a separator; returns the files written. */
	public static ArrayList<File> extract(File rarFile, String extractPath) throws Exception {
		RandomAccessFile raf = new RandomAccessFile(rarFile, "r");
		IInArchive archive = null;
		try {
			archive = SevenZip.openInArchive(null, new RandomAccessFileInStream(raf));
			return extract(archive, extractPath);
		} finally {
			if (archive != null)
				archive.close();
			raf.close();
		}
	}

	/** Writes every file of an opened archive into extractPath; throws if one is damaged. */
	public static ArrayList<File> extract(IInArchive archive, String extractPath) throws Exception {
		ArrayList<File> files = new ArrayList<File>();
		for (int i = 0; i < archive.getNumberOfItems(); i++) {
			if (Boolean.TRUE.equals(archive.getProperty(i, PropID.IS_FOLDER)))
				continue;
			String path = archive.getStringProperty(i, PropID.PATH).replace('\\', '/');
			File out = new File(extractPath, path.substring(path.lastIndexOf('/') + 1));
			final FileOutputStream fos = new FileOutputStream(out);
			ExtractOperationResult result;
			try {
				result = archive.extractSlow(i, new ISequentialOutStream() {
					public int write(byte[] data) throws SevenZipException {
						try {
							fos.write(data);
						} catch (IOException e) {
							throw new SevenZipException(e);
						}
						return data.length;
					}
				});
			} finally {
				fos.close();
			}
			if (result != ExtractOperationResult.OK)
				throw new IOException("Extraction of " + path + " failed: " + result);
			files.add(out);
		}
		return files;
	}
}
