package landelia.wizard.listener;

import landelia.ui.keychain.KeychainManager;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Listener on the main frame. The frame exits on close, so closing the window first does what
 * Quit does: it asks to save changed keychains.
 */
public class GuiWindowListener extends WindowAdapter {
    
    @Override
    public void windowClosing(WindowEvent e) {
        // Runs while the window is still open, before the frame's exit on close.
        KeychainManager.getKeychainManager().checkUnsavedKeychains();
    }
}
