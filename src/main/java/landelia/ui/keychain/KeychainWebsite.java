/*
 * Website entry in the keychain tree, holding a site name and an optional URL; it may contain only
 * usernames and passphrases.
 */
package landelia.ui.keychain;

public class KeychainWebsite implements KeychainNodeObject {

	private String siteName = null;
	private String siteURL = null;
	private static final long serialVersionUID = 3731607111209398799L;

	public KeychainWebsite (String siteName) {
		this.siteName = siteName;
	}
	
	public KeychainWebsite (String siteName, String siteURL) {
		this.siteName = siteName;
		this.siteURL = siteURL;
	}
	
	public NodeType getNodeType() {
		return NodeType.WEBSITE;
	}

	public Boolean allowsChildren() {
		return true;
	}

	public Boolean allowsNodeType (NodeType nodeType) {
		switch (nodeType) {
		case USERNAME:
			return true;
		case PASSPHRASE:
			return true;
		default:
			return false;
		}
	}
	
	public String toString() {
		// A non-empty URL is shown in parentheses after the name: name Bank with URL bank-site
		// displays as Bank (bank-site); a null or empty URL shows just Bank.
		StringBuffer display = new StringBuffer(siteName);
		if (siteURL != null && siteURL.length() > 0) {
			display.append(" (").append(siteURL).append(")");
		}
		return display.toString();
	}
	
	public String getSiteName () {
		return siteName;
	}
	
	public void setSiteName (String siteName) {
		this.siteName = siteName;
	}
	
	public String getSiteURL () {
		return siteURL;
	}
	
	public void setSiteURL (String siteURL) {
		this.siteURL = siteURL;
	}

	/**
	 * Matches when the target appears, ignoring case, in either the name or the URL; a null target
	 * never matches.
	 */
	public Boolean search (String target) {
		if (target != null) {
			if (siteName != null && siteName.toUpperCase().contains(target.toUpperCase())) {
				return true;
			}
			if (siteURL != null && siteURL.toUpperCase().contains(target.toUpperCase())) { 
				return true;
			}
		}
		
		return false;
	}
}
