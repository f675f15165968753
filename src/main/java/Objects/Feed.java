/*
 * Plain data holder for one feed: text fields, a publication date, a URL, a validity flag, two
 * item lists and an error list, each read and replaced through getters and setters. The getters
 * return the stored lists themselves, so callers that add to them change this Feed.
 */
package Objects;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public class Feed {
	
	String feed_surname= "";
	String feed_address= "";	
	String feed_description= "";	
	/**
	 * Defaults to the moment the Feed object was created until a setter replaces it.
	 */
	Date feed_pubDate= new Date();	
	/**
	 * Starts as the bare scheme prefix rather than an empty string.
	 */
	String feed_sourceLink= "http://";
	/**
	 * Starts false and changes only through setValidity.
	 */
	boolean validity=false;	
	URL url= null;	
	String logo_link= "";
	String feed_title= "";
	
	/**
	 * Raccolta holds NewsItems, and Raccolta2 holds NewsItemTorrent entries. Both start empty and
	 * can be swapped whole by their setters.
	 */
	ArrayList<NewsItems> Raccolta = new ArrayList<NewsItems>();
	ArrayList<NewsItemTorrent> Raccolta2 = new ArrayList<NewsItemTorrent>();
	
	
	public ArrayList<NewsItemTorrent> getRaccolta2() {
		return Raccolta2;
	}


	public void setRaccolta2(ArrayList<NewsItemTorrent> raccolta2) {
		Raccolta2 = raccolta2;
	}

	/**
	 * Starts empty; setErrors replaces the list reference rather than adding to it.
	 */
	ArrayList<String> errors = new ArrayList<String>();

		
	public ArrayList<NewsItems> getRaccolta() {
		return Raccolta;
	}
	
	public void setRaccolta(ArrayList<NewsItems> raccolta) {
		Raccolta = raccolta;
	}
	
	
	public URL getUrl() {
		return url;
	}
	
	public void setUrl(URL url) {
		this.url = url;
	}
	
	
	public String getLogo_link() {
		return logo_link;
	}
	
	
	public void setLogo_link(String logoLink) {
		logo_link = logoLink;
	}
	
	
	public String getFeed_title() {
		return feed_title;
	}
	
	
	public void setFeed_title(String feedTitle) {
		feed_title = feedTitle;
	}
	
	
	public String getFeed_description() {
		return feed_description;
	}
	
	
	public void setFeed_description(String feedDescription) {
		feed_description = feedDescription;
	}
	
	public Date getFeed_pubDate() {
		return feed_pubDate;
	}
	
	public void setFeed_pubDate(Date feedPubDate) {
		feed_pubDate = feedPubDate;
	}
	
	public String getFeed_sourceLink() {
		return feed_sourceLink;
	}
	
	public void setFeed_sourceLink(String feedSourceLink) {
		feed_sourceLink = feedSourceLink;
	}
	
	public String getFeed_surname() {
		return feed_surname;
	}
	
	public void setFeed_surname(String feedSurname) {
		feed_surname = feedSurname;
	}
	
	public String getFeed_address() {
		return feed_address;
	}
	
	public void setFeed_address(String feedAddress) {
		feed_address = feedAddress;
	}
	
	public boolean isValidity() {
		return validity;
	}
	
	public void setValidity(boolean validity) {
		this.validity = validity;
	}
	
	public ArrayList<String> getErrors() {
		return errors;
	}
	
	public void setErrors(ArrayList<String> errors) {
		this.errors = errors;
	}
	


}
