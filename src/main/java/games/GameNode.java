package games;

import Objects.FeedNode;

/**
 * Node of the games tree saved in games.dat: the root, a console ("console", a folder) or a game
 * ("game", a leaf), with its Giant Bomb id.
 */
public class GameNode extends FeedNode {

	static final long serialVersionUID = 1L;

	private String id = "";
	private String resourceType = "";

	public GameNode(String name) {
		super(name);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getResourceType() {
		return resourceType;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}
}
