/*
 * Holds a network name as a tree node that may contain computers, usernames and passphrases; the
 * name is its display label and the only text searched.
 */
package landelia.ui.keychain;

public class KeychainNetwork implements KeychainNodeObject {
    private String networkName = null;
	private static final long serialVersionUID = 2145667737884603812L;
 
    public KeychainNetwork(String name) {
        networkName = name;
    }
   
    @Override
    public NodeType getNodeType() {
        return NodeType.NETWORK;
    }
 
    @Override
    public Boolean allowsChildren() {
        return true;
    }
   
    @Override
    public Boolean allowsNodeType(NodeType type) {
        // COMPUTER is allowed here but not under a computer, so a computer can sit under a
        // network, while usernames and passphrases may sit under either.
        switch (type) {
	        case COMPUTER :
	            return true;
	        case USERNAME :
	            return true;
	        case PASSPHRASE :
	            return true;
	        default :
	            return false;
        }
    }
 
    @Override
    public String toString() {
        return networkName;
    }
   
    /**
     * @return the networkName
     */
    public String getNetworkName() {
        return networkName;
    }
 
    /**
     * @param networkName the networkName to set
     */
    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }
   
    /**
     * Case-insensitive containment test; false when either the search text or the name is null.
     */
    public Boolean search(String search) {
        if (search != null && (this.networkName != null && networkName.toUpperCase().contains(search.toUpperCase())))
             return true;
         else
             return false;
    }

}
