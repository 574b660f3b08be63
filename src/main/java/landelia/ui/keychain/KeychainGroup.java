/*
 * Represents a named folder node of the keychain tree that accepts every child type except
 * USERNAME, so groups may nest inside groups; the top group of each keychain is built with the
 * root flag set.
 */
package landelia.ui.keychain;

public class KeychainGroup implements KeychainNodeObject {
	private String groupName = null;
	private Boolean rootFlag = false;
	private static final long serialVersionUID = 1298281083131342782L;

	public KeychainGroup (String name, boolean isRoot) {
		groupName = name;
		if (isRoot)
			rootFlag = true;
	}

	@Override
	public Boolean allowsChildren() {
		return true;
	}

	@Override
	public Boolean allowsNodeType(NodeType type) {
		if (type == NodeType.USERNAME)
			return false;
		else
			return true;
	}

	@Override
	public NodeType getNodeType() {
		return NodeType.GROUP;
	}
	
	@Override
	public String toString() {
		return groupName;
	}

	public void setGroupName(String name) {
		groupName = name;
	}

	public String getGroupName() {
		return groupName;
	}

	public boolean isRoot() {
		return rootFlag;
	}
	
	/**
	 * Case-insensitive containment test on the group name; null search text or a null name gives
	 * false.
	 */
	public Boolean search(String search) {
        if (search != null && (this.groupName != null && groupName.toUpperCase().contains(search.toUpperCase())))
             return true;
         else
             return false;
	}
}
