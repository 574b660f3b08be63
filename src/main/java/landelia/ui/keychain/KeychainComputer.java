/*
 * Holds a computer name as a tree node that may carry username and passphrase children; the name
 * serves as both its display label and its only search text.
 */
package landelia.ui.keychain;

public class KeychainComputer implements KeychainNodeObject {
    private String computerName = null;
	private static final long serialVersionUID = 6424852829762615236L;
 
    public KeychainComputer(String name) {
        computerName = name;
    }
 
    @Override
    public NodeType getNodeType() {
        return NodeType.COMPUTER;
    }
 
    @Override
    public Boolean allowsChildren() {
        return true;
    }
   
    @Override
    public Boolean allowsNodeType(NodeType type) {
        // Only USERNAME and PASSPHRASE are accepted; every other type, including COMPUTER, falls
        // to the default and is refused, so computers cannot nest.
        switch (type) {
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
        return computerName;
    }
   
    /**
     * @return the computerName
     */
    public String getComputerName() {
        return computerName;
    }
 
    /**
     * @param computerName the computerName to set
     */
    public void setComputerName(String computerName) {
        this.computerName = computerName;
    }
   
    /**
     * Matches when the name contains the search text ignoring case; a null search or a null name
     * gives false.
     */
    public Boolean search(String search) {
        if (search != null && (this.computerName != null && computerName.toUpperCase().contains(search.toUpperCase())))
             return true;
         else
             return false;
    }
}
