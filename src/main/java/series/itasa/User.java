package series.itasa;

/**
 * The Itasa API account of the user: the authcode the MyItasa calls send, the user id and
 * whether the account has MyItasa.
 */
public class User {
	String authcode = "";
	String id = "";
	boolean myitasa = false;

	public String getAuthcode() { return authcode; }
	public void setAuthcode(String authcode) { this.authcode = authcode; }
	public void setId(String id) { this.id = id; }
	public boolean isMyitasa() { return myitasa; }
	public void setMyitasa(boolean myitasa) { this.myitasa = myitasa; }
}
