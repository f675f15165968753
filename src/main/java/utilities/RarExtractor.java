package utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.IArchiveOpenCallback;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.IInStream;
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
			archive = open(new RandomAccessFileInStream(raf), null);
			return extract(archive, extractPath);
		} finally {
			if (archive != null)
				archive.close();
			raf.close();
		}
	}

	/**
	 * Opens an archive of any format 7-Zip knows (callback may be null). 7-Zip-JBinding is started
	 * first from a folder of this JVM's own: left to itself, it copies its native library to
	 * java.io.tmpdir/SevenZipJBinding-<build>/ and, as its hash check of that copy never matches,
	 * rewrites the file in place at every start, so a JVM that loaded it from there crashes in it
	 * (SIGSEGV in nativeOpenArchive, or in libc at exit) once another JVM starts 7-Zip-JBinding.
	 * The folder goes once the library is loaded (the system keeps a loaded file).
	 */
	public static IInArchive open(IInStream in, IArchiveOpenCallback callback) throws Exception {
		synchronized (RarExtractor.class) {
			if (!SevenZip.isInitializedSuccessfully()) {
				File dir = Files.createTempDirectory("SevenZipJBinding").toFile();
				try {
					SevenZip.initSevenZipFromPlatformJAR(dir);
				} finally {
					FileUtils.deleteQuietly(dir);
				}
			}
		}
		return SevenZip.openInArchive(null, in, callback);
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
