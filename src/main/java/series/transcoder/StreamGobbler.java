/*
 * Used as one thread per stream: it is built with the stream and started, and run then reads until
 * end of stream, decoding bytes as US-ASCII.
 */
package series.transcoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;

import javax.swing.JTextArea;

/**
 * Copies a stream into the text area, and into the redirect stream when one is given, on its own
 * thread until the stream ends.
 */
public class StreamGobbler extends Thread {
    InputStream is;
    String type;
    OutputStream os;
    JTextArea outputarea;

    public StreamGobbler(InputStream is, String type) {
        this(is, type, null, null);
    }

    public StreamGobbler(InputStream is, String type, OutputStream redirect, JTextArea outarea) {
        this.is = is;
        this.type = type;
        this.os = redirect;
        this.outputarea = outarea;
    }

    public void run() {
        try {
            PrintWriter pw = null;
            if (os != null) {
                pw = new PrintWriter(os);
            }
            Reader r = new BufferedReader(new InputStreamReader(is, "US-ASCII"));
            int c = 0;
            int prev = 0;
            // Reads one character at a time, so partial lines such as progress output show up as
            // soon as they arrive.
            while ((c = r.read()) != -1) {
            	char cc = (char) c;
            	if (pw != null)
            		pw.write(c);
            	// In the text area a carriage return is followed by a newline, and a line feed
            	// right after a carriage return is skipped, so "a\r\nb" still shows one line break
            	// and a lone "\r" also starts a new line.
            	if (outputarea != null) {
            		if (c != 10 || prev != 13)
            			outputarea.append(String.valueOf(cc));
            		if (c == 13)
            			outputarea.append("\n");
            	}
            	prev = c;
            }
            
            // The redirect stream is flushed but not closed, so it stays open for whoever passed
            // it in.
            if (pw != null) {
                pw.flush();
            }

        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
}
