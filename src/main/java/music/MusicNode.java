package music;

import Objects.FeedNode;

/**
 * Node of the music tree saved in music.dat: the root, a folder, or an artist leaf that carries the
 * artist's id (its MusicBrainz id, or "" when the artist has none).
 */
public class MusicNode extends FeedNode {

	static final long serialVersionUID = 1L;

	private String id = "";

	public MusicNode(String name) {
		super(name);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
