/*
 * Builds a passphrase entry panel in two cached setups: the encrypt setup has a confirm field and
 * a strength display, and the decrypt setup has a single field. Document listeners on the fields
 * keep the OK button and the verify field enabled or disabled to match the typed text. A second
 * listener on the main field recomputes either a strength rating or, when the enforcePasswords
 * preference is set, the list of composition requirements not yet met. A key listener installed on
 * the whole toolkit while the panel is visible refreshes the caps-lock warning. The button checks
 * once more that both entries match, then sends "passphrase entered" to the registered listeners,
 * which read the result with getPassword.
 */
package landelia.ui.wizards;

import landelia.ui.ComponentManager;
import landelia.ui.GlassButton;
import landelia.ui.OptionPanel;
import landelia.util.CString;
import landelia.util.Dictionary;
import landelia.util.PreferenceManager;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PasswordPanel extends OptionPanel {
	private JPasswordField passField = null;
	private JPasswordField verifyField = null;
	private JButton okButton = null;
	private JLabel capsLockLabel;
	private AWTEventListener listener;
	private Box strengthBox;
	/**
	 * Holds the last caps-lock result. The fallback inference updates it only on letter keys, so
	 * it carries over between key presses.
	 */
	private boolean capsStatus;
	/**
	 * Set once in the constructor by probing the toolkit, and it decides which path isCapsLockOn
	 * takes.
	 */
	private boolean capsDetectionSupported;
	
	final private ArrayList<ActionListener> listeners = new ArrayList<ActionListener>();
	
	/**
	 * Read from preferences only when the panel is built. When true, the requirements list
	 * replaces the strength rating, and only getPasswordReqs enables the verify field.
	 */
	private boolean enforcePasswords = false;
	
	/**
	 * Shared by all instances and loaded by the first panel built with a strength display.
	 * Collections.binarySearch needs it sorted in the ordering CString uses.
	 */
	private static List<CString> dictionary = null;
	
	// Extra 'strength' added, indexed by passphrase length
	private final static int[] DICTIONARY_BONUS = { 0, 0, 0, 0, 4, 5 ,6 ,6, 6,
			5 ,4, 3, 2, 1, 0 };
	

	final private static String CAPS_TEXT = "<html><center>"+
		"<strong><font color=\"ff0000\">Caps lock is on</font></strong></center></html>";

	final private static Logger LOG = Logger.getLogger("landelia.ui.PasswordPanel");
	
	/**
	 * confirmEntry adds the verify field, showStrength adds the strength display, and buttonText
	 * labels the OK button. The field listeners refer to okButton through the field, which is only
	 * assigned near the end of the constructor.
	 */
	private PasswordPanel( boolean confirmEntry, boolean showStrength, String buttonText) {
		try {
			// This throws an UnsupportedOperationException if the OS/JVM can't do it...
			getToolkit().getLockingKeyState( KeyEvent.VK_CAPS_LOCK);
			LOG.info( "Caps lock detection is supported on this platform");
			capsDetectionSupported = true;
		} catch ( UnsupportedOperationException x) {
			LOG.info( "Caps lock detection not supported on this platform");
			capsDetectionSupported = false;
		}
		
		// Starts off, and isCapsLockOn refreshes it when the label is first set further down.
		capsStatus = false;
		
		enforcePasswords = PreferenceManager.getPreferences().getAsBoolean("enforcePasswords");
		
		Box form = Box.createHorizontalBox();
		form.add( Box.createHorizontalGlue());
		
		Box vb = Box.createVerticalBox();
		form.add( vb);
		
		form.add( Box.createHorizontalGlue());
		
		// Password fill out section
		Box passGroup = Box.createHorizontalBox();
		vb.add( passGroup);
		passGroup.add( new JLabel( "Enter a passphrase:", SwingConstants.LEFT));
		
		// Create a password field that clears its background before painting
		passField = new JPasswordField( 20) {
			public void paintComponent (Graphics g) {
				g.setColor( getBackground());
				Rectangle r = g.getClipBounds();
				g.fillRect( 0, 0, r.width, r.height);
				super.paintComponent( g);
			}
		};
		
		// Fixing the maximum and minimum size to the preferred size stops the box layout from
		// stretching the field.
		passField.setMaximumSize( passField.getPreferredSize());
		passField.setMinimumSize( passField.getPreferredSize());
		passField.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent arg0) {
				// In the decrypt setup, Enter submits at once. In the encrypt setup it moves focus
				// to the verify field.
				if ( verifyField == null)
					okButton.doClick();
				else
					verifyField.requestFocus();
			}
		});
		
		passField.getDocument().addDocumentListener( new DocumentListener() {
			public void changedUpdate(DocumentEvent arg0) {
			}

			public void insertUpdate(DocumentEvent arg0) {
				if ( verifyField != null) {
					// Enables the verify field on the first typed character only when enforcement
					// is off. Under enforcement, getPasswordReqs decides.
					if ( !(verifyField.isEnabled() || enforcePasswords))
						verifyField.setEnabled( true);
					
					// OK turns on only if the verify field is non-empty and equal to the
					// passphrase. For example, "abc" and "abc" enables it, and typing "d" into the
					// passphrase then disables it.
					if ( verifyField.getPassword().length > 0 &&
						Arrays.equals( passField.getPassword(), verifyField.getPassword()))
					{
						okButton.setEnabled( true);
					} else {
						okButton.setEnabled( false);
					}
				} else {
					okButton.setEnabled( true);
				}
			}

			// Deleting part of the text leaves the OK state as it was. The match is checked again
			// when the button is pressed.
			public void removeUpdate(DocumentEvent arg0) {
				if ( arg0.getDocument().getLength() == 0) {
					if ( verifyField != null && verifyField.isEnabled()) {
						verifyField.setEnabled(false);
					}
					okButton.setEnabled( false);
				}
			}
		});
		
		vb.add( passField);
		
		if ( confirmEntry) {
			verifyField = new JPasswordField( 20) {
				public void paintComponent (Graphics g) {
					g.setColor( getBackground());
					Rectangle r = g.getClipBounds();
					g.fillRect( 0, 0, r.width, r.height);
					super.paintComponent( g);
				}
			};
			
			verifyField.setMaximumSize( passField.getPreferredSize());
			verifyField.setMinimumSize( passField.getPreferredSize());
			// Starts disabled, and insertUpdate on the passphrase field enables it.
			verifyField.setEnabled( false);
			verifyField.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent evt) {
					okButton.doClick();
				}
			});
			
			verifyField.getDocument().addDocumentListener( new DocumentListener() {
				public void changedUpdate(DocumentEvent arg0) {
				}

				public void insertUpdate(DocumentEvent arg0) {
					if ( Arrays.equals(passField.getPassword(), verifyField.getPassword()))
						okButton.setEnabled( true);
					else
						okButton.setEnabled( false);	
				}

				public void removeUpdate(DocumentEvent arg0) {
					if ( arg0.getDocument().getLength() == 0)
						okButton.setEnabled( false);
					
					// The match check runs only when the verify field is not empty, so two empty
					// fields never count as matching here.
					else if ( Arrays.equals(passField.getPassword(), verifyField.getPassword()))
						okButton.setEnabled( true);
					else
						okButton.setEnabled( false);	
				}
			});
			
			// Verify password fill out section
			vb.add( Box.createRigidArea( new Dimension( 0, 8)));
			Box verifyGroup = Box.createHorizontalBox();
			vb.add( verifyGroup);
			verifyGroup.add( new JLabel( "Re-enter passphrase:", SwingConstants.LEFT));
			vb.add( verifyField);
		}
		
		final Box strengthInfo = Box.createVerticalBox();
		strengthInfo.setBorder( BorderFactory.createEmptyBorder( 16, 0, 0, 0));
		
		vb.add( strengthInfo);
		
		
		if ( showStrength) {
			// Loaded at most once per run because the field is static.
			if (dictionary == null)
				dictionary = Dictionary.getDictionary().getDictWords();
			
			strengthBox = Box.createHorizontalBox();
			
			if ( !enforcePasswords) {
				strengthBox.add( Box.createHorizontalGlue());
				JLabel strengthLabel = new JLabel("Passphrase strength is ");
				strengthBox.add( strengthLabel);
			}
			
			final JLabel strengthValue = new JLabel();
			strengthBox.add( strengthValue);
			// Whenever the text changes, the maximum size is reset to the preferred size so the
			// box layout does not stretch the label.
			strengthValue.addPropertyChangeListener( "text", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					strengthValue.setMaximumSize( strengthValue.getPreferredSize());					
				}
			});
			
			// Update strength label as user types
			passField.getDocument().addDocumentListener( new DocumentListener() {
				// The char array from getPassword is zero-filled as soon as it is wrapped, and the
				// CString is erased once the label text has been built.
				protected void updateStrengthLabel( char[] pw) {
					CString pass = new CString( pw);
					Arrays.fill( pw, '\0');
					String s = null;

					if ( enforcePasswords) {
						s = getPasswordReqs( pass);
					} else {
						s = getPasswordStrength( pass);
					}
					pass.erase();
					strengthValue.setText( s);
					strengthValue.setMaximumSize( strengthValue.getPreferredSize());
				}

				public void insertUpdate(DocumentEvent arg0) {
					updateStrengthLabel( passField.getPassword());
				}

				public void removeUpdate(DocumentEvent arg0) {
					updateStrengthLabel( passField.getPassword());
				}

				public void changedUpdate(DocumentEvent arg0) {
					updateStrengthLabel( passField.getPassword());
				}
			});
			
			// Initial display
			if ( !enforcePasswords) {
				// An empty field is shown as weak at the start.
				strengthValue.setText( getStrengthString("weak"));
				strengthBox.add( Box.createHorizontalGlue());
			} else {
				// With empty input, every minimum counts from zero, so the list shows each full
				// requirement and the verify field stays disabled unless all minimums are 0.
				strengthValue.setText( getPasswordReqs( new CString("")));
			}
			
			strengthInfo.add( strengthBox);
		}
		
		JPanel capsPanel = new JPanel( new FlowLayout());
		capsPanel.setOpaque( false);
		capsLockLabel = new JLabel( " ");
		// With a null event, only toolkit detection can report caps lock on. Otherwise the initial
		// false is returned.
		capsLockLabel.setText( isCapsLockOn( null) ? CAPS_TEXT : " ");
		capsPanel.add( capsLockLabel);
		
		strengthInfo.add( capsPanel);
		
		okButton = new GlassButton( buttonText);
		okButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent arg0) {
				// Reject the entry if the verify and pass fields differ
				if ( verifyField != null
						&& !Arrays.equals(passField.getPassword(), verifyField.getPassword()))
				{
					// Clearing the verify field fires its removeUpdate with length 0, which
					// disables OK until it is typed again.
					verifyField.setText("");
					JOptionPane.showMessageDialog( PasswordPanel.this.getTopLevelAncestor(),
							"Passwords do not match", "Error", JOptionPane.ERROR_MESSAGE);
				} else {
					ActionEvent ae = new ActionEvent( PasswordPanel.this,
							ActionEvent.ACTION_PERFORMED, "passphrase entered");
					PasswordPanel.this.throwAction( ae);
				}
			}
		});
		
		okButton.setEnabled( false);
		
		LinkedList<JButton> buttons = new LinkedList<JButton>();
		buttons.add( okButton);
		
		// Registered on the toolkit, so a key press anywhere in the application updates the label
		// while the panel is visible. Only KEY_PRESSED events are handled.
		listener = new AWTEventListener() {
			public void eventDispatched(AWTEvent event) {
				if ( !(event instanceof KeyEvent)) return;
					
				KeyEvent ke = (KeyEvent)event;
				if ( ke.getID() != KeyEvent.KEY_PRESSED)
					return;

				capsLockLabel.setText( isCapsLockOn(ke) ? CAPS_TEXT : " ");
			}
		};
		
		initialize( form, null, buttons, null);
	}
	
	/**
	 * The panel is cached in ComponentManager under a fixed key, so every call after the first
	 * returns the same instance along with any text and listeners it still holds.
	 */
	public static PasswordPanel getEncryptPasswordPanel() {
		final String key = "encrypt password panel";
		PasswordPanel pp = (PasswordPanel)ComponentManager.getManager().get( key);
		if ( pp == null) {
			pp = new PasswordPanel( true, true, "Add");
			ComponentManager.getManager().put( key, pp);
		}
		return pp;
	}
	
	public static PasswordPanel getDecryptPasswordPanel() {
		final String key ="decrypt password panel";
		PasswordPanel pp = (PasswordPanel)ComponentManager.getManager().get( key);
		if ( pp == null) {
			// The decrypt setup has no verify field and no strength display. Calling
			// setVisible(true) here installs the caps-lock key listener.
			pp = new PasswordPanel( false, false, "OK");
			ComponentManager.getManager().put( key, pp);
		}
		pp.setVisible( true);
		return pp;
	}
	
	/**
	 * Ties the toolkit key listener to visibility, so a hidden panel stops receiving key events
	 * from the whole application.
	 */
	public void setVisible( boolean visible) {
		super.setVisible( visible);
		
		if ( visible == false) {
			getToolkit().removeAWTEventListener( listener);
		} else {
			getToolkit().addAWTEventListener( listener, AWTEvent.KEY_EVENT_MASK);
		}
	}
	
	/**
	 * The verify field is enabled only after the passphrase has text, so focus goes there when the
	 * passphrase is already filled in.
	 */
	public JComponent getFirstFocus() {
		if ( verifyField != null && verifyField.isEnabled() )
			return verifyField;
		else
			return passField;
	}
	
	/**
	 * Clearing the texts fires the document listeners, which disable OK and the verify field.
	 */
	public void reset() {
		passField.setText( "");
		if ( verifyField != null) {
			verifyField.setText( "");
		}
		capsStatus = false;
	}
	
	/**
	 * JPasswordField returns a new array on each call, so the caller can zero it without touching
	 * the field. Empty input gives null.
	 */
	public char[] getPassword() {
		char[] pass = passField.getPassword();
		if ( pass == null || pass.length == 0) {
			return null;
		}
		return pass;
	}
	
	/**
	 * Turns a level into coloured HTML, and any level other than weak, medium or strong throws
	 * IllegalArgumentException. For example, ("weak", "dictionary word") gives the red weak markup
	 * followed by " (dictionary word)</html>".
	 */
	protected String getStrengthString( String str, String reason) {
		String strength = null;

		if ( str.equals("weak"))
			strength = "<html><b style=\"color: #ff0000;\">weak</b>";
		else if ( str.equals("medium"))
			strength = "<html><b style=\"color: #ccaa00;\">medium</b>";
		else if ( str.equals("strong"))
			strength = "<html><b style=\"color: #00aa00;\">strong</b>";
		else
			throw new IllegalArgumentException();

		if ( reason != null) {
			strength += " (" + reason + ")";
		}

		strength += "</html>";
		return strength;
	}
	
	protected String getStrengthString( String str) {
		return getStrengthString(str, null);
	}
	
	/**
	 * The fallback infers the state from the letter and Shift. 'A' without Shift means on, 'A'
	 * with Shift means off, 'a' means off, and digits or symbols leave the previous value.
	 */
	protected boolean isCapsLockOn(KeyEvent e) {
		if ( capsDetectionSupported) {
			capsStatus = getToolkit().getLockingKeyState( KeyEvent.VK_CAPS_LOCK);
		} else if ( null != e) {
			// Fall back to inferring caps lock from the typed character and shift state
			char key = e.getKeyChar();

			boolean keyIsCapital = Character.isUpperCase(key);
			boolean keyIsLower   = Character.isLowerCase(key);

			if ( keyIsCapital || keyIsLower) {
				boolean shiftPressed = (e.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) != 0;
				capsStatus = keyIsCapital && !shiftPressed;
			}
		}

		return capsStatus;
	}
	
	/**
	 * The lowercased passphrase is matched exactly against the dictionary, and a non-negative
	 * binarySearch index means it is a listed word. Otherwise a score below 24 is weak, 24 to 29
	 * is medium, and 30 or more is strong.
	 */
	protected String getPasswordStrength( CString pass) {		
		// check dictionary values
		int idx = 0;
		
		if(dictionary != null) {
			CString lcPass = pass.toLowerCase();
			idx = Collections.binarySearch(dictionary, lcPass);
			lcPass.erase();
		}

		if ( idx >= 0)
			return getStrengthString("weak", "dictionary word");

		int strength = 0;

		strength = estimateBitsOfEntropy( pass, doCompositionCheck( pass));
		
		if ( strength < 24)
			return getStrengthString( "weak");
		
		if ( strength < 30 )
			return getStrengthString( "medium");
		

		return getStrengthString("strong");
	}

	/**
	 * Anything that is not an uppercase letter, lowercase letter or digit, spaces included, counts
	 * as special. The first class below its preference minimum fails the check.
	 */
	private boolean doCompositionCheck( CString pass) {
		int uppers = 0, lowers = 0,	digits = 0, spChars = 0;

		for ( Character ch : pass) {
			if ( Character.isUpperCase( ch))
				uppers++;
			else if ( Character.isLowerCase( ch))
				lowers++;
			else if ( Character.isDigit( ch))
				digits++;
			else
				spChars++;
		}
		
		PreferenceManager prefs = PreferenceManager.getPreferences();
		
		boolean acceptableComposition = true;
		
		if ( uppers < prefs.getAsInteger("minCapLetter"))
			acceptableComposition = false;
		else if ( lowers < prefs.getAsInteger("minLowerLetter"))
			acceptableComposition = false;
		else if ( digits < prefs.getAsInteger("minNumberChars"))
			acceptableComposition = false;
		else if ( spChars < prefs.getAsInteger("minSpecialChars"))
			acceptableComposition = false;

		return acceptableComposition;
	}
	
	/**
	 * Counts 4 bits for the first character, 2 each for the next seven, 1.5 each for the next
	 * twelve and 1 for each after that, rounds up, then adds bonuses. For example, length 8 with
	 * good composition gives 18 + 6 + 6 = 30 (strong), and without it gives 24 (medium).
	 */
	protected int estimateBitsOfEntropy( CString pass, boolean acceptableComposition)
	{
		float bits = 0;
		int remain = pass.length();

		if ( remain > 0) {
			--remain;
			bits += 4.0f;
		}

		for ( int i = 0; i < 7; i++) {
			if ( remain == 0)
				break;

			bits += 2.0f;
			--remain;
		}

		for ( int i = 0; i < 12; i++) {
			if ( remain == 0)
				break;

			bits += 1.5f;
			--remain;
		}

		while ( remain > 0) {
			bits += 1.0f;
			--remain;
		}

		int strength = (int)Math.ceil( bits);


		if ( acceptableComposition)
			strength += 6;

		// The bonus table covers only lengths 0 to 14, and longer passphrases get none.
		if ( pass.length() < DICTIONARY_BONUS.length)
			strength += DICTIONARY_BONUS[pass.length()];

		return strength;
	}
	
	/**
	 * Builds an HTML list of how many characters are still needed in each class, in the order
	 * total, lowercase, uppercase, special, numerals. As a side effect it enables the verify field
	 * only when nothing is missing. For example, with minPassLength 8 and minNumberChars 1, "abc"
	 * gives "5 Total characters" and "1 Numerals".
	 */
	public String getPasswordReqs( CString pass) {
		PreferenceManager prefs = PreferenceManager.getPreferences();
		int minLen     =  prefs.getAsInteger("minPassLength");
		int minUCase   = prefs.getAsInteger("minCapLetter");
		int minLCase   = prefs.getAsInteger("minLowerLetter");
		int minDigits  = prefs.getAsInteger("minNumberChars");
		int minSpChars = prefs.getAsInteger("minSpecialChars");

		int uppers = 0, lowers = 0, digits = 0, spChars = 0;

		for ( Character ch : pass) {
			if ( Character.isUpperCase( ch))
				uppers++;
			else if ( Character.isLowerCase( ch))
				lowers++;
			else if ( Character.isDigit( ch))
				digits++;
			else
				spChars++;
		}

		boolean acceptable = true;
		StringBuilder msg = new StringBuilder();
		msg.append( "<html><body>");
		msg.append( "Requirements remaining<br/>");
		
		if ( pass.length() < minLen) {
			msg.append( minLen - pass.length()).append( " Total characters<br/>");
			acceptable = false;
		}
		if ( lowers < minLCase) {
			msg.append( minLCase - lowers).append( " Lowercase characters<br/>");
			acceptable = false;
		}
		if ( uppers < minUCase) {
			msg.append( minUCase - uppers).append (" Uppercase characters<br/>");
			acceptable = false;
		}
		if ( spChars < minSpChars) {
			msg.append( minSpChars - spChars).append( " Special characters<br/>");
			acceptable = false;
		}
		if ( digits < minDigits) {
			msg.append( minDigits - digits).append( " Numerals<br/>");
			acceptable = false;
		}

		msg.append( "</body></html>");
		
		// The success message is plain text without HTML markup.
		if ( acceptable) {
			verifyField.setEnabled( true);
			return "Password meets all requirements";
		} else {
			verifyField.setEnabled( false);
			return msg.toString();
		}
	}
	
	/**
	 * Listeners are called in the order they were added, once for each time they were added.
	 */
	public void addActionListener( ActionListener l) {
		listeners.add( l);
	}
	
	public void clearActionListeners() {
		listeners.removeAll( listeners);
	}
	
	private void throwAction( ActionEvent ae) {
		for ( ActionListener l : listeners) {
			l.actionPerformed( ae);
		}
	}
}
