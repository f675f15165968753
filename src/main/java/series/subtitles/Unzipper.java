/*
 * Extracts subtitle files from an archive, renaming each after a matched episode and placing it in
 * a season folder when needed. extract loads the episode list from TVRage or TVDB per the
 * SeriesRenamerSource preference, then walks the entries: it reads the episode code and release
 * version from each file name, drops filtered versions, builds the output name from the
 * RenamingRule preference and writes the entry through MyExtractCallback. Counts are appended to
 * codici, and the archive is deleted only when no entry failed.
 */
package series.subtitles;

import core.UI;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import series.info.TVDBParser;
import series.info.TVRageParser;
import series.objects.Episode;
import series.transcoder.VideoTranscoder;

public class Unzipper {

	String serial_name="";
	boolean hd=false,webdl=false;
	/**
	 * Results accumulate across calls on one instance: each extract appends the count of entries
	 * that passed the filter and, on full success, the count of files already present.
	 */
	java.util.ArrayList<Integer> codici=new java.util.ArrayList<Integer>();
	
	boolean show_message=true;
	
	StringBuilder builder;
	
	java.util.ArrayList<Episode> listaEpisodi=new java.util.ArrayList<Episode>();
	
	/**
	 * A value of 2 adds the " [SF]" suffix when the AddSubSuffix preference is on.
	 */
	int provider=1;
	
	/**
	 * When true and the archive has a single item, that item is also written a second time under a
	 * "[720p]" name.
	 */
	boolean doppio = false;

	public Unzipper(String sn,boolean h, boolean w,boolean sm, StringBuilder sb,int prov,boolean dopp) {
		serial_name=sn;
		hd=h;
		webdl=w;
		show_message=sm;
		builder=sb;
		provider=prov;
		doppio=dopp;
	}

