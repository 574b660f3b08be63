/*
 * Drives keychain features on real Swing components: node child rules, the tree's root popup, copy
 * and paste, saving to and opening a .wzk, XML export and import, and masked passphrases. Tests
 * build a sample model, open dialogs on the event thread through onEdt, and use the SwingDriver
 * helpers to wait for windows, file choosers and message boxes that appear later. Calls that open
 * modal dialogs are posted with invokeLater, so the test thread stays free to find and dismiss
 * them. Models are looked up in the keychain manager by keychain name, and user preferences are
 * redirected into the temporary directory before any test runs.
 */
package landelia.ui.keychain;

import static landelia.SwingDriver.click;
import static landelia.SwingDriver.closeMessage;
import static landelia.SwingDriver.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import landelia.ui.keychain.KeychainNodeObject.NodeType;
import landelia.ui.keychain.action.KeychainTreeCopyAction;
import landelia.ui.keychain.action.KeychainTreePasteAction;
import landelia.util.PreferenceManager;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Keychain jobs in this JVM (run under xvfb-run): save to a .wzk and open it again, export to XML
 * and import it, use a keychain passphrase in the decrypt wizard, copy and paste, child rules.
 */
class KeychainIT {

    @TempDir
    static Path dir;

    @BeforeAll
    static void prefs() {
        // Points java.util.prefs at a folder under the temporary directory, so preferences the
        // tests set, such as show_passphrases, go there.
        System.setProperty("java.util.prefs.userRoot", dir.resolve("prefs").toString());
    }

    @AfterAll
    static void closeWindows() throws Exception {
        // Disposes every window still open, including the frames and dialogs the tests never
        // close.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
    }

    @Test
    void childRulesFollowNodeTypes() {
        // Parents and allowed child sets line up by index: group takes all but username, person
        // takes cert and passphrase, website and computer take username and passphrase, network
        // adds computer, and the last three take nothing.
        KeychainNodeObject[] parents = { new KeychainGroup("g", false), new KeychainPerson("p"),
                new KeychainWebsite("w", "u"), new KeychainNetwork("n"), new KeychainComputer("c"),
                new KeychainUsername("u"), new KeychainCert(null, "c"), new KeychainPassphrase("x") };
        List<EnumSet<NodeType>> allowed = List.of(EnumSet.complementOf(EnumSet.of(NodeType.USERNAME)),
                EnumSet.of(NodeType.CERT, NodeType.PASSPHRASE),
                EnumSet.of(NodeType.USERNAME, NodeType.PASSPHRASE),
                EnumSet.of(NodeType.COMPUTER, NodeType.USERNAME, NodeType.PASSPHRASE),
                EnumSet.of(NodeType.USERNAME, NodeType.PASSPHRASE),
                EnumSet.noneOf(NodeType.class), EnumSet.noneOf(NodeType.class), EnumSet.noneOf(NodeType.class));
        for (int i = 0; i < parents.length; i++) {
            KeychainTreeNode parent = new KeychainTreeNode(parents[i]);
            // A node allows children exactly when its set is non-empty, and each of the eight
            // objects is then tried as a child of every parent.
            assertEquals(!allowed.get(i).isEmpty(), parent.getAllowsChildren(), parents[i].getNodeType().name());
            for (KeychainNodeObject child : parents)
                assertEquals(allowed.get(i).contains(child.getNodeType()),
                        parent.getAllowsChild(new KeychainTreeNode(child)),
                        child.getNodeType() + " in " + parents[i].getNodeType());
        }
    }

