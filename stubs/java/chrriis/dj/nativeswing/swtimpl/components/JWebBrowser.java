package chrriis.dj.nativeswing.swtimpl.components;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.html.FormSubmitEvent;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Stand-in for DJ Native Swing's JWebBrowser: a Swing panel that shows HTML with a JEditorPane
 * instead of a native browser. navigate loads the page through java.net, so the program's proxy
 * setting applies; setHTMLContent shows the given HTML (location "about:blank"). The decorator
 * (createWebBrowserDecorator, called inside this constructor) builds the bars. JavaScript is not
 * run, but for two uses the program makes of it: executeJavascript("window.print();") prints the
 * page, and a click on an element whose onclick sets window.location to a 'command://...' string
 * sends that command to the listeners (commandReceived). Ctrl+F finds a word in the page.
 */
public class JWebBrowser extends JPanel {
	static final long serialVersionUID = 1L;
	private static final String BLANK = "about:blank";

	private final JEditorPane pane = new JEditorPane();
	private final HTMLEditorKit kit = new HTMLEditorKit();
	private final List<WebBrowserListener> listeners = new CopyOnWriteArrayList<WebBrowserListener>();
	private final List<String> history = new ArrayList<String>();
	private int historyIndex = -1;
	/** Number of the latest load; a newer load, or stop, makes an older one be dropped. */
	private volatile int loading;
	private volatile String location = BLANK;
	/** The word last looked for with Ctrl+F. */
	private String found = "";
	private final WebBrowserDecorator decorator;

