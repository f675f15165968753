/*
 * Holds per-feed data in plain get/set pairs with no checks. The getters return the stored lists
 * themselves, so callers share and can change the same list objects. getMinimumSize always reports
 * 1x1, so a layout or split pane can shrink the panel almost to nothing.
 */
package TorlaLia;

import Objects.NewsItems;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * A panel that wraps a component in its center and holds the data of the
 * feed shown in it (address, names, news and errors).
 */
public class ResizablePanel extends JPanel
{
	private static final long serialVersionUID = -5648282246320282560L;
	private URL url;
	private String name;
	private String website;
	private String cname;
	private String html;
	public String getWebsite() {
		return website;
	}
	public void setWebsite(String website) {
		this.website = website;
	}
	/**
	 * Starts empty rather than null. setErrori may replace it with any list, including null.
	 */
	private ArrayList<String> errori=new ArrayList<String>();
	/**
	 * Starts as an empty list. ModWebBrowser's store button passes it to insertNews.
	 */
	ArrayList<NewsItems> Raccolta=new ArrayList<NewsItems>();
	private Dimension mMinDim = new Dimension(1,1);
	public ResizablePanel(Component aWrapThisComponent)
	{
		super(new BorderLayout());
		add(aWrapThisComponent,BorderLayout.CENTER);
	}
	public String getHtml() {
		return html;
	}
	public void setHtml(String html) {
		this.html = html;
	}
	public ArrayList<String> getErrori() {
		return errori;
	}
	public void setErrori(ArrayList<String> errori) {
		this.errori = errori;
	}
	public ArrayList<NewsItems> getRaccolta() {
		return Raccolta;
	}
	public void setRaccolta(ArrayList<NewsItems> raccolta) {
		Raccolta = raccolta;
	}
	/**
	 * These override Component's getName and setName, so the name lives in this class's own field.
	 */
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getCompleteName() {
		return cname;
	}
	public void setCompleteName(String cname) {
		this.cname = cname;
	}

	@Override
	public Dimension getMinimumSize()
	{
		// The same Dimension object is returned each time, so a caller that changes it changes
		// this panel's minimum.
		return mMinDim;
	}
	public URL getUrl() {
		return url;
	}
	public void setUrl(URL url) {
		this.url = url;
	}
}
