/*
 * Sets what every keychain tree payload reports: its node type, which child types it accepts, and
 * whether it matches search text; Serializable so trees can be stored.
 */
package landelia.ui.keychain;

import java.io.Serializable;

public interface KeychainNodeObject extends Serializable {
    public enum NodeType {
        GROUP,
        PERSON,
        WEBSITE,
        NETWORK,
        COMPUTER,
        USERNAME,
        CERT,
        PASSPHRASE
    }
   
    public NodeType getNodeType();
    public Boolean allowsChildren();
    public Boolean allowsNodeType(NodeType type);
    public Boolean search(String search);
}
