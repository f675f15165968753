package series.subtitles;

import org.w3c.dom.NodeList;

/**
 * The subtitles of one folder: titles and dates as parallel arrays and the pages of the
 * subtitles, in the reverse order of the titles.
 */
public class Subtitle {
	Object[] title = new Object[0];
	Object[] date = new Object[0];
	NodeList subs_pages = null;

	public Object[] getTitle() { return title; }
	public void setTitle(Object[] title) { this.title = title; }
	public Object[] getDate() { return date; }
	public void setDate(Object[] date) { this.date = date; }
	public NodeList getSubs_pages() { return subs_pages; }
	public void setSubs_pages(NodeList subs_pages) { this.subs_pages = subs_pages; }
}
