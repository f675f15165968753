package chrriis.dj.nativeswing.swtimpl.components;

/**
 * Stand-in for DJ Native Swing's WebBrowserCommandEvent: a page asked for the command
 * "command://name&param&..." (each part URL-encoded).
 */
public class WebBrowserCommandEvent extends WebBrowserEvent {
	static final long serialVersionUID = 1L;
	private final String command;
	private final Object[] parameters;

	public WebBrowserCommandEvent(JWebBrowser webBrowser, String command, Object[] parameters) {
		super(webBrowser);
		this.command = command;
		this.parameters = parameters;
	}

	public String getCommand() {
		return command;
	}

	public Object[] getParameters() {
		return parameters;
	}
}
