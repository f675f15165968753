/*
 * Holds one news entry's links, title, text, source, publication date, numeric ID and category
 * list as plain mutable fields. It also orders entries by publication date, so sorting a list of
 * them puts the oldest first.
 */
package Objects;

import java.util.ArrayList;
import java.util.Date;

public class NewsItems implements Comparable<NewsItems> {		
	private String newsLink;
	/**
	 * Starts as an empty string rather than null, so an item that never had an image set returns
	 * "".
	 */
	private String imageLink="";
	private String sourceLink;
	private String newsTitle;
	private String newsText;
	private String sourceDesk;
	private Date pubDate;
	private int ID;
	private ArrayList<String> Categories=new ArrayList<String>();
	
	public void setPubDate(Date pb) { pubDate=pb; }
	public Date getPubDate() { return pubDate; }
	public void setID(int id) { ID=id; }
	public int getID() { return ID; }
	public void setNewsLink(String newsLink) { this.newsLink = newsLink; }
	public String getNewsLink() { return newsLink; }
	public void setNewsText(String newsText) { this.newsText = newsText; }
	public String getNewsText() { return newsText; }
	public void setNewsTitle(String newsTitle) { this.newsTitle = newsTitle; }
	public String getNewsTitle() { return newsTitle; }
	public void setSourceDesk(String sourceDesk) { this.sourceDesk = sourceDesk; }
	public String getSourceDesk() { return sourceDesk; }
	public void setSourceLink(String sourceLink) { this.sourceLink = sourceLink; }
	public String getSourceLink() { return sourceLink; }
	public void setImageLink(String img) { imageLink=img; }
	public String getImageLink() { return imageLink; }
	public ArrayList<String> getCategories() { return Categories; }
	public void setCategories(ArrayList<String> categories) { Categories = categories; }
	@Override
	public int compareTo(NewsItems o) {
		if(pubDate.after(o.getPubDate())) {
			return 1;
		}
		else if(pubDate.before(o.getPubDate())) {
			return -1;
		}
		else {
			return 0;
		}
	}
}
