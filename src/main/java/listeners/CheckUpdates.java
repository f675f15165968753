/*
 * Checks for a newer program version on a separate thread. run downloads the project page, turns
 * it into a DOM with Tidy, and reads the text of the div whose id is "version". A higher number
 * leads to an offer to open the download page; otherwise "No updates available" appears only if
 * the object was built with true. Every failure (network, parsing, a missing div or non-numeric
 * text) is swallowed silently.
 */
package listeners;

import java.io.BufferedInputStream;
import java.net.URL;

import javax.swing.JOptionPane;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

import core.UI;
import utilities.BrowserLauncher;

public class CheckUpdates  extends Thread {
     boolean showMessage = false;
     
     public CheckUpdates(boolean show){
         showMessage=show;
     }
	@Override
	public void run() {
		try {
			Tidy tidy = new Tidy();
                        tidy.setInputEncoding("UTF8");
                        tidy.setOutputEncoding("UTF8");
                        tidy.setQuiet(true);
                        tidy.setShowWarnings(false);
                        tidy.setShowErrors(0);
			
				URL url = new URL("http://app-site.example/");
                                Document response;
				try (BufferedInputStream is = new BufferedInputStream(url.openStream())) {
                                response = tidy.parseDOM(is, null);
				}



			XPathFactory factory = XPathFactory.newInstance();
			XPath xPath = factory.newXPath();

			String pattern = "//div[@id=\"version\"]/text()";

			NodeList nodes = (NodeList) xPath.evaluate(pattern,
					response, XPathConstants.NODESET);

			// Parsed as a double, so "5.5" counts as newer than "5.42"; a missing node or
			// non-numeric text throws into the silent catch.
			double actual_version = Double.parseDouble(nodes.item(0).getNodeValue());


			if (actual_version <= UI.program_version) {
				if(showMessage) JOptionPane.showMessageDialog(null, "No updates available");
				
			} else if (actual_version > UI.program_version) {
				int selected = JOptionPane.showConfirmDialog(null, "New program version available: FeedTurtle "+actual_version+".  Go to download page?");
				// OK_OPTION and YES_OPTION share the value 0, so answering Yes opens the download
				// page.
				if (selected == JOptionPane.OK_OPTION){
					BrowserLauncher.openURL("http://app-site.example/files/");
				}
				

			}

		} catch (Exception ignore) {
		}
	}

}
