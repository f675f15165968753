/*
 * Searches a music folder tree for audio files whose base name contains a search term, ignoring
 * case, spaces, underscores, apostrophes and dots. getFileList walks the tree through audioFilter.
 * getTracksByName normalizes both the term and each file name, keeps the names that contain the
 * term together with their Levenshtein distance, and sorts them. The default folder from the
 * MusicPath preference is walked once and its list kept in the static files field for later
 * searches, while an explicit folder is walked again on each call.
 */
package music;

import core.UI;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;

public class TrackFinder {
	public static final String[] extensions = new String[] { "mp3","wav","wma","mpc","ogg","m4a","m4p","flac","atrac","aac" };
	/**
	 * Cache of the default folder's tree, filled by the first search without a folder argument and
	 * not reloaded afterwards.
	 */
	static List<File> files = null;

	static final FileFilter audioFilter = new FileFilter() {
		public boolean accept(final File file) {
			// Directories pass so that getFileList can descend into them.
			if (file.isDirectory()) {
				return true;
			}
			String name = file.getName().toLowerCase();
			for (int i = extensions.length - 1; i >= 0; i--) {
				// The extension is compared as a plain suffix, without the dot.
				if (name.endsWith(extensions[i])) {
					return true;
				}
			}
			return false;
		}
	};

	public static ArrayList<FileSearchResult> getTracksByName(String name,String folder) {
		
		ArrayList<FileSearchResult> found_tracks = new ArrayList<FileSearchResult>();
		// E.g. "Don't Stop_Me.Now" becomes "dontstopmenow"; a null name throws here, before the
		// try block.
		String normalized_name=name.replaceAll(" ","").replaceAll("_","").replaceAll("\\'","").replaceAll("\\.","").replaceAll("_","").toLowerCase();
		boolean goon = true;
		try {
			File musicFolder = null;
			if(folder==null || folder.length()==0)
				musicFolder = new File(UI.node.get("MusicPath", System.getProperty("user.home")+ "/Music"));
			else
				musicFolder=new File(folder);
			// A missing folder shows an error and yields an empty list, while an exception inside
			// the try yields null.
			if (!musicFolder.exists()) {
				JOptionPane.showMessageDialog(null,
						"Folder " + musicFolder + " not existing", "error",
						JOptionPane.ERROR_MESSAGE);
				goon = false;
			}
			if (goon) {
				if(folder==null || folder.length()==0){
					if (files== null)
						files = getFileList(musicFolder);

					for (File file : files) {
						if(!file.isDirectory()){
							String name_without_ext=file.getName();
							// A name with no dot is used whole.
							int dot = name_without_ext.lastIndexOf(".");
							// Only the last extension is cut: "a.b.mp3" becomes "a.b", then "ab"
							// once dots are removed.
							if (dot >= 0)
								name_without_ext=name_without_ext.substring(0, dot);
							name_without_ext=name_without_ext.replaceAll(" ","").replaceAll("_","").replaceAll("\\'","").replaceAll("\\.","").replaceAll("_","").toLowerCase();
							if(name_without_ext.contains(normalized_name)){
								FileSearchResult fsr=new FileSearchResult();
								fsr.setF(file);
								fsr.setDistance(Levensthein.getLevenshteinDistance(name_without_ext,normalized_name));
								found_tracks.add(fsr);
							}
						}
					}
				}
				else {
					List<File> files_artist=getFileList(musicFolder);
					for (File file : files_artist) {
						if(!file.isDirectory()){
							String name_without_ext=file.getName();
							int dot = name_without_ext.lastIndexOf(".");
							if (dot >= 0)
								name_without_ext=name_without_ext.substring(0, dot);
							name_without_ext=name_without_ext.replaceAll(" ","").replaceAll("_","").replaceAll("\\'","").replaceAll("\\.","").replaceAll("_","").toLowerCase();
							if(name_without_ext.contains(normalized_name)){
								FileSearchResult fsr=new FileSearchResult();
								fsr.setF(file);
								fsr.setDistance(Levensthein.getLevenshteinDistance(name_without_ext,normalized_name));
								found_tracks.add(fsr);
							}
						}
					}					
				}
				// The order comes from FileSearchResult's natural ordering.
				Collections.sort(found_tracks);
			}
			
			return found_tracks;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Depth-first walk in which each directory is listed before its contents. listFiles returns
	 * null for a path it cannot list, and such a path is skipped.
	 */
	public static List<File> getFileList(File filePath) throws FileNotFoundException {

		List<File> fileList = new ArrayList<File>();

		File[] files = filePath.listFiles(audioFilter);
		if (files == null)
			return fileList;
		List<File> fileandFolderList = Arrays.asList(files);

		for (File file : fileandFolderList) {

			fileList.add(file);
			// The directory itself is kept in the list, which is why callers skip directories.
			if (file.isDirectory()) {
				List<File> innerFileList = getFileList(file);
				fileList.addAll(innerFileList);
			}
		}
		return fileList;
	}

}
