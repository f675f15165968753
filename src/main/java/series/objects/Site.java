package series.objects;

/**
 * A web site listed by "Check websites status": its name and the link that is checked.
 */
public class Site {

	private String name;
	private String link;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}
}
