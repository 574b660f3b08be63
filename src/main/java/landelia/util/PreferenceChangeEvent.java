package landelia.util;

/**
 * PreferenceChangeEvent is a wrapper for Preference change events within
 * encryption wizard. It wraps a {@link java.util.prefs.PreferenceChangeEvent}.
 */
public class PreferenceChangeEvent {
  // An encapsulated {@link java.util.prefs.PreferenceChangeEvent} pointer.
  private java.util.prefs.PreferenceChangeEvent real=null;
  private String safeNewValue = null;

  /**
   * Constructor
   *
   * @param safeNewValue the value used when the real event has no new value (@see java.util.prefs.PreferenceChangeEvent#getNewValue())
   * @param e The real event
   */
  public PreferenceChangeEvent(String safeNewValue, java.util.prefs.PreferenceChangeEvent e) {
    real=e;
    // The real event's value wins. Preferences reports null when a key is removed, and only then
    // is the given fallback used. The event e must not be null.
    this.safeNewValue=real.getNewValue();
    if(this.safeNewValue==null) {
      this.safeNewValue=safeNewValue;
    }
  }

  /**
   * The purpose of this class is to make the new value a required field.
   *
   * @return safeNewValue The new value for the key. This is not null.
   */
  public String getNewValue() {
    return safeNewValue;
  }
}
