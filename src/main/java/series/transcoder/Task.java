package series.transcoder;

import java.util.Date;

/**
 * One transcoding task of the Video Transcoder: the input file, when it was started or queued,
 * whether the user started it, and the process running it.
 */
public class Task {

	private Date start_date;
	private String filename;
	private boolean manual;
	private Process process;

	public Date getStart_date() {
		return start_date;
	}

	public void setStart_date(Date start_date) {
		this.start_date = start_date;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setManual(boolean manual) {
		this.manual = manual;
	}

	public Process getProcess() {
		return process;
	}

	public void setProcess(Process process) {
		this.process = process;
	}
}
