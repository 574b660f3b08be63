package landelia.ui.keychain;

import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders a keychain node by the text of its node object.
 */
public class KeychainTreeCellRenderer extends DefaultTreeCellRenderer {
}
