package landelia.util;

import java.util.EventListener;

/**
 * This is similar to {@link java.util.prefs.PreferenceChangeListener} but is EncryptionWizard
 * specific.
 */
public interface PreferenceChangeListener extends EventListener {
  /**
   * This is the event fired when a preference changes.
   *
   * @param e the preferences change event
   */
  public void preferenceChange(PreferenceChangeEvent e);
}
