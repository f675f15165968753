package movies;

import Objects.FeedNode;

/**
 * A node of the movies tree, saved in movies.dat. Leaves hold the movie id (the TMDB id, or
 * "name (year)" for items added by hand); folders and the root keep an empty id.
 */
public class MovieNode extends FeedNode {

	static final long serialVersionUID = 43250971215465051L;

	private String id = "";

	public MovieNode(String label) {
		super(label);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
