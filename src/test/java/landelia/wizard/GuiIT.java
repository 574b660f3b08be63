/*
 * Integration tests that launch the wizard's real Swing windows in the test JVM and drive them
 * through the shared SwingDriver helpers, plus smaller tests that build single panels and dialogs
 * directly. Each test sets system properties before any window or preference code runs, so
 * preferences and the home folder land in a temporary folder. Every touch of a Swing component
 * goes through the event thread with invokeAndWait or invokeLater. The private helpers walk
 * component trees and menu bars to reach widgets that the driver's global search cannot tell
 * apart.
 */
package landelia.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static landelia.SwingDriver.click;
import static landelia.SwingDriver.closeMessage;
import static landelia.SwingDriver.find;

import landelia.Constants;
import landelia.io.EWFile;
import landelia.ui.FileInfoDialog;
import landelia.ui.HelpDialog;
import landelia.ui.filelist.FileListModel;
import landelia.ui.genpassword.GenPasswordDialog;
import landelia.ui.smartcard.KeyStorePanel;
import landelia.ui.wizards.KeyChooserTabPanel;
import landelia.ui.wizards.PasswordPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the real main window in this JVM (run under xvfb-run): encrypt and decrypt a file given on
 * the command line with a passphrase, then file info, Generate Passphrase, Help and About.
 */
class GuiIT {

    /**
     * JUnit injects a fresh temporary folder for each test method, so files written by one test
     * never meet another's.
     */
    @TempDir
    Path dir;

