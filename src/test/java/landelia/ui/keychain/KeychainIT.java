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

import java.awt.Window;
import java.awt.event.ActionEvent;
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
        System.setProperty("java.util.prefs.userRoot", dir.resolve("prefs").toString());
    }

    @AfterAll
    static void closeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
    }

    @Test
    void childRulesFollowNodeTypes() {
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
            assertEquals(!allowed.get(i).isEmpty(), parent.getAllowsChildren(), parents[i].getNodeType().name());
            for (KeychainNodeObject child : parents)
                assertEquals(allowed.get(i).contains(child.getNodeType()),
                        parent.getAllowsChild(new KeychainTreeNode(child)),
                        child.getNodeType() + " in " + parents[i].getNodeType());
        }
    }

    @Test
    @Timeout(value = 30, unit = TimeUnit.SECONDS)
    void pasteOfCopyLeavesOriginal() throws Exception {
        KeychainTreeModel model = sample("Clip");
        KeychainTreeNode root = (KeychainTreeNode) model.getRoot();
        KeychainTreeNode work = (KeychainTreeNode) root.getChildAt(0);
        KeychainTreeNode person = (KeychainTreeNode) work.getChildAt(0);
        KeychainTreeNode other = add(root, new KeychainGroup("Other", false));
        JFrame frame = onEdt(JFrame::new);
        KeychainMgrDialog dlg = onEdt(() -> new KeychainMgrDialog(frame, model, null));
        onEdt(() -> { dlg.setVisible(true); return null; });
        KeychainTree tree = find(KeychainTree.class, t -> SwingUtilities.isDescendingFrom(t, dlg));
        onEdt(() -> {
            tree.setSelectionPath(new TreePath(person.getPath()));
            new KeychainTreeCopyAction().actionPerformed(new ActionEvent(tree, 0, "copy"));
            tree.setSelectionPath(new TreePath(other.getPath()));
            new KeychainTreePasteAction(dlg).actionPerformed(new ActionEvent(tree, 0, "paste"));
            return null;
        });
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
        model.addPassword("R&D <Shop> 7".toCharArray());
        KeychainTreeNode root = (KeychainTreeNode) model.getRoot();
        String expected = describe(root).substring(4);
        JFrame frame = onEdt(JFrame::new);
        onEdt(() -> { frame.setSize(700, 500); frame.setVisible(true); return null; });
        Path wzk = dir.resolve("keys.wzk");
        Path xml = dir.resolve("keys.xml");
        KeychainMgrDialog dlg = onEdt(() -> new KeychainMgrDialog(frame, model, wzk.toFile()));

        // Save with the default key, then export the tree renamed to XML and import that
        SwingUtilities.invokeLater(dlg::saveTreeModel);
        closeMessage("Keychain successfully saved.");
        ((KeychainGroup) root.getUserObject()).setGroupName("Exported");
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
        while (!Files.exists(xml) || !Files.readString(xml).endsWith("</Exported>"))
            Thread.sleep(100);
        SwingUtilities.invokeLater(() -> mgr.importKeychain(frame, xml.toFile()));
        KeychainTreeModel imported = waitFor(() -> mgr.getKeychainTreeModel("Exported"));
        assertEquals(expected, describe((KeychainTreeNode) imported.getRoot()).substring(8));

        // Open the .wzk, choosing its passphrase from the imported keychain's tab
        SwingUtilities.invokeLater(() -> mgr.openKeychain(frame, wzk.toFile()));
        JTabbedPane tabs = find(JTabbedPane.class, t -> t.indexOfTab("Exported") >= 0);
        onEdt(() -> { tabs.setSelectedIndex(tabs.indexOfTab("Exported")); return null; });
        KeychainTree keyTree = find(KeychainTree.class,
                t -> SwingUtilities.isDescendingFrom(t, tabs) && t.getModel() == imported);
        KeychainTreeNode pass = (KeychainTreeNode) ((KeychainTreeNode) imported.getRoot()).getFirstLeaf();
        assertEquals("R&D <Shop> 7", ((KeychainPassphrase) pass.getUserObject()).getPassphrase());
        onEdt(() -> { keyTree.setSelectionPath(new TreePath(pass.getPath())); return null; });
        click(find(JButton.class, b -> b.getText().equals("Use Selected") && SwingUtilities.isDescendingFrom(b,
                SwingUtilities.getAncestorOfClass(KeychainSelectionPanel.class, keyTree))));
        KeychainTreeModel opened = waitFor(() -> mgr.getKeychainTreeModel("Keys"));
        assertEquals(expected, describe((KeychainTreeNode) opened.getRoot()).substring(4));
        assertEquals("R&D <Shop> 7", new String(opened.getPasswords().get(0)));

        // Options > Show keychain passphrases: the open keychain's tree measures the passphrase row again
        KeychainTree openTree = find(KeychainTree.class, t -> t.getModel() == opened);
        TreePath path = new TreePath(((KeychainTreeNode) opened.getRoot()).getFirstLeaf().getPath());
        onEdt(() -> { openTree.makeVisible(path); return null; });
        PreferenceManager.getPreferences().put("show_passphrases", "true");
        onEdt(() -> { mgr.validateKeychainDialogs(); return null; });
        assertEquals(onEdt(() -> openTree.getCellRenderer().getTreeCellRendererComponent(openTree,
                path.getLastPathComponent(), false, true, true, openTree.getRowForPath(path), false).getPreferredSize().width),
                onEdt(() -> openTree.getPathBounds(path).width));
    }

    /** Keys: group Work (person Ann: passphrase), network Lan (computer pc1: username), website Shop. */
    private static KeychainTreeModel sample(String name) {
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

    private static String describe(KeychainTreeNode node) {
        KeychainNodeObject obj = (KeychainNodeObject) node.getUserObject();
        StringBuilder s = new StringBuilder(obj instanceof KeychainPassphrase
                ? ((KeychainPassphrase) obj).getPassphrase() : obj.toString());
        s.append('[').append(obj.getNodeType());
        for (int i = 0; i < node.getChildCount(); i++)
            s.append(' ').append(describe((KeychainTreeNode) node.getChildAt(i)));
        return s.append(']').toString();
    }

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
