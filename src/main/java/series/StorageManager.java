package series;

import TorlaLia.LoadingBar;

import core.UI;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;

import series.objects.SMFilter;
import series.objects.SMSubFilter;
import series.objects.SMVideoFilter;
import series.utilities.CodeFinder;
import series.utilities.SeriesUtilities;

public class StorageManager {

	public StorageManager(){}

	/** Move files from temp to storage folder
	 * 
	 * option can be:
	 * 0: only files with code up to the 'lastViewed' episode
	 * 1: only video files having a subtitles file with the same name (both are moved)
	 * 2: only video files with code up to the 'lastViewed' episode having a subtitles file (both are moved)
	 * */

	public StorageResult archiveFiles(String serial_name,int option,boolean silent){

		// Both folder paths come from the series name; the temp folder is only scanned and the
		// storage folder only written into.
		String storageFolder= SeriesUtilities.getStorageFolder(serial_name);
		String tempFolder= SeriesUtilities.getTempFolder(serial_name);
		StorageResult sr=new StorageResult();
		long total_size=0;
		int total_files=0;

		// An empty or missing storage path shows an error unless silent and returns the empty
		// result.
		if (storageFolder.length()!=0){
			File fs=new File(storageFolder);
			if (!fs.exists()){
				if (!silent){JOptionPane.showMessageDialog(null,"Storage folder "+storageFolder+" not found","error",JOptionPane.ERROR_MESSAGE);}
				return sr;
			}
		}else{
			if (!silent){JOptionPane.showMessageDialog(null,"Storage folder "+storageFolder+" not found","error",JOptionPane.ERROR_MESSAGE);}
			return sr;
		}

		LoadingBar caricamento=null;
		try{
			String lastEpisode=SeriesUtilities.getLastViewedEpisode(serial_name);
			int c_lastViewed=0;

			// With no last-viewed episode the limit stays 0, so options 0 and 2 select only files
			// whose code is 0.
			if (lastEpisode!=null && !lastEpisode.equals("")){
				// Dropping the "x" turns a code into one number, e.g. 2x05 becomes 205 and 1x12
				// becomes 112, so later seasons compare higher.
				String codn=CodeFinder.getCode(lastEpisode).replace("x","");
				c_lastViewed=Integer.parseInt(codn);
			}

			File ft=new File(tempFolder);
			ArrayList<File> files=new ArrayList<File>();
			// This list is used only by option 0; options 1 and 2 rescan with their own filters.
			files = scanFolder(ft,files,new SMFilter());

			//CREATE FILE still to move.....
			ArrayList<File> filesToMove=new ArrayList<File>();

			if (option==0){
				//Move all the files from temp folder having code <= lastViewedCode
				for (File f:files){
					String filename=f.getName();
					String cc=CodeFinder.getCode(filename);
					cc=cc.replaceAll("x","");
					// A code that does not parse throws here and stops the whole run before
					// anything is moved.
					int o=Integer.parseInt(cc);
					if (o<=c_lastViewed){
						filesToMove.add(f);
					}
				}

			}else if (option==1){
				//Move all the files having subs
				ArrayList<File> video_files=new ArrayList<File>();
				ArrayList<File> subtitles_files=new ArrayList<File>();

				video_files = scanFolder(ft, video_files, new SMVideoFilter());
				subtitles_files = scanFolder(ft, subtitles_files, new SMSubFilter());

				//Search for similar video
				for (File f1:video_files){
					String filename=f1.getName();
					// Matching relies on every file name having an extension; without a dot
					// substring throws.
					String nameWithoutExt=filename.substring(0,filename.lastIndexOf("."));

					for (File f2:subtitles_files){
						String filename2=f2.getName();
						String name2WithoutExt=filename2.substring(0,filename2.lastIndexOf("."));
						if (name2WithoutExt.equalsIgnoreCase(nameWithoutExt)){
							filesToMove.add(f1);
							filesToMove.add(f2);
							// Each video is paired with only the first subtitle whose base name
							// matches, ignoring case.
							break;
						}
					}
				}

			}else if (option==2){
				//Move all the files having code<=lastViewedCode that have subs
				ArrayList<File> video_files=new ArrayList<File>();
				ArrayList<File> subtitles_files=new ArrayList<File>();

				video_files = scanFolder(ft, video_files, new SMVideoFilter());
				subtitles_files = scanFolder(ft, subtitles_files, new SMSubFilter());

				for (File f1:video_files){
					String filename=f1.getName();
					String nameWithoutExt=filename.substring(0,filename.lastIndexOf("."));

					for (File f2:subtitles_files){
						String filename2=f2.getName();
						String name2WithoutExt=filename2.substring(0,filename2.lastIndexOf("."));
						if (name2WithoutExt.equalsIgnoreCase(nameWithoutExt)){

							//move file only if <= lastViewed
							String cc=CodeFinder.getCode(filename);
							cc=cc.replaceAll("x","");
							int o=Integer.parseInt(cc);
							if (o<=c_lastViewed){
								filesToMove.add(f1);
								filesToMove.add(f2);
							}

							// Stops at the first matching subtitle even when the episode is too
							// new, so that video is never paired with a later subtitle.
							break;
						}
					}
				}
			}

			//Archive the files
			caricamento=new LoadingBar(null,"File transfer", 450, 150);
			caricamento.visible();

			for (File f:filesToMove){
				String filename=f.getName();
				caricamento.setText("Moving file: "+filename);
				String destFolder=storageFolder;

				total_files++;					
				total_size=total_size+f.length();

				// On by default; the file goes into a storage subfolder named after its own parent
				// folder in temp.
				if (UI.node.getBoolean("WriteStorageSeasonFolder",true)){				
					destFolder=storageFolder+"/"+f.getParentFile().getName();
				}

				//Move it
				FileUtils.moveFile(f,new File(destFolder,filename));
			}

			// Totals are stored only when every move succeeded; after an exception the result
			// returned below is left empty.
			sr.setSize(total_size);
			sr.setTotal(total_files);
			return sr;

		}catch(Exception ex){
			ex.printStackTrace();
			if (!silent){JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);}
		}finally{
			// The loading bar is hidden on both the success and the error path.
			if (caricamento!=null){
				caricamento.invisible();
			}
		}

		return sr;
	}


	/**
	 * Walks the tree depth-first and adds files to the list it is given, returning that same list.
	 * Subfolders named "temp" are skipped, and a folder is entered only if the filter lets it
	 * through.
	 */
	private ArrayList<File> scanFolder(File f,ArrayList<File> sublist,FileFilter ff){

		File[] list=f.listFiles(ff);
		if (list==null){
			return sublist;
		}
		for (int i = 0; i < list.length; i++){
			if (list[i].isDirectory()){
				if (!list[i].getName().equals("temp")){
					sublist=scanFolder(list[i],sublist,ff);
				}
			}else{
				sublist.add(list[i]);
			}
		}

		return sublist;
	}

}