    @Test
    @Timeout(value = 120, unit = TimeUnit.SECONDS)
    void windowJobs() throws Exception {
        // These properties must be set before main runs, because the preference root and home
        // folder are read by the code it starts.
        System.setProperty("java.util.prefs.userRoot", dir.resolve("prefs").toString());
        System.setProperty("user.home", dir.toString());
        Path file = Files.writeString(dir.resolve("a.txt"), "hello");
        // With a file path as its argument, main opens the main window with that file already
        // listed, so the Encrypt button can be enabled.
        EncryptionWizard.main(new String[] { file.toString() });
        // The first frame found is kept so its menu bar can be searched later by menuItem.
        JFrame frame = find(JFrame.class, f -> true);

        // Encrypt with a passphrase (typed twice), deleting the original
        click(find(JButton.class, b -> b.getText().equals("Encrypt") && b.isEnabled()));
        // The first enabled password field takes the passphrase, and the verify field is any other
        // enabled field, so the two are never the same component.
        JPasswordField pass = find(JPasswordField.class, f -> f.isEnabled());
        SwingUtilities.invokeAndWait(() -> pass.setText("Tr0ub4dor&3x"));
        JPasswordField verify = find(JPasswordField.class, f -> f != pass && f.isEnabled());
        SwingUtilities.invokeAndWait(() -> verify.setText("Tr0ub4dor&3x"));
        // Add becomes enabled only once both fields hold matching text, as
        // passphraseResetLeavesAddDisabled also shows.
        click(find(JButton.class, b -> b.getText().equals("Add") && b.isEnabled()));
        click(find(JButton.class, b -> b.getText().equals("Next >>") && b.isEnabled()));
        // Choosing Delete files removes the plain original, which the checks below confirm:
        // a.txt.wzd exists and a.txt is gone.
        click(find(JButton.class, b -> b.getText().equals("Delete files")));
        closeMessage("File(s) encrypted successfully");
        Path wzd = dir.resolve("a.txt.wzd");
        assertTrue(Files.exists(wzd));
        assertFalse(Files.exists(file));

        // Decrypt it again with the same passphrase, keeping the .wzd file
        click(find(JButton.class, b -> b.getText().equals("Decrypt") && b.isEnabled()));
        JPasswordField decPass = find(JPasswordField.class, f -> f.isEnabled());
        SwingUtilities.invokeAndWait(() -> decPass.setText("Tr0ub4dor&3x"));
        // Several OK buttons can be on screen, so the search is limited to the one inside the
        // PasswordPanel.
        click(find(JButton.class, b -> b.getText().equals("OK") && b.isEnabled()
                && SwingUtilities.getAncestorOfClass(PasswordPanel.class, b) != null));
        // Keep files leaves the encrypted copy, so after decrypting both a.txt and a.txt.wzd
        // exist.
        click(find(JButton.class, b -> b.getText().equals("Keep files")));
        closeMessage("File(s) decrypted successfully");
        assertEquals("hello", Files.readString(file));
        assertTrue(Files.exists(wzd));

        // File info of the decrypted file shows its SHA-256
        JList<?> list = find(JList.class, l -> true);
        // The list now holds both a.txt and a.txt.wzd, so the row is chosen by exact name rather
        // than by index.
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < list.getModel().getSize(); i++)
                if (((EWFile) list.getModel().getElementAt(i)).getFile().getName().equals("a.txt"))
                    list.setSelectedIndex(i);
        });
        click(menuItem(frame, "Get file info"));
        // The label must equal, ignoring case, the SHA-256 hex digest of the five bytes written
        // earlier; the dialog is hidden once it is found.
        hide(find(JLabel.class, l -> l.getText() != null && l.getText().equalsIgnoreCase(
                "2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824")));

        // Generate Passphrase makes one of the default length
        click(menuItem(frame, "Generate Passphrase"));
        // The dialog's button has the same text as the menu item, so the search is limited to
        // buttons whose window is a GenPasswordDialog.
        click(find(JButton.class, b -> b.getText().equals("Generate Passphrase")
                && SwingUtilities.getWindowAncestor(b) instanceof GenPasswordDialog));
        // The result field is read-only and non-empty only after a passphrase has been generated.
        JTextField generated = find(JTextField.class, t -> !t.isEditable() && !t.getText().isEmpty()
                && SwingUtilities.getWindowAncestor(t) instanceof GenPasswordDialog);
        // Eight is the length the dialog produces when its settings are left untouched.
        assertEquals(8, generated.getText().length());
        hide(generated);

        // Help shows the help page, About the version
        click(menuItem(frame, "Help"));
        // The help page is recognised by containing the word Decrypt.
        hide(find(JEditorPane.class, p -> p.getText().contains("Decrypt")));
        click(menuItem(frame, "About"));
        find(JLabel.class, l -> l.getText() != null && l.getText().contains("Version " + Constants.VERSION));
        // The About box is a JOptionPane, and the OK button inside it closes it.
        click(find(JButton.class, b -> b.getText().equals("OK")
                && SwingUtilities.getAncestorOfClass(JOptionPane.class, b) != null));
    }

    /**
     * Starts on a runtime whose version carries a suffix, with a folder on the command line that
     * holds an unreadable folder (unreadable only where the tests do not run with root's rights).
     */
    @Test
    @Timeout(value = 120, unit = TimeUnit.SECONDS)
    void startsWithEarlyAccessRuntimeAndUnreadableFolder() throws Exception {
        System.setProperty("java.util.prefs.userRoot", dir.resolve("prefs").toString());
        System.setProperty("user.home", dir.toString());
        Path docs = Files.createDirectories(dir.resolve("docs"));
        Files.writeString(docs.resolve("a.txt"), "hello");
        // Passing false as the second argument removes read permission for every user, not only
        // the owner.
        Files.createDirectories(docs.resolve("locked")).toFile().setReadable(false, false);
        String version = System.getProperty("java.version");
        // The suffixed version has to be in place only while main starts up, so it is set just
        // around that call.
        System.setProperty("java.version", "17-ea");
        try {
            EncryptionWizard.main(new String[] { docs.toString() });
        }
        finally {
            // Restoring the real value in finally keeps later tests in this JVM on the true
            // version, even if main throws.
            System.setProperty("java.version", version);
        }
        // The file list is identified by its first entry being an EWFile under docs, which sets it
        // apart from any list left open by other tests.
        JList<?> list = find(JList.class, l -> l.getModel().getSize() > 0 && l.getModel().getElementAt(0) instanceof EWFile
                && ((EWFile) l.getModel().getElementAt(0)).getFile().toPath().startsWith(docs));
        // Exactly one entry is listed, so startup went through the folder despite the unreadable
        // subfolder.
        assertEquals(1, list.getModel().getSize());
        // Disposing the window stops it from showing up in the driver's searches in later tests.
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(list).dispose());
    }

    @Test
    void fileListKeepsSizesOfSetAndInsertedFiles() throws Exception {
        // The contents are 3 and 5 bytes long, which gives the totals checked below.
        File a = Files.writeString(dir.resolve("a.txt"), "one").toFile();
        File b = Files.writeString(dir.resolve("b.txt"), "three").toFile();
        FileListModel model = new FileListModel();
        model.add(new EWFile(a, dir.toFile()));
        model.set(0, new EWFile(b, dir.toFile()));
        model.remove(0);
        // Adding a (3) and then setting index 0 to b (5) leaves one entry of 5; removing it must
        // bring the total back to 0, not to a stale 3 or negative value.
        assertEquals(0, model.totalSize());
        model.addAll(0, List.of(new EWFile(a, dir.toFile()), new EWFile(b, dir.toFile())));
        // Inserting a and b at index 0 gives 3 + 5 = 8.
        assertEquals(8, model.totalSize());
        model.remove(1);
        // Index 1 is b, so removing it leaves only a's 3 bytes.
        assertEquals(3, model.totalSize());
        // nothing selected
        assertFalse(model.removeAll(new int[0]));
        assertEquals(1, model.getSize());
    }

    @Test
    void fileInfoOfFileGoneFromDisk() throws Exception {
        // The file is never created, so the dialog is built for a path that does not exist on
        // disk.
        File gone = dir.resolve("gone.txt").toFile();
        SwingUtilities.invokeAndWait(() -> {
            try {
                FileInfoDialog info = new FileInfoDialog(null, gone, new Point());
                assertEquals("gone.txt", info.getTitle());
                info.dispose();
            } catch (Exception e) {
                // A Runnable cannot throw checked exceptions, so failures are wrapped;
                // invokeAndWait then passes them back and the test fails.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    void helpBackAfterHomeReturnsToPage() throws Exception {
        Path index = Files.writeString(dir.resolve("index.html"), "<html><body><a href=\"two.html\">two</a></body></html>");
        Path two = Files.writeString(dir.resolve("two.html"), "<html><body>Page two</body></html>");
        SwingUtilities.invokeAndWait(() -> {
            try {
                HelpDialog help = new HelpDialog(null, index.toString());
                JEditorPane pane = children(help, JEditorPane.class).get(0);
                // Firing an ACTIVATED event directly stands in for a user clicking the link to
                // two.html.
                pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, two.toFile().toURI().toURL()));
                help.doGoHome();
                help.doGoBack();
                // Back after Home must return to the page shown before Home, here two.html, not to
                // index.html.
                assertEquals(two.toFile().toURI().toURL(), pane.getPage());
                help.dispose();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    void passphraseResetLeavesAddDisabled() throws Exception {
        // The panel reads preferences, so a private preference root is set first when no earlier
        // test set one.
        ownPrefs();
        SwingUtilities.invokeAndWait(() -> {
            PasswordPanel panel = PasswordPanel.getEncryptPasswordPanel();
            List<JPasswordField> fields = children(panel, JPasswordField.class);
            // The Add button is found by its text among all descendants of the panel.
            JButton add = children(panel, JButton.class).stream().filter(b -> b.getText().equals("Add")).findFirst().get();
            fields.get(0).setText("Tr0ub4dor&3x");
            fields.get(1).setText("Tr0ub4dor&3x");
            // Matching text in both fields enables Add; reset must disable it again along with
            // clearing the entry.
            assertTrue(add.isEnabled());
            panel.reset();
            assertFalse(add.isEnabled());
        });
    }

    @Test
    @Timeout(value = 60, unit = TimeUnit.SECONDS)
    void decryptChooserReusedForgetsKeyFile() throws Exception {
        ownPrefs();
        Path p12 = dir.resolve("key.p12");
        // The JDK's keytool creates a PKCS12 store with one RSA key pair, alias k, and the test
        // requires exit code 0.
        assertEquals(0, new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "RSA", "-alias", "k", "-dname", "CN=k", "-storetype", "PKCS12",
                "-keystore", p12.toString(), "-storepass", "pin12345").start().waitFor());
        // One-element arrays carry the panels out of the event-thread lambda, whose captured
        // locals must be effectively final.
        KeyChooserTabPanel[] chooser = new KeyChooserTabPanel[1];
        KeyStorePanel[] keys = new KeyStorePanel[1];
        SwingUtilities.invokeAndWait(() -> {
            chooser[0] = KeyChooserTabPanel.getKeyChooserTabPanel(KeyChooserTabPanel.SelectionCriteria.SINGLE_CHOICE);
            keys[0] = KeyStorePanel.getKeyStorePanel();
            children(keys[0], JTextField.class).get(0).setText(p12.toString());
        });
        // Access is clicked through the driver because it opens a PIN dialog, and blocking inside
        // invokeAndWait would stop the steps that fill that dialog.
        click(children(keys[0], JButton.class).stream().filter(b -> b.getText().equals("Access")).findFirst().get());
        // The PIN field is told apart by the name of its window, dialog.password.
        JPasswordField pin = find(JPasswordField.class, f -> "dialog.password".equals(SwingUtilities.getWindowAncestor(f).getName()));
        SwingUtilities.invokeAndWait(() -> pin.setText("pin12345"));
        click(find(JButton.class, b -> b.getText().equals("OK") && SwingUtilities.isDescendingFrom(b, SwingUtilities.getWindowAncestor(pin))));
        // The key list may fill after the dialog closes, so this polls up to 100 times at 100 ms,
        // about ten seconds, before going on.
        for (int n = 0; n < 100 && children(keys[0], JList.class).get(0).getModel().getSize() == 0; n++)
            Thread.sleep(100);
        SwingUtilities.invokeAndWait(() -> {
            children(keys[0], JList.class).get(0).setSelectedIndex(0);
            children(keys[0], JButton.class).stream().filter(b -> b.getText().equals("OK")).findFirst().get().doClick();
            // Choosing the entry and pressing OK must give the chooser a key pair; a new request
            // from the factory must then start with none.
            assertNotNull(chooser[0].getFileKeyPair());
            // the next decrypt, where the user types a passphrase
            assertNull(KeyChooserTabPanel.getKeyChooserTabPanel(KeyChooserTabPanel.SelectionCriteria.SINGLE_CHOICE).getFileKeyPair());
        });
    }

    /**
     * An already set root is left alone, so tests running after windowJobs keep its folder and do
     * not create a new one.
     */
    private static void ownPrefs() throws Exception {
        if (System.getProperty("java.util.prefs.userRoot") == null)
            System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString());
    }

    /**
     * Collects matches depth-first in getComponents order; a matching container is both added and
     * searched, so nested matches follow their parent.
     */
    private static <T extends Component> List<T> children(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component k : c.getComponents()) {
            if (type.isInstance(k))
                found.add(type.cast(k));
            if (k instanceof Container)
                found.addAll(children((Container) k, type));
        }
        return found;
    }

    private static void hide(Component c) {
        // The window holding the component is hidden on the event thread; the call is queued and
        // does not wait.
        SwingUtilities.invokeLater(() -> SwingUtilities.getWindowAncestor(c).setVisible(false));
    }

    private static JMenuItem menuItem(JFrame frame, String text) {
        // Only the direct items of each top-level menu are checked, so an item inside a submenu is
        // not found.
        for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++)
            for (Component c : frame.getJMenuBar().getMenu(i).getMenuComponents())
                if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()))
                    return (JMenuItem) c;
        // Failing with the missing text names the menu item in the test report.
        throw new AssertionError("no menu item " + text);
    }
}
