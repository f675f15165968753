/*
 * Holds one transcoding profile: its name, command text, output file extension, program and
 * whether it counts as a default profile.
 */
package series.transcoder;

public class CoderProfile {
	String name = "";
	String command = "";
	String extension = "";
	String program = "";
	boolean default_prof = true;
	

	

	public boolean isDefault_prof() {
		return default_prof;
	}


	public void setDefault_prof(boolean default_prof) {
		this.default_prof = default_prof;
	}


	public String getExtension() {
		return extension;
	}


	public void setExtension(String extension) {
		this.extension = extension;
	}


	/**
	 * The arguments map in order to name, command, extension and program; default_prof keeps its
	 * initial true.
	 */
	public CoderProfile(String ty, String te, String ext, String prg) {
		name = ty; command = te; extension = ext; program = prg;
	}

	/**
	 * Same mapping as the four-argument constructor, with def setting default_prof.
	 */
	public CoderProfile(String ty, String te, String ext, String prg, boolean def) {
		name = ty; command = te; extension = ext; program = prg;
		default_prof = def;
	}
	
	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getCommand() {
		return command;
	}


	public void setCommand(String command) {
		this.command = command;
	}
	
	public String getProgram() {
		return program;
	}

	public void setProgram(String program) {
		this.program = program;
	}

}
