package series.objects;

/**
 * An actor of a series with the picture URL and the character played (name).
 */
public class Character {

	private String actor = "";
	private String imgURL = "";
	private String name = "";

	public String getActor() {
		return actor;
	}

	public void setActor(String actor) {
		this.actor = actor;
	}

	public String getImgURL() {
		return imgURL;
	}

	public void setImgURL(String imgURL) {
		this.imgURL = imgURL;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
