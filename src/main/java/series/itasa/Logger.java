package series.itasa;

import com.gargoylesoftware.htmlunit.html.HtmlForm;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlPasswordInput;
import com.gargoylesoftware.htmlunit.html.HtmlSubmitInput;
import com.gargoylesoftware.htmlunit.html.HtmlTextInput;

import core.UI;

import java.awt.Cursor;
import java.net.URI;
import java.net.URLEncoder;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;

import series.TVSeriesTab;

public class Logger extends Thread{
	/**
	 * Its tooltip text doubles as the login state read by isLogged.
	 */
	JLabel logged;
	JTabbedPane panel;
	/**
	 * When true, an exception thrown inside run shows an error dialog; a failure detected from the
	 * result page shows its dialog either way.
	 */
	boolean requested=false;
	JButton login;

	/**
	 * Shared cache for doLogin; null means no successful API login yet, so the next call tries
	 * again.
	 */
	public static User user=null;

	public Logger(JLabel logged, boolean req, JTabbedPane panel,JButton s) { 
		this.logged=logged;
		this.requested=req;
		this.panel=panel;
		login=s;
	}

	public void run() {
		try {

			// These settings change the shared client, so later page loads through it also run
			// without JavaScript.
			TVSeriesTab.webClient.setThrowExceptionOnScriptError(false);
			TVSeriesTab.webClient.setJavaScriptEnabled(false);

			HtmlPage p = TVSeriesTab.webClient
					.getPage("http://www.italiansubs.net/");

			// HtmlUnit throws when the form or a named input is missing, which sends control to
			// the catch block.
			final HtmlForm f = p.getFormByName("login");

			final HtmlSubmitInput button = f
					.getInputByName("Submit");

			final HtmlTextInput textField = f
					.getInputByName("username");
			final HtmlPasswordInput passwordField = f
					.getInputByName("passwd");

			// Missing preference keys give empty strings.
			textField.setValueAttribute(UI.node.get("ItasaUSER", ""));
			passwordField.setValueAttribute(UI.node.get("ItasaPSW", ""));

			HtmlPage p2;
			p2 = button.click();

			// Success is judged by whether the reply page has any text inside a span under a div
			// of a form; an empty list counts as a failed login.
			final List<?> nameList = p2.getByXPath("//form/div/span//text()");

			if (nameList.size() == 0) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (panel!=null)panel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						
						JOptionPane.showMessageDialog(null, "Login failed",
								"www.italiansubs.net", JOptionPane.ERROR_MESSAGE);
					
					}
				});

			} else {

				// The tooltip is the logged state (isLogged): callers join this thread and read it
				// at once, so it is set here, before the thread ends.
				logged.setToolTipText("Logged On: " + UI.node.get("ItasaUSER", ""));
				// Icon, cursor and button changes are posted to the event thread, after the
				// tooltip has already been set on this thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
				logged.setIcon(new ImageIcon(Logger.this.getClass().getResource(
						"/TV/online.png")));

				if (panel!=null)panel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				login.setEnabled(false);
					}
				});
			}

		} catch (Exception e) {
			// Unlike the other outcomes, this path touches the UI directly from the worker thread.
			if (requested) {
				if (panel!=null)panel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

				JOptionPane.showMessageDialog(null, "Login failed:",
						"error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}


	/**
	 * Returns the cached User when there is one; otherwise it logs in through the REST API and
	 * returns the new User, or null if any step throws.
	 */
	public static User doLogin(){

		if (user==null){

			String authkey = "";
			String id = "";
			boolean myit = false;

			// Stored before the request; the catch sets it back to null so a failed attempt is
			// never cached.
			user=new User();

			try {

				String username = UI.node.get("ItasaUSER", "");
				String password = UI.node.get("ItasaPSW", "");

				DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
				domFactory.setNamespaceAware(true); 
				// the response comes from the network: do not resolve external entities
				domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				domFactory.setExpandEntityReferences(false);
				DocumentBuilder builder = domFactory.newDocumentBuilder();

				username = username.replaceAll(" ", "%20");
				// Only spaces are replaced in the username, while the password is fully
				// URL-encoded with the '+' for a space turned into %20, e.g. "a b&c" becomes
				// "a%20b%26c".
				password = URLEncoder.encode(password, "UTF-8").replace("+", "%20");

				URI uri = new URI("https://api.italiansubs.net/api/rest/users/login?apikey=YOUR_API_KEY"+"&username="+username+"&password="+password);

				Document doc = builder.parse(ItasaParser.getStreamWithUserAgent(uri.toASCIIString(),0));

				// XPathAPI returns null for a missing node, so getNodeValue then throws and the
				// catch clears user.
				authkey = XPathAPI.selectSingleNode(doc, "/root/data/user/authcode/text()").getNodeValue();
				id = XPathAPI.selectSingleNode(doc, "/root/data/user/id/text()").getNodeValue();
				String myitasa = XPathAPI.selectSingleNode(doc, "/root/data/user/has_myitasa/text()").getNodeValue();
				// Only the exact text "1" sets MyItasa; any other value leaves it false.
				if (myitasa.equals("1")) { myit = true; }

				user.setAuthcode(authkey);
				user.setId(id);
				user.setMyitasa(myit);
				
			}catch(Exception e){
				user=null;
				System.out.println("User not registered to MyItasa");
			}

		}
		
		return user;

	}



	public boolean isLogged() {

		try {
			// Any tooltip other than exactly "Logged Off" counts as logged in; a null tooltip
			// throws and is reported as false.
			if (!logged.getToolTipText().equals("Logged Off")) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

}
