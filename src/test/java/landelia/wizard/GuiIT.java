package landelia.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static landelia.SwingDriver.click;
import static landelia.SwingDriver.closeMessage;
import static landelia.SwingDriver.find;

import landelia.Constants;
import landelia.io.EWFile;
import landelia.ui.genpassword.GenPasswordDialog;
import landelia.ui.wizards.PasswordPanel;

import java.awt.Component;
import java.nio.file.Files;
import java.nio.file.Path;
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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the real main window in this JVM (run under xvfb-run): encrypt and decrypt a file given on
 * the command line with a passphrase, then file info, Generate Passphrase, Help and About.
 */
class GuiIT {

    @TempDir
    Path dir;

    @Test
    @Timeout(value = 120, unit = TimeUnit.SECONDS)
    void windowJobs() throws Exception {
        System.setProperty("java.util.prefs.userRoot", dir.resolve("prefs").toString());
        System.setProperty("user.home", dir.toString());
        Path file = Files.writeString(dir.resolve("a.txt"), "hello");
        EncryptionWizard.main(new String[] { file.toString() });
        JFrame frame = find(JFrame.class, f -> true);

        // Encrypt with a passphrase (typed twice), deleting the original
        click(find(JButton.class, b -> b.getText().equals("Encrypt") && b.isEnabled()));
        JPasswordField pass = find(JPasswordField.class, f -> f.isEnabled());
        SwingUtilities.invokeAndWait(() -> pass.setText("Tr0ub4dor&3x"));
        JPasswordField verify = find(JPasswordField.class, f -> f != pass && f.isEnabled());
        SwingUtilities.invokeAndWait(() -> verify.setText("Tr0ub4dor&3x"));
        click(find(JButton.class, b -> b.getText().equals("Add") && b.isEnabled()));
        click(find(JButton.class, b -> b.getText().equals("Next >>") && b.isEnabled()));
        click(find(JButton.class, b -> b.getText().equals("Delete files")));
        closeMessage("File(s) encrypted successfully");
        Path wzd = dir.resolve("a.txt.wzd");
        assertTrue(Files.exists(wzd));
        assertFalse(Files.exists(file));

        // Decrypt it again with the same passphrase, keeping the .wzd file
        click(find(JButton.class, b -> b.getText().equals("Decrypt") && b.isEnabled()));
        JPasswordField decPass = find(JPasswordField.class, f -> f.isEnabled());
        SwingUtilities.invokeAndWait(() -> decPass.setText("Tr0ub4dor&3x"));
        click(find(JButton.class, b -> b.getText().equals("OK") && b.isEnabled()
                && SwingUtilities.getAncestorOfClass(PasswordPanel.class, b) != null));
        click(find(JButton.class, b -> b.getText().equals("Keep files")));
        closeMessage("File(s) decrypted successfully");
        assertEquals("hello", Files.readString(file));
        assertTrue(Files.exists(wzd));

        // File info of the decrypted file shows its SHA-256
        JList<?> list = find(JList.class, l -> true);
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < list.getModel().getSize(); i++)
                if (((EWFile) list.getModel().getElementAt(i)).getFile().getName().equals("a.txt"))
                    list.setSelectedIndex(i);
        });
        click(menuItem(frame, "Get file info"));
        hide(find(JLabel.class, l -> l.getText() != null && l.getText().equalsIgnoreCase(
                "2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824")));

        // Generate Passphrase makes one of the default length
        click(menuItem(frame, "Generate Passphrase"));
        click(find(JButton.class, b -> b.getText().equals("Generate Passphrase")
                && SwingUtilities.getWindowAncestor(b) instanceof GenPasswordDialog));
        JTextField generated = find(JTextField.class, t -> !t.isEditable() && !t.getText().isEmpty()
                && SwingUtilities.getWindowAncestor(t) instanceof GenPasswordDialog);
        assertEquals(8, generated.getText().length());
        hide(generated);

        // Help shows the help page, About the version
        click(menuItem(frame, "Help"));
        hide(find(JEditorPane.class, p -> p.getText().contains("Decrypt")));
        click(menuItem(frame, "About"));
        find(JLabel.class, l -> l.getText() != null && l.getText().contains("Version " + Constants.VERSION));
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
        Files.createDirectories(docs.resolve("locked")).toFile().setReadable(false, false);
        String version = System.getProperty("java.version");
        System.setProperty("java.version", "17-ea");
        try {
            EncryptionWizard.main(new String[] { docs.toString() });
        }
        finally {
            System.setProperty("java.version", version);
        }
        JList<?> list = find(JList.class, l -> l.getModel().getSize() > 0 && l.getModel().getElementAt(0) instanceof EWFile
                && ((EWFile) l.getModel().getElementAt(0)).getFile().toPath().startsWith(docs));
        assertEquals(1, list.getModel().getSize());
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(list).dispose());
    }

    private static void hide(Component c) {
        SwingUtilities.invokeLater(() -> SwingUtilities.getWindowAncestor(c).setVisible(false));
    }

    private static JMenuItem menuItem(JFrame frame, String text) {
        for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++)
            for (Component c : frame.getJMenuBar().getMenu(i).getMenuComponents())
                if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()))
                    return (JMenuItem) c;
        throw new AssertionError("no menu item " + text);
    }
}
