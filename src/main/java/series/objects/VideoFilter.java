/*
 * Swing file chooser filter that shows directories and files whose name ends in one of a fixed set
 * of video extensions. The name is lowercased before the check, so the match ignores case. The
 * description is built from its own pipe-separated extension string.
 */
package series.objects;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Swing file chooser filter that accepts video files and directories
 *
 */
public class VideoFilter extends FileFilter{

    public static final String videofiles = "avi|mkv|mp4|wmv|mov|mpg|divx|rm|flv|3gp|mp3|jpg";
    public static final String videofiles2 = "avi|mkv|mp4|wmv|mov|mpg|divx|rm|flv|3gp";


    //Accept all files according to the filter
    @Override
    public boolean accept(File f) {
        // A file passes when its lowercased name ends with a listed extension. A non-matching
        // entry passes only if it is a directory, so the user can still browse into folders.
        if (!(f.getName().toLowerCase().endsWith(".avi")||f.getName().toLowerCase().endsWith(".mkv")||
                f.getName().toLowerCase().endsWith(".mp4")||
                f.getName().toLowerCase().endsWith(".wmv")||f.getName().toLowerCase().endsWith(".divx")||
                f.getName().toLowerCase().endsWith(".flv")||f.getName().toLowerCase().endsWith(".mpeg")||
                f.getName().toLowerCase().endsWith(".mpg")||f.getName().toLowerCase().endsWith(".mov")||
                f.getName().toLowerCase().endsWith(".3gp"))) {
                if (!f.isDirectory()) {
                    return false;
                }
            }
            return true;
    }

    //The description of this filter
    @Override
    public String getDescription() {
        String temp  = "|avi|mkv|mp4|wmv|mov|mpg|divx|rm|flv|3gp|mp3|jpg";
        // Each pipe becomes " *.", so "|avi|mkv" becomes " *.avi *.mkv" and the result reads
        // "Video file ( *.avi *.mkv ...)".
        return "Video file ("+temp.replaceAll("\\|", " \\*.")+")";
    }

}
