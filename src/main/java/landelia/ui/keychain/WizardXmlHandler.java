/*
 * Builds a KeychainTreeModel from the SAX events of a keychain XML document. startElement turns
 * each known element into a KeychainTreeNode, attaches it under the node on top of objectStack and
 * pushes it. endElement pops that node again, and characters fills in the text of username and
 * passphrase nodes. The first element always becomes the root group of the model.
 */
package landelia.ui.keychain;

import java.util.ArrayDeque;
import java.util.Objects;

import landelia.ui.keychain.KeychainNodeObject.NodeType;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WizardXmlHandler extends DefaultHandler {
    /**
     * The open nodes from the root down to the element being parsed, innermost first. Its head is
     * the parent for the next new node and the receiver of text.
     */
    private ArrayDeque<KeychainTreeNode> objectStack;
    /**
     * Stays null until the first startElement, which is how that call knows it is handling the
     * root.
     */
    private KeychainTreeModel treeModel;

    public WizardXmlHandler() {
        objectStack = new ArrayDeque<KeychainTreeNode>();
        treeModel = null;
    }

    /**
     * Any tag outside the known set stops the parse with a SAXException. For example,
     * <keychain><group name="A"><person name="B"/></group></keychain> gives a root named
     * "keychain", since it has no name attribute. Group A sits under that root and person B under
     * A, with the stack three deep at the person.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        KeychainTreeNode node;
        KeychainNodeObject nodeObject = null;

        // Only the very first element reaches this branch, so the root is named by its name
        // attribute, or else after its tag, whatever that tag is.
        if ((objectStack.size() == 0) && (treeModel == null))
            nodeObject = new KeychainGroup(Objects.toString(attributes.getValue("name"), qName), true);
        else if (qName.equalsIgnoreCase("group"))
            nodeObject = new KeychainGroup(attributes.getValue(attributes.getIndex("name")), false);
        else if (qName.equalsIgnoreCase("person"))
            nodeObject = new KeychainPerson(attributes.getValue(attributes.getIndex("name")),
                    attributes.getValue(attributes.getIndex("org")),
                    attributes.getValue(attributes.getIndex("phone")),
                    attributes.getValue(attributes.getIndex("email")));
        else if (qName.equalsIgnoreCase("website"))
            nodeObject = new KeychainWebsite(attributes.getValue(attributes.getIndex("name")),
                    attributes.getValue(attributes.getIndex("url")));
        else if (qName.equalsIgnoreCase("network"))
            nodeObject = new KeychainNetwork(attributes.getValue(attributes.getIndex("name")));
        else if (qName.equalsIgnoreCase("computer"))
            nodeObject = new KeychainComputer(attributes.getValue(attributes.getIndex("name")));
        else if (qName.equalsIgnoreCase("username"))
            nodeObject = new KeychainUsername();
        else if (qName.equalsIgnoreCase("certificate")) {
            // Certificate elements are ignored.
        } else if (qName.equalsIgnoreCase("passphrase"))
            nodeObject = new KeychainPassphrase();
        else
            throw new SAXException("Unknown node type: " + qName);

        // A certificate element pushes nothing, so elements nested inside it are attached to the
        // node that encloses the certificate.
        if (nodeObject != null) {
            node = new KeychainTreeNode(nodeObject);

            // The first node seeds the model as its root; each later node becomes the last child
            // of the stack head.
            if (treeModel == null) {
                treeModel = new KeychainTreeModel(node);
                objectStack.addFirst(node);
            } else {
                KeychainTreeNode parentNode = objectStack.peekFirst();
                parentNode.add(node);
                objectStack.addFirst(node);
            }
        } // otherwise, a certificate element produced no node.
    }

    /**
     * Pops the stack head only when its node type matches the closing tag, so a closing
     * certificate tag leaves the stack alone. Any unlisted tag name is taken as the root's closing
     * tag. Once the root group is popped, the stack must be empty or the parse fails.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        KeychainTreeNode node = objectStack.peekFirst();
        KeychainNodeObject nodeObject = (KeychainNodeObject) node.getUserObject();

        if (qName.equalsIgnoreCase("group")) {
            if (nodeObject.getNodeType() == NodeType.GROUP)
                objectStack.removeFirst();
        } else if (qName.equalsIgnoreCase("person")) {
            if (nodeObject.getNodeType() == NodeType.PERSON)
                objectStack.removeFirst();
        } else if (qName.equalsIgnoreCase("website")) {
            if (nodeObject.getNodeType() == NodeType.WEBSITE)
                objectStack.removeFirst();
        } else if (qName.equalsIgnoreCase("network")) {
            if (nodeObject.getNodeType() == NodeType.NETWORK)
                objectStack.removeFirst();
        } else if (qName.equalsIgnoreCase("computer")) {
            if (nodeObject.getNodeType() == NodeType.COMPUTER)
                objectStack.removeFirst();
        } else if (qName.equalsIgnoreCase("username")) {
            if (nodeObject.getNodeType() == NodeType.USERNAME)
                objectStack.removeFirst();
        } else if (qName.equalsIgnoreCase("certificate")) {
            // Certificate elements are ignored.
        } else if (qName.equalsIgnoreCase("passphrase")) {
            if (nodeObject.getNodeType() == NodeType.PASSPHRASE)
                objectStack.removeFirst();
        } else { // root element
            if (nodeObject.getNodeType() == NodeType.GROUP) {
                objectStack.removeFirst();
                if (objectStack.size() != 0)
                    throw new SAXException("Unmatched nodes found.");
            }
        }
    }

    /**
     * SAX may split one text run over several calls (at each entity, for one), so each call appends
     * its chunk to the value.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        KeychainTreeNode node = objectStack.peekFirst();
        KeychainNodeObject nodeObject = (KeychainNodeObject) node.getUserObject();

        String text = new String(ch, start, length);
        // Only username and passphrase nodes keep text; text under any other element, including
        // whitespace between tags, is dropped. A null value counts as empty before the chunk is
        // appended.
        if (nodeObject.getNodeType() == NodeType.USERNAME)
            ((KeychainUsername) nodeObject).setUsername(Objects.toString(((KeychainUsername) nodeObject).getUsername(), "") + text);
        else if (nodeObject.getNodeType() == NodeType.PASSPHRASE)
            ((KeychainPassphrase) nodeObject).setPassphrase(Objects.toString(((KeychainPassphrase) nodeObject).getPassphrase(), "") + text);
    }

    /**
     * Null until the first element has been parsed.
     */
    public KeychainTreeModel getTreeModel() {
        return (treeModel);
    }
}