	public java.util.ArrayList<Integer> extract(java.io.File file,String extractPath) throws Exception 
	{
		net.sf.sevenzipjbinding.IInArchive inArchive = null;
		java.io.RandomAccessFile randomAccessFile = null;

		randomAccessFile = new java.io.RandomAccessFile(file,"r");
		int existing=0;
		int sub_count=0;
		
		boolean ok=true;
		series.utilities.SeriesUtilities su=new series.utilities.SeriesUtilities();
		String alias=su.getAlias(serial_name);

		try
		{
			// The trailing comma keeps the string non-empty; with no filters set it is just ","
			// and the tokenizer yields no tokens, so nothing is dropped.
			String subtitleFilters=UI.node.get("SubtitleVersionFilters","")+",";
			String partial_name="";
		
			if(UI.node.get("SeriesRenamerSource","TVRage").equals("TVRage"))
			{
				TVRageParser sr=new TVRageParser();
				// The episode list is fetched only while empty, so later calls on the same
				// instance reuse it.
				if(listaEpisodi.size()==0) listaEpisodi=sr.getEpisodeList(serial_name,false);
			}
			else
			{
				TVDBParser tvdb=new TVDBParser();
				if(listaEpisodi.size()==0) listaEpisodi=tvdb.getEpisodeList(serial_name);
			}

			inArchive = utilities.RarExtractor.open(new net.sf.sevenzipjbinding.impl.RandomAccessFileInStream(randomAccessFile),null);
			final int itemCount = inArchive.getNumberOfItems();
			
			for (int i = 0; i < itemCount; i++) 
			{
				final boolean isFolder;
				isFolder = (Boolean)inArchive.getProperty(i, net.sf.sevenzipjbinding.PropID.IS_FOLDER);

				if(!isFolder) //non è una cartella
				{
					// The rule is re-read for every entry because its placeholders are replaced in
					// place further down; the default becomes "SeriesName 00x00 - EpisodeTitle
					// [version] [quality]" after the next two lines.
					String prw=UI.node.get("RenamingRule","SeriesName|space|00x00| - |EpisodeTitle|space|[version]|space|[quality]");

					prw=prw.replaceAll("space", " ").replaceAll("none", "");
					prw=prw.replaceAll("\\|","");
					String sottotitolo=inArchive.getProperty(i, net.sf.sevenzipjbinding.PropID.PATH).toString();
					String output_name=sottotitolo;


					if(!sottotitolo.startsWith("__MACOSX"))//no cartelle
					{


						String code="";

						sottotitolo=sottotitolo.toLowerCase();
						if(sottotitolo.contains("\\")) sottotitolo=sottotitolo.substring(sottotitolo.lastIndexOf("\\")+1,sottotitolo.length());
						String version="";

						boolean karaoke=false;
						boolean notag=false;

						if(sottotitolo.contains("karaoke."))
						{
							sottotitolo=sottotitolo.replace("karaoke.", "");
							karaoke=true;
						}

						if(sottotitolo.contains("notag."))
						{
							sottotitolo=sottotitolo.replace("notag.", "");
							notag=true;
						}

						// Example: "lost.s02e05.720p.dimension.srt" gives code "s02e05" and
						// version "720p", which the skips below turn into "dimension" and then
						// "[DIMENSION]"; estensione is ".srt".
						StringTokenizer st=new StringTokenizer(sottotitolo,".");
						String estensione=sottotitolo.substring(sottotitolo.lastIndexOf("."),sottotitolo.length());

						String codeOriginal="";

						while(st.hasMoreTokens())
						{
							String sigla=st.nextToken();
							if(java.util.regex.Pattern.matches("[sS]\\d\\d[eE]\\d\\d-*\\d*", sigla))
							{
								code=sigla;
								codeOriginal=sigla;
								version=st.nextToken();
								break;
							}
						}
						// Each marker is skipped at most once and only in this order: 720p,
						// web-dl, sub, ita. If no code token was found, version stays "" and
						// becomes "[]".
						if(version.equals("720p")) version=st.nextToken();
						if(version.equals("web-dl")) version=st.nextToken();
						if(version.equals("sub")) version=st.nextToken();
						if(version.equals("ita")) version=st.nextToken();
						if(version.equals("sub") || version.equals("itasa") || version.equals("subsfactory")) version="";
						else
						{
							if(version.equals("720p") || version.equals("web-dl"))
							{

							}
							else version=version.toUpperCase();

							version="["+ version+"]";
						}

						//esiste filtro su tipologia di sottotitoli e bisogna rispettarlo

						boolean goOn=true;

						if(subtitleFilters.length()!=0)
						{
							StringTokenizer st2=new StringTokenizer(subtitleFilters,",");
							while(st2.hasMoreTokens()) 
							{
								// Filter entries are trimmed and compared case-insensitively
								// inside brackets, so the filter "dimension, lol" drops
								// "[DIMENSION]" and "[LOL]" entries.
								if(version.equalsIgnoreCase("["+st2.nextToken().trim()+"]")) 
								{
									goOn=false;
									break;
								}
							}
						}

						if(goOn)
						{
							// Counts entries that pass the filter, including ones later skipped as
							// existing or failed.
							sub_count++;


							String rextractPath=extractPath;
							if(code.length()!=0)
							{
								// If no episode's id is cr, or the first code of a double
								// episode such as "2x05-06", output_name stays the entry path
								// from the archive.
								String cr=series.utilities.CodeFinder.getCode(code);

								for(series.objects.Episode p:listaEpisodi)
								{

									if(cr.equals(p.getIdNumber()) || cr.startsWith(p.getIdNumber()+"-"))
									{
										String quality="";
										if(hd) quality="[720p]";
										if(webdl) quality="[WEB-DL]";

										prw=prw.replace("SeriesName", alias);
										prw=prw.replace("00x00", cr);
										prw=prw.replace("s00e00", codeOriginal);
										prw=prw.replace("S00E00", codeOriginal.toUpperCase());
										String epname=p.getEpisodeName();

										// For a double episode the first part's " (1)" title
										// suffix is dropped.
										if(epname.endsWith(" (1)") && code.contains("-"))
											epname=epname.replace(" (1)", "");

										prw=prw.replace("EpisodeTitle", epname);
										//sanata da [version] e [quality] anche se non ci sono
										partial_name=prw.replace("[version]", "").replace("[quality]", "");
										partial_name=partial_name.trim();
										
										prw=prw.replace("[version]", version);
										prw=prw.replace("[quality]", quality);
										// Empty version and quality leave double spaces, e.g.
										// "Title [version] [quality]" becomes "Title  " and then
										// "Title " before the trim.
										prw=prw.replaceAll("  "," ");

										output_name=prw.trim();
										if(karaoke)
											output_name+=" [KARAOKE]";
										if(notag)
											output_name+=" [NOTAG]";
										if(provider==2 && UI.node.getBoolean("AddSubSuffix", true)) output_name=output_name +" [SF]";
										output_name=series.utilities.EscapeCharacters.escape(output_name+estensione);

										break;
									}
								}

								//creo sottocartella se richiesto
								if(!extractPath.equals(UI.node.get("SubDirectory", System.getProperty("user.home")+"/Serial")+"/"))
								{
									// A season folder is added only when extractPath differs from
									// the default SubDirectory folder plus "/"; e.g. cr "2x05"
									// with the default folder name gives extractPath + "/Season
									// 2/", and mkdir creates only that last level.
									rextractPath=extractPath+ "/"+UI.node.get("seasonFolderName", "Season ")+cr.substring(0,cr.indexOf("x"))+"/";
								}

								File extractP=new File(rextractPath);

								if(!extractP.exists())
									extractP.mkdir();
							}

							File decompressFile=new File(rextractPath,output_name);
							
							// Entries whose name resolves outside rextractPath, e.g. through ".."
							// segments, are skipped and mark the run as failed, so the archive is
							// kept.
							if(!isInside(new File(rextractPath), decompressFile))
							{
								ok=false;
								javax.swing.JOptionPane.showMessageDialog(null,"Unzipping failed: invalid entry path "+output_name ,"error",javax.swing.JOptionPane.ERROR_MESSAGE);
								continue;
							}
							
							// Existing files are kept unless Overwrite is set; the notice goes to
							// a dialog or, when show_message is false, to builder as an HTML line.
							if (decompressFile.exists() && !UI.node.getBoolean("Overwrite", false)) 
							{
								if(show_message)
									javax.swing.JOptionPane.showMessageDialog(null,rextractPath+output_name+" Already existing");
								else
									builder.append(rextractPath+output_name+" Already existing"+"<br>");

								existing++;

								continue;
							}

							try
							{
								// The old file is removed first because the write callback opens
								// files in append mode; otherwise an overwrite would add to the
								// old content.
								decompressFile.delete();
								int [] hash={i};
								inArchive.extract(hash, false, new MyExtractCallback(inArchive,rextractPath,output_name));
								
								
								
								// Transcoding runs on its own thread as the transcodeVideo
								// preference selects: all files, or only series for which
								// isTranscodingEnabled holds.
								Runnable r=new Runnable(){
									public void run()
									{
										if(
												!UI.node.get("transcodeVideo","Do not transcode").equals("Do not transcode")
												&&
												(
														UI.node.get("transcodeVideo","Do not transcode").equals("Transcode all video files")
														||
														(
																UI.node.get("transcodeVideo","Do not transcode").equals("Transcode selected TVSeries only")
																&&
																series.utilities.SeriesUtilities.isTranscodingEnabled(serial_name)
														)
												)
										)
										{
											VideoTranscoder vt=new VideoTranscoder();

											if(decompressFile.getPath().length()!=0)
											{ 
												vt.encodeVideo(decompressFile.getPath(), false);
											}
											else
											{
												vt.encodeVideo(decompressFile.getPath(), false);
											}
										}
									}
								};
								Thread t=new Thread(r);
								t.start();
								
								
								// The copy reuses the same entry index; if no episode matched,
								// partial_name is "" and the file is named " [720p]" plus the
								// extension.
								if(doppio && itemCount==1)
								{
									String double_name = partial_name+" [720p]"+estensione;
									inArchive.extract(hash, false, new MyExtractCallback(inArchive,rextractPath,double_name));
								}
								
							}
							catch (Exception e) 
							{
								ok=false;
								javax.swing.JOptionPane.showMessageDialog(null,"Unzipping failed: "+e.getMessage() ,"error",javax.swing.JOptionPane.ERROR_MESSAGE);
							}
						}
					}
				}
			}

			// Reached only if no exception left the loop; the finally block closes the archive and
			// the file either way.
			codici.add(sub_count);
		}
		finally 
		{
			if (inArchive != null) 
			{
				inArchive.close(); 
			}
			if (randomAccessFile != null) 
			{
				randomAccessFile.close();
			}
		}
		
		// ok is false when any entry failed or had an invalid path; then the archive stays and
		// only one count is appended for this call.
		if(ok)
		{
			file.delete();
			codici.add(existing);
		}
		
		return codici;
	}
	
