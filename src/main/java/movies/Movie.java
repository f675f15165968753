/*
 * Holds a movie's id, names and release date as strings, with fields starting null.
 * getFeedTurtleMovies fills the name with the escaped title and the release date with the year's
 * first four characters.
 */
package movies;

/**
 * One movie as read from TheMovieDB search or from the Movies table.
 */
public class Movie {

	private String id;
	private String name;
	private String original_name;
	private String release_date;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getOriginal_name() { return original_name; }
	public void setOriginal_name(String original_name) { this.original_name = original_name; }
	public String getRelease_date() { return release_date; }
	public void setRelease_date(String release_date) { this.release_date = release_date; }
}
