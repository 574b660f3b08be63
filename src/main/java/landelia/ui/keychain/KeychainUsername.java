/*
 * Leaf keychain entry holding one username; it never accepts children and reports the USERNAME
 * type. The tree shows the username itself, and search matches it case-insensitively on any
 * substring.
 */
package landelia.ui.keychain;

public class KeychainUsername implements KeychainNodeObject {

	private String username = null;
	private static final long serialVersionUID = 6591393464359441533L;
	
	/**
	 * Leaves username null, so toString returns null until setUsername is called.
	 */
	public KeychainUsername () {}
	
	public KeychainUsername (String username) {
		this.username = username;
	}
	
	public NodeType getNodeType() {
		return NodeType.USERNAME;
	}

	public Boolean allowsChildren() {
		return false;
	}

	public Boolean allowsNodeType (NodeType nodeType) {
		return false;
	}
	
	public String toString() {
		return username;
	}
	
	public String getUsername() {
		return username;
	}
	
	public void setUsername (String username) {
		this.username = username;
	}
	
	public Boolean search (String target) {
		if (target != null && username != null &&
				username.toUpperCase().contains(target.toUpperCase())) {
			return true;
		}
		return false;
	}
}