	private static boolean isInside(File base, File f) throws IOException
	{
		// Canonical paths resolve ".." and links, and Path.startsWith compares whole name
		// elements, so "/a/bc" is not inside "/a/b".
		return f.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath());
	}
	
	
	
	/**
	 * Every stream it hands out writes to one fixed file, so each instance suits extracting a
	 * single index, as extract uses it.
	 */
	public static class MyExtractCallback implements net.sf.sevenzipjbinding.IArchiveExtractCallback {
		
		final String filename,extractPath;

		public MyExtractCallback(net.sf.sevenzipjbinding.IInArchive inArchive, String extractPath, String f) {
			filename=f;
			this.extractPath=extractPath;
		}

		@Override
		public net.sf.sevenzipjbinding.ISequentialOutStream getStream(final int index, net.sf.sevenzipjbinding.ExtractAskMode extractAskMode) 
				throws net.sf.sevenzipjbinding.SevenZipException {

			return new net.sf.sevenzipjbinding.ISequentialOutStream() {

				public int write(byte[] data) throws net.sf.sevenzipjbinding.SevenZipException 
				{
					java.io.FileOutputStream fos = null;
					try 
					{
						java.io.File dir = new java.io.File(extractPath);
						// Directory and name are joined by plain concatenation, so extractPath
						// needs a trailing separator.
						java.io.File path = new java.io.File(extractPath+filename);
						
						if(!isInside(dir, path))
							throw new net.sf.sevenzipjbinding.SevenZipException("Invalid entry path: "+filename);
						
						
						if(!dir.exists())
							dir.mkdirs();
						if(!path.exists())
							path.createNewFile();
						// The library may call write several times per entry; opening in append
						// mode each time stacks the chunks in order.
						fos = new java.io.FileOutputStream(path,true);
						fos.write(data);

					} 
					catch (IOException e) {
						// After an error the chunk is reported as failed, so extraction stops.
						javax.swing.JOptionPane.showMessageDialog(null,"Unzipping failed: "+e.getMessage() ,"error",javax.swing.JOptionPane.ERROR_MESSAGE);
						throw new net.sf.sevenzipjbinding.SevenZipException("Unzipping failed: "+e.getMessage(), e);
					}
					finally
					{
						try {
							if (fos!=null) {
								fos.flush();
								fos.close();
							}
						} catch (IOException e) {
							javax.swing.JOptionPane.showMessageDialog(null,e.getMessage(), "error",javax.swing.JOptionPane.ERROR_MESSAGE
							);
						}
					}
					// Returning the full length reports the whole chunk as consumed.
					return data.length;
				}};
		}

		/**
		 * Progress and per-entry result callbacks are ignored; errors surface only through
		 * exceptions from write.
		 */
		@Override
		public void prepareOperation(net.sf.sevenzipjbinding.ExtractAskMode extractAskMode)
				throws net.sf.sevenzipjbinding.SevenZipException {

		}

		@Override
		public void setOperationResult(net.sf.sevenzipjbinding.ExtractOperationResult extractOperationResult) 
				throws net.sf.sevenzipjbinding.SevenZipException {

		}

		@Override
		public void setCompleted(long completeValue) throws net.sf.sevenzipjbinding.SevenZipException {

		}

		@Override
		public void setTotal(long total) throws net.sf.sevenzipjbinding.SevenZipException {

		}

	};
}