    @Test
    @Timeout(value = 30, unit = TimeUnit.SECONDS)
    void rootPopupAndPasteOfCopy() throws Exception {
        KeychainTreeModel model = sample("Clip");
        KeychainTreeNode root = (KeychainTreeNode) model.getRoot();
        KeychainTreeNode work = (KeychainTreeNode) root.getChildAt(0);
        KeychainTreeNode person = (KeychainTreeNode) work.getChildAt(0);
        // An empty group added to the root, used as the paste target below.
        KeychainTreeNode other = add(root, new KeychainGroup("Other", false));
        JFrame frame = onEdt(JFrame::new);
        KeychainMgrDialog dlg = onEdt(() -> new KeychainMgrDialog(frame, model, null));
        onEdt(() -> { dlg.setVisible(true); return null; });
        KeychainTree tree = find(KeychainTree.class, t -> SwingUtilities.isDescendingFrom(t, dlg));

        // Right-click on the root: like the menu bar, the popup offers no certificate or passphrase
        onEdt(() -> {
            // A right-button press inside the root row's bounds, marked as a popup trigger, is
            // what makes the tree show its popup.
            Rectangle r = tree.getPathBounds(new TreePath(root));
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK,
                    r.x + 2, r.y + 2, 1, true, MouseEvent.BUTTON3));
            return null;
        });
        // Any showing popup is taken as the tree's; it is hidden once its item texts are read.
        JPopupMenu popup = find(JPopupMenu.class, p -> true);
        List<String> items = onEdt(() -> {
            List<String> texts = new ArrayList<>();
            for (Component c : popup.getComponents())
                texts.add(((JMenuItem) c).getText());
            popup.setVisible(false);
            return texts;
        });
        assertEquals(List.of("Add Group", "Add Network Account", "Add Website Account", "Add Person",
                "Add Computer Account", "Edit"), items);

        // Copy and paste run in one event-thread task with the tree as event source, so the
        // clipboard holds the person node when paste reads it.
        onEdt(() -> {
            tree.setSelectionPath(new TreePath(person.getPath()));
            new KeychainTreeCopyAction().actionPerformed(new ActionEvent(tree, 0, "copy"));
            tree.setSelectionPath(new TreePath(other.getPath()));
            new KeychainTreePasteAction(dlg).actionPerformed(new ActionEvent(tree, 0, "paste"));
            return null;
        });
        // Copy leaves the person under Work; the pasted node and its user object are new, but its
        // whole subtree, passphrase included, describes the same.
        assertSame(work, person.getParent());
        KeychainTreeNode pasted = (KeychainTreeNode) other.getChildAt(0);
        assertNotSame(person, pasted);
        assertNotSame(person.getUserObject(), pasted.getUserObject());
        assertEquals(describe(person), describe(pasted));
    }

    @Test
    @Timeout(value = 60, unit = TimeUnit.SECONDS)
    void saveOpenExportImport() throws Exception {
        KeychainTreeModel model = sample("Keys");
        // The stored password has the same ampersand and angle brackets as the sample passphrase,
        // so the XML round trip must escape them.
        model.addPassword("R&D <Shop> 7".toCharArray());
        KeychainTreeNode root = (KeychainTreeNode) model.getRoot();
        // describe begins with the root's name, four characters for Keys; cutting it leaves the
        // part that must survive renaming, export, import and reopening.
        String expected = describe(root).substring(4);
        JFrame frame = onEdt(JFrame::new);
        onEdt(() -> { frame.setSize(700, 500); frame.setVisible(true); return null; });
        Path wzk = dir.resolve("keys.wzk");
        Path xml = dir.resolve("keys.xml");
        KeychainMgrDialog dlg = onEdt(() -> new KeychainMgrDialog(frame, model, wzk.toFile()));

        // Save with the default key, then export the tree renamed to XML and import that
        SwingUtilities.invokeLater(dlg::saveTreeModel);
        // Saving runs later on the event thread; waiting for its success message confirms the save
        // and dismisses the box that would block further work.
        closeMessage("Keychain successfully saved.");
        // The new name carries quotes, ampersand and angle brackets, so it too must survive XML
        // escaping.
        String name = "Exported <R&D> \"Keys\"";
        ((KeychainGroup) root.getUserObject()).setGroupName(name);
        // exportTreeModel is private, so it is reached by reflection and posted later because it
        // opens a file chooser that waits.
        Method export = KeychainMgrDialog.class.getDeclaredMethod("exportTreeModel");
        export.setAccessible(true);
        SwingUtilities.invokeLater(() -> {
            try {
                export.invoke(dlg);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
        JFileChooser chooser = find(JFileChooser.class, c -> true);
        SwingUtilities.invokeLater(() -> { chooser.setSelectedFile(xml.toFile()); chooser.approveSelection(); });
        KeychainManager mgr = KeychainManager.getKeychainManager();
        // Polling until the file ends with the closing keychain tag keeps the import from reading
        // a half-written file.
        while (!Files.exists(xml) || !Files.readString(xml).endsWith("</keychain>"))
            Thread.sleep(100);
        SwingUtilities.invokeLater(() -> mgr.importKeychain(frame, xml.toFile()));
        KeychainTreeModel imported = waitFor(() -> mgr.getKeychainTreeModel(name));
        // The imported root is cut by the new name's length, leaving the same structure as the
        // original.
        assertEquals(expected, describe((KeychainTreeNode) imported.getRoot()).substring(name.length()));

        // Open the .wzk, choosing its passphrase from the imported keychain's tab
        SwingUtilities.invokeLater(() -> mgr.openKeychain(frame, wzk.toFile()));
        // Opening the .wzk asks for its passphrase; the tab titled with the imported name is
        // selected so that keychain's tree supplies it.
        JTabbedPane tabs = find(JTabbedPane.class, t -> t.indexOfTab(name) >= 0);
        onEdt(() -> { tabs.setSelectedIndex(tabs.indexOfTab(name)); return null; });
        KeychainTree keyTree = find(KeychainTree.class,
                t -> SwingUtilities.isDescendingFrom(t, tabs) && t.getModel() == imported);
        // The first leaf of the imported tree is the passphrase under the person in Work.
        KeychainTreeNode pass = (KeychainTreeNode) ((KeychainTreeNode) imported.getRoot()).getFirstLeaf();
        assertEquals("R&D <Shop> 7", ((KeychainPassphrase) pass.getUserObject()).getPassphrase());
        onEdt(() -> { keyTree.setSelectionPath(new TreePath(pass.getPath())); return null; });
        // Only the Use Selected button inside the same selection panel as that tree counts, and it
        // is clicked later since the open waits on it.
        click(find(JButton.class, b -> b.getText().equals("Use Selected") && SwingUtilities.isDescendingFrom(b,
                SwingUtilities.getAncestorOfClass(KeychainSelectionPanel.class, keyTree))));
        KeychainTreeModel opened = waitFor(() -> mgr.getKeychainTreeModel("Keys"));
        assertEquals(expected, describe((KeychainTreeNode) opened.getRoot()).substring(4));
        // The default password added before saving comes back with the opened model.
        assertEquals("R&D <Shop> 7", new String(opened.getPasswords().get(0)));

        // Options > Show keychain passphrases: the open keychain's tree measures the passphrase row again
        KeychainTree openTree = find(KeychainTree.class, t -> t.getModel() == opened);
        TreePath path = new TreePath(((KeychainTreeNode) opened.getRoot()).getFirstLeaf().getPath());
        onEdt(() -> { openTree.makeVisible(path); return null; });
        PreferenceManager.getPreferences().put("show_passphrases", "true");
        onEdt(() -> { mgr.validateKeychainDialogs(); return null; });
        // After validation the row's width must equal the renderer's preferred width for that
        // cell, showing the row was measured again under the new setting.
        assertEquals(onEdt(() -> openTree.getCellRenderer().getTreeCellRendererComponent(openTree,
                path.getLastPathComponent(), false, true, true, openTree.getRowForPath(path), false).getPreferredSize().width),
                onEdt(() -> openTree.getPathBounds(path).width));
    }

    @Test
    @Timeout(value = 30, unit = TimeUnit.SECONDS)
    void importedEmptyPassphraseShowsMasked() throws Exception {
        // The root element's name, Empty, becomes the keychain's name, and the passphrase element
        // has no text.
        Path xml = Files.writeString(dir.resolve("empty.xml"), "<Empty><group name=\"g\"><passphrase></passphrase></group></Empty>");
        PreferenceManager.getPreferences().put("show_passphrases", "false");
        JFrame frame = onEdt(JFrame::new);
        SwingUtilities.invokeLater(() -> KeychainManager.getKeychainManager().importKeychain(frame, xml.toFile()));
        KeychainTreeModel imported = waitFor(() -> KeychainManager.getKeychainManager().getKeychainTreeModel("Empty"));
        // With passphrases hidden, even an empty one shows the mask rather than empty parentheses.
        assertEquals("Passphrase(***)", ((KeychainTreeNode) imported.getRoot()).getFirstLeaf().getUserObject().toString());
    }

    /** Keys: group Work (person Ann: passphrase), network Lan (computer pc1: username), website Shop. */
    private static KeychainTreeModel sample(String name) {
        // The true flag on the root group differs from the false used for nested groups.
        KeychainTreeNode root = new KeychainTreeNode(new KeychainGroup(name, true));
        add(add(add(root, new KeychainGroup("Work", false)), new KeychainPerson("Ann", "Org", "123", "a@b")),
                new KeychainPassphrase("R&D <Shop> 7"));
        add(add(add(root, new KeychainNetwork("Lan")), new KeychainComputer("pc1")), new KeychainUsername("ann"));
        add(add(root, new KeychainWebsite("Shop", "http://shop")), new KeychainUsername("b&b"));
        return new KeychainTreeModel(root);
    }

    private static KeychainTreeNode add(KeychainTreeNode parent, KeychainNodeObject obj) {
        KeychainTreeNode node = new KeychainTreeNode(obj);
        parent.add(node);
        return node;
    }

    /**
     * Writes a subtree as its text followed by its type and children in brackets; passphrases use
     * their value rather than toString, which can mask it.
     */
    private static String describe(KeychainTreeNode node) {
        KeychainNodeObject obj = (KeychainNodeObject) node.getUserObject();
        StringBuilder s = new StringBuilder(obj instanceof KeychainPassphrase
                ? ((KeychainPassphrase) obj).getPassphrase() : obj.toString());
        s.append('[').append(obj.getNodeType());
        for (int i = 0; i < node.getChildCount(); i++)
            s.append(' ').append(describe((KeychainTreeNode) node.getChildAt(i)));
        return s.append(']').toString();
    }

    /**
     * Runs the task and waits for it on the event thread, then rethrows any exception it threw on
     * the test thread; the list and array carry the result out of the lambda.
     */
    private static <T> T onEdt(Callable<T> task) throws Exception {
        List<T> result = new ArrayList<>();
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.add(task.call());
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null)
            throw failure[0];
        return result.get(0);
    }

    private static <T> T waitFor(Callable<T> value) throws Exception {
        T v;
        while ((v = onEdt(value)) == null)
            Thread.sleep(100);
        return v;
    }
}