	public JWebBrowser() {
		super(new BorderLayout());
		pane.setEditable(false);
		kit.setAutoFormSubmission(false);
		pane.setEditorKit(kit);
		pane.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				String url = e.getURL() != null ? e.getURL().toString() : e.getDescription();
				if (e instanceof FormSubmitEvent) {
					FormSubmitEvent f = (FormSubmitEvent) e;
					if (f.getMethod() == FormSubmitEvent.MethodType.GET)
						navigate(url + (url.contains("?") ? "&" : "?") + f.getData());
					else {
						addHistory(url);
						load(url, f.getData());
					}
				} else if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
					navigate(url);
				else
					decorator.setStatus(e.getEventType() == HyperlinkEvent.EventType.ENTERED ? url : "");
			}
		});
		pane.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				String command = onclickLocation(pane.viewToModel2D(e.getPoint()));
				if (command != null)
					navigate(command);
			}
		});
		decorator = createWebBrowserDecorator(new JScrollPane(pane));
		add(decorator, BorderLayout.CENTER);
		getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK), "find");
		getActionMap().put("find", new AbstractAction() {
			static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				find();
			}
		});
	}

	/** Ctrl+F, as in a browser: selects the next place of the page that holds the word asked for. */
	private void find() {
		String word = JOptionPane.showInputDialog(this, "Find in page", found);
		if (word == null || word.isEmpty())
			return;
		found = word;
		try {
			String text = pane.getDocument().getText(0, pane.getDocument().getLength()).toLowerCase();
			int at = text.indexOf(word.toLowerCase(), pane.getSelectionEnd());
			if (at < 0)
				at = text.indexOf(word.toLowerCase());
			if (at < 0) {
				decorator.setStatus("\"" + word + "\" not found");
				return;
			}
			pane.requestFocusInWindow();
			pane.select(at, at + word.length());
			pane.getCaret().setSelectionVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected WebBrowserDecorator createWebBrowserDecorator(Component renderingComponent) {
		return new DefaultWebBrowserDecorator(this, renderingComponent);
	}

	public void addWebBrowserListener(WebBrowserListener listener) {
		listeners.add(listener);
	}

	public boolean navigate(String resourceLocation) {
		String url = resourceLocation.trim();
		if (url.startsWith("command://")) {
			sendCommand(url.substring("command://".length()));
			return true;
		}
		if (!url.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*"))
			url = "http://" + url;
		addHistory(url);
		load(url, null);
		return true;
	}

	private synchronized void addHistory(String url) {
		while (history.size() > historyIndex + 1)
			history.remove(history.size() - 1);
		history.add(url);
		historyIndex++;
	}

	synchronized void navigateBack() {
		if (historyIndex > 0)
			load(history.get(--historyIndex), null);
	}

	synchronized void navigateForward() {
		if (historyIndex + 1 < history.size())
			load(history.get(++historyIndex), null);
	}

	synchronized void reloadPage() {
		if (historyIndex >= 0)
			load(history.get(historyIndex), null);
	}

	void stopLoading() {
		loading++;
		decorator.setStatus("Stopped");
	}

	private void load(final String url, final String postData) {
		final int id = ++loading;
		location = url;
		decorator.setLocationText(url);
		decorator.setStatus("Loading " + url + " ...");
		new Thread(new Runnable() {
			public void run() {
				String shown = url;
				String html;
				try {
					URLConnection c = new URL(url).openConnection();
					c.setRequestProperty("User-Agent", "Mozilla/5.0");
					if (postData != null) {
						c.setDoOutput(true);
						OutputStream out = c.getOutputStream();
						out.write(postData.getBytes("UTF-8"));
						out.close();
					}
					InputStream in = c.getInputStream();
					byte[] data = in.readAllBytes();
					in.close();
					shown = c.getURL().toString();
					String type = c.getContentType() == null ? "text/html" : c.getContentType().toLowerCase();
					Matcher m = Pattern.compile("charset=\"?([^;\" ]+)").matcher(type);
					String text = new String(data, m.find() ? m.group(1) : "UTF-8");
					if (type.startsWith("image/"))
						html = "<html><body><img src=\"" + shown + "\"></body></html>";
					else if (type.startsWith("text/html") || type.contains("xhtml"))
						html = text;
					else
						html = "<html><body><pre>" + escape(text) + "</pre></body></html>";
				} catch (Exception e) {
					html = "<html><body><h3>The page " + escape(url) + " cannot be opened</h3>" + escape(e.toString()) + "</body></html>";
				}
				show(id, shown, html);
			}
		}).start();
	}

	public boolean setHTMLContent(String html) {
		int id = ++loading;
		location = BLANK;
		show(id, BLANK, html);
		return true;
	}

	/**
	 * Parses the page, then puts it in the view on the event thread unless a newer load began.
	 * As a browser's parser does, content after a closing body or html tag still shows, and a
	 * '/' between a tag's attributes is skipped: JEditorPane would drop or print them.
	 */
	private void show(final int id, final String url, String html) {
		html = html.replaceAll("(?i)</(body|html)\\s*>", "").replaceAll("(<[a-zA-Z][^<>]*\")/(?=\\s)", "$1");
		final HTMLDocument doc = (HTMLDocument) kit.createDefaultDocument();
		doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
		try {
			if (!url.equals(BLANK))
				doc.setBase(new URL(url));
			kit.read(new StringReader(html), doc, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Runnable r = new Runnable() {
			public void run() {
				if (id != loading)
					return;
				location = url;
				pane.setDocument(doc);
				pane.setCaretPosition(0);
				decorator.setLocationText(url.equals(BLANK) ? "" : url);
				decorator.setStatus("Done");
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	public String getResourceLocation() {
		return location;
	}

	public String getPageTitle() {
		Object title = pane.getDocument().getProperty(Document.TitleProperty);
		return title == null ? "" : title.toString().trim();
	}

	/** Only "window.print()" is understood: it prints the page. Other scripts are not run. */
	public void executeJavascript(String script) {
		if (script.contains("window.print()")) {
			try {
				pane.print();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setMenuBarVisible(boolean visible) {
		decorator.setBarVisible(0, visible);
	}

	public void setLocationBarVisible(boolean visible) {
		decorator.setBarVisible(1, visible);
	}

	public void setButtonBarVisible(boolean visible) {
		decorator.setBarVisible(2, visible);
	}

	public void setStatusBarVisible(boolean visible) {
		decorator.setBarVisible(3, visible);
	}

	/**
	 * The window.location that the onclick of the element at pos (or of one of its parents) sets,
	 * when it is built only of quoted strings and encodeURIComponent('...') joined with '+'.
	 */
	private String onclickLocation(int pos) {
		if (!(pane.getDocument() instanceof HTMLDocument) || pos < 0)
			return null;
		HTMLDocument doc = (HTMLDocument) pane.getDocument();
		for (int p = pos; p >= Math.max(0, pos - 1); p--) {
			for (Element el = doc.getCharacterElement(p); el != null; el = el.getParentElement()) {
				AttributeSet a = el.getAttributes();
				Object onclick = a.getAttribute("onclick");
				if (onclick == null)
					continue;
				Matcher m = Pattern.compile("window\\.location\\s*=(.*)").matcher(onclick.toString());
				if (!m.find())
					return null;
				StringBuilder target = new StringBuilder();
				Matcher part = Pattern.compile("(encodeURIComponent\\(\\s*)?'((?:[^'\\\\]|\\\\.)*)'").matcher(m.group(1));
				try {
					while (part.find()) {
						String literal = part.group(2).replaceAll("\\\\(.)", "$1");
						target.append(part.group(1) != null ? URLEncoder.encode(literal, "UTF-8") : literal);
					}
				} catch (Exception e) {
					return null;
				}
				return target.toString();
			}
		}
		return null;
	}

	/** "name&param&..." with each part URL-encoded, as a page's command:// location holds it. */
	private void sendCommand(String commandAndParameters) {
		String[] parts = commandAndParameters.split("&", -1);
		try {
			for (int i = 0; i < parts.length; i++)
				parts[i] = URLDecoder.decode(parts[i], "UTF-8");
		} catch (Exception e) {
			return;
		}
		Object[] parameters = new Object[parts.length - 1];
		System.arraycopy(parts, 1, parameters, 0, parameters.length);
		final WebBrowserCommandEvent event = new WebBrowserCommandEvent(this, parts[0], parameters);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (WebBrowserListener l : listeners)
					l.commandReceived(event);
			}
		});
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
