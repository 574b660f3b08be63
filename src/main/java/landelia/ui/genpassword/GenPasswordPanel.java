/*
 * Builds a Swing panel where the user sets a passphrase length and minimum counts of lowercase,
 * uppercase, special and numeral characters, sees an entropy rating, and generates a passphrase
 * through PasswordGenerator. The exclusion list, the start-with-special flag and the five spinner
 * values live in static fields, so every panel in the JVM shares them and a new panel reopens with
 * the last values. The first panel created fills them from a password.cfg file in the application
 * data folder, or from built-in exclusions and preferences when that file is absent, and Save As
 * Default writes them back. Clicking a link-styled label opens a dialog that edits exclusions for
 * that set, and the optional Add button forwards an action to registered listeners.
 */
package landelia.ui.genpassword;

import landelia.io.WzdException;
import landelia.util.PasswordGenerator;
import landelia.util.PreferenceManager;
import landelia.util.desktop.ClipboardUtil;
import landelia.util.desktop.DesktopProvider;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Serves as its own listener for buttons (dispatched by action command string), spinners, labels
 * and clipboard ownership, so every event path ends in one of the overridden methods below.
 */
public class GenPasswordPanel extends JPanel implements ActionListener, ChangeListener, MouseListener, ClipboardOwner
{
	/**
	 * Owner passed to the error, success and character-set dialogs.
	 */
	private Window parentWindow = null;
	private JPanel configPanel = null;
	
	/**
	 * Total length, limited by its model to 1 through 100; the four minimum spinners allow 0
	 * through 100.
	 */
	private JSpinner numChars = null;
	
	private JLabel numUpperLabel = null;
	private JSpinner numUpper = null;
	private JLabel numLowerLabel = null;
	private JSpinner numLower = null;
	private JLabel numSpecialLabel = null;
	private JSpinner numSpecial = null;
	private JLabel numNumeralsLabel = null;
	private JSpinner numNumerals = null;
	/**
	 * Read-only display of the latest passphrase; copy, add and getPassword all read their value
	 * from it.
	 */
	private JTextField passwordField = null;
	/**
	 * Copy and Add start disabled and are enabled only by a successful generate, so they never act
	 * before a passphrase has been shown.
	 */
	private JButton copyButton = null;
	private JButton addButton = null;
	private JLabel strengthNote = null;
	
	/**
	 * Receivers of the action fired by the Add button; kept per panel, unlike the static settings
	 * below.
	 */
	private ArrayList<ActionListener> listeners = new ArrayList<ActionListener>();
	
	/**
	 * Characters the generator must not use, shared by all panels. Null means no panel has loaded
	 * the configuration yet, which the constructor uses to choose between loadConfig and restoring
	 * the static spinner mirrors.
	 */
	private static ArrayList<Character> charactersExcluded = null;
	/**
	 * When false, generate refuses to run if only special characters are requested, because
	 * nothing would be allowed in the first position.
	 */
	private static boolean startWithSpecial = true;
	/**
	 * Mirrors of the spinner values, rewritten by stateChanged on each change so a later panel can
	 * restore them.
	 */
	private static int numCharsSetting = 8;
	private static int numUpperSetting = 1;
	private static int numLowerSetting = 1;
	private static int numSpecialSetting = 1;
	private static int numNumeralsSetting = 1;
	
	private static final Logger LOG = Logger.getLogger("landelia.ui.GenPasswordPanel");

	/**
	 * Lays out four rows: the settings grid, a separator, the generate, field, copy and optional
	 * add row, and the entropy note. When withAddButton is false, addButton stays null, which
	 * actionPerformed checks before enabling it.
	 */
	public GenPasswordPanel(Window parentWindow, boolean withAddButton)
	{
		this.parentWindow = parentWindow;
		final GridBagLayout layout = new GridBagLayout();
		final GridBagConstraints constraints = new GridBagConstraints();
		this.setLayout(layout);
		
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		// createConfigPanel must run before the spinner setValue calls at the end of the
		// constructor, since it is what creates the spinners.
		this.createConfigPanel();
		layout.setConstraints(this.configPanel, constraints);
		this.add(this.configPanel);
		
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.insets = new Insets(20, 0, 0, 0);
		JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);
		separator.setPreferredSize(new Dimension(400, 2));
		layout.setConstraints(separator, constraints);
		this.add(separator);
		
		constraints.gridx = 0;
		constraints.gridy = 2;
		// gridwidth drops to 1 so the button row uses separate columns; the note row sets it back
		// to REMAINDER so the note spans them all.
		constraints.gridwidth = 1;
		constraints.insets = new Insets(20, 0, 0, 0);
		final JButton genButton = new JButton("Generate Passphrase");
		genButton.setActionCommand("generate");
		genButton.addActionListener(this);
		layout.setConstraints(genButton, constraints);
		this.add(genButton);
		
		constraints.gridx = 1;
		constraints.insets = new Insets(20, 10, 0, 0);
		this.passwordField = new JTextField(20);
		this.passwordField.setEditable(false);
		layout.setConstraints(this.passwordField, constraints);
		this.add(this.passwordField);
		
		constraints.gridx = 2;
		constraints.insets = new Insets(20, 10, 0, 0);
		constraints.anchor = GridBagConstraints.WEST;
		this.copyButton = new JButton("Copy");
		this.copyButton.setEnabled(false);
		this.copyButton.setActionCommand("copy");
		this.copyButton.addActionListener(this);
		layout.setConstraints(this.copyButton, constraints);
		this.add(this.copyButton);
		
		if(withAddButton)
		{
			constraints.gridx = 3;
			constraints.insets = new Insets(20, 10, 0, 0);
			this.addButton = new JButton("Add");
			this.addButton.setEnabled(false);
			this.addButton.setActionCommand("add");
			this.addButton.addActionListener(this);
			layout.setConstraints(this.addButton, constraints);
			this.add(this.addButton);
		}
		
		constraints.gridx = 0;
		constraints.gridy = 3;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.anchor = GridBagConstraints.NORTH;
		constraints.insets = new Insets(15, 0, 0, 0);
		
		// Starts empty and is filled by calculateEntropy once a spinner value changes or a dialog
		// closes.
		this.strengthNote = new JLabel("");
		layout.setConstraints(this.strengthNote, constraints);
		this.add(this.strengthNote);
		
		// null == the exclusion list has never initialized, i.e. first time creating a password object
		// therefore, it needs to load the config file for password settings
		if(charactersExcluded == null)
		{
			// setValue on a spinner fires stateChanged only when the value differs from the
			// model's current one; each such call stores the static mirror and refreshes the
			// entropy note.
			loadConfig();
		}
		else
		{
			// the config has been loaded, only reset via local settings
			this.numChars.setValue(numCharsSetting);
			// Restores from the mirrors, not the file. For example numChars starts at 1 from its
			// model, so setting the default 8 fires stateChanged and redraws the note.
			this.numUpper.setValue(numUpperSetting);
			this.numLower.setValue(numLowerSetting);
			this.numSpecial.setValue(numSpecialSetting);
			this.numNumerals.setValue(numNumeralsSetting);
		}
		
		// Clicks on the panel background match none of the labels in mouseClicked and do nothing.
		this.addMouseListener(this);
	}
	
	/**
	 * Builds a three-row, four-column grid: length and numerals on the first row, lowercase and
	 * special on the second, uppercase and the Save As Default button on the third. Labels are
	 * right-aligned and spinners left-aligned; each spinner reports to stateChanged and each
	 * minimum label to mouseClicked, while the length label has no listener.
	 */
	private void createConfigPanel()
	{
		this.configPanel = new JPanel();
		final GridBagLayout layout = new GridBagLayout();
		final GridBagConstraints constraints = new GridBagConstraints();
		this.configPanel.setLayout(layout);
		
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.insets = new Insets(0, 0, 0, 0);
		constraints.anchor = GridBagConstraints.EAST;
		final JLabel charLabel = new JLabel("<html><b>Number of Characters</b></html>");
		layout.setConstraints(charLabel, constraints);
		this.configPanel.add(charLabel);
		
		constraints.gridx = 1;
		constraints.insets = new Insets(0, 10, 0, 0);
		constraints.anchor = GridBagConstraints.WEST;
		this.numChars = new JSpinner(new SpinnerNumberModel(1, 1, 100, 1));
		this.numChars.addChangeListener(this);
		layout.setConstraints(this.numChars, constraints);
		this.configPanel.add(this.numChars);
		
		constraints.gridx = 2;
		constraints.insets = new Insets(0, 30, 0, 0);
		constraints.anchor = GridBagConstraints.EAST;
		// The anchor tag only styles the word as a link; the click is handled by the mouse
		// listener, not by the href.
		this.numNumeralsLabel = new JLabel("<html><b>Min <a href = \"\">Numerals</a></b></html>");
		this.numNumeralsLabel.addMouseListener(this);
		layout.setConstraints(this.numNumeralsLabel, constraints);
		this.configPanel.add(this.numNumeralsLabel);
		
		constraints.gridx = 3;
		constraints.insets = new Insets(0, 10, 0, 0);
		constraints.anchor = GridBagConstraints.WEST;
		this.numNumerals = new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));
		this.numNumerals.addChangeListener(this);
		layout.setConstraints(this.numNumerals, constraints);
		this.configPanel.add(this.numNumerals);
		
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.insets = new Insets(15, 0, 0, 0);
		constraints.gridwidth = 1;
		constraints.anchor = GridBagConstraints.EAST;
		this.numLowerLabel = new JLabel("<html><b>Min <a href = \"\">Lowercase</a> Characters</b></html>");
		this.numLowerLabel.addMouseListener(this);
		layout.setConstraints(this.numLowerLabel, constraints);
		this.configPanel.add(this.numLowerLabel);
		
		constraints.gridx = 1;
		constraints.insets = new Insets(15, 10, 0, 0);
		constraints.anchor = GridBagConstraints.WEST;
		this.numLower = new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));
		this.numLower.addChangeListener(this);
		layout.setConstraints(this.numLower, constraints);
		this.configPanel.add(this.numLower);
		
		constraints.gridx = 2;
		constraints.anchor = GridBagConstraints.EAST;
		constraints.insets = new Insets(15, 30, 0, 0);
		this.numSpecialLabel = new JLabel("<html><b>Min <a href = \"\">Special</a> Characters</b></html>");
		this.numSpecialLabel.addMouseListener(this);
		layout.setConstraints(this.numSpecialLabel, constraints);
		this.configPanel.add(this.numSpecialLabel);
		
		constraints.gridx = 3;
		constraints.insets = new Insets(15, 10, 0, 0);
		constraints.anchor = GridBagConstraints.WEST;
		this.numSpecial = new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));
		this.numSpecial.addChangeListener(this);
		layout.setConstraints(this.numSpecial, constraints);
		this.configPanel.add(this.numSpecial);
		
		constraints.gridx = 0;
		constraints.gridy = 2;
		constraints.insets = new Insets(15, 0, 0, 0);
		constraints.anchor = GridBagConstraints.EAST;
		this.numUpperLabel = new JLabel("<html><b>Min <a href = \"\">Uppercase</a> Characters</b></html>");
		this.numUpperLabel.addMouseListener(this);
		layout.setConstraints(this.numUpperLabel, constraints);
		this.configPanel.add(this.numUpperLabel);
		
		constraints.gridx = 1;
		constraints.insets = new Insets(15, 10, 0, 0);
		constraints.anchor = GridBagConstraints.WEST;
		this.numUpper = new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));
		this.numUpper.addChangeListener(this);
		layout.setConstraints(this.numUpper, constraints);
		this.configPanel.add(this.numUpper);
		
		constraints.gridx = 2;
		// Spanning columns 2 and 3 places the button under the special and numerals controls.
		constraints.gridwidth = 2;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.insets = new Insets(15, 30, 0, 0);
		final JButton save = new JButton("Save As Default");
		save.setActionCommand("save");
		save.addActionListener(this);
		layout.setConstraints(save, constraints);
		this.configPanel.add(save);
	}
	
	/**
	 * Passes the length, which sets are in use (minimum above 0), the exclusion list and the start
	 * flag to PasswordGenerator.bitsOfEntropy. A set with minimum 0 counts as unused here even
	 * though generation could still draw from it.
	 */
	private void calculateEntropy()
	{
		int number = PasswordGenerator.bitsOfEntropy(
				((Integer)this.numChars.getValue()).intValue(),
				((Integer)this.numLower.getValue()).intValue() > 0,
				((Integer)this.numUpper.getValue()).intValue() > 0,
				((Integer)this.numSpecial.getValue()).intValue() > 0,
				((Integer)this.numNumerals.getValue()).intValue() > 0,
				charactersExcluded, startWithSpecial);
		
		final StringBuilder builder = new StringBuilder("<html>Password generated would have ");
		// A negative result is shown as 0 and still falls into the WEAK branch.
		builder.append(number >= 0 ? number : 0).append(" bits of entropy, which is")
				.append("&nbsp;<b><font color=");
		
		// 49 bits or more rates STRONG, 32 to 48 MEDIUM and below 32 WEAK; for example 40 bits
		// gives MEDIUM.
		if(number >= 49)
		{
			builder.append("\"green\">STRONG");
		}
		else if(number >= 32)
		{
			builder.append("\"AF7817\">MEDIUM");
		}
		else
		{
			builder.append("\"red\">WEAK");
		}
		builder.append("</font></b></html>");
		
		this.strengthNote.setText(builder.toString());
	}
	
	/**
	 * Reads password.cfg as KEY=value lines, matching each line by key prefix and taking
	 * everything after the first '='; lines with no known prefix are skipped. Spinner values set
	 * here fire stateChanged, which calls calculateEntropy with the static list, and save writes
	 * EXCLUSION_LIST first, so in a file it produced the list is assigned before any spinner
	 * changes.
	 */
	private void loadConfig()
	{
		// Builds the same path as the save branch of actionPerformed; the two must stay in step
		// for saved settings to load.
		final String dataPath = DesktopProvider.getInstance().getApplicationDataPath("EncryptionWizard");
		final File file = new File(dataPath + File.separator + "config" + File.separator + "password.cfg");
		
		// if the config file exists load it, if not load the default settings
		if(file.exists())
		{
			try
			{
				final BufferedReader reader = new BufferedReader(new FileReader(file));
				String read = null;
				while((read = reader.readLine()) != null)
				{
					if(read.startsWith("EXCLUSION_LIST"))
					{
						charactersExcluded = new ArrayList<Character>();
						// When '=' is the last character the list stays empty; otherwise each
						// following character is one exclusion, so EXCLUSION_LIST=~!@ yields '~',
						// '!' and '@'. A later '=' is kept as an excluded character because only
						// the first one separates key and value.
						if(read.indexOf('=') != read.length() - 1)
						{
							final String exclusions = read.substring(read.indexOf('=') + 1);
							for(int i = 0; i < exclusions.length(); i++)
							{
								charactersExcluded.add(new Character(exclusions.charAt(i)));
							}
						}
					}
					else if(read.startsWith("START_WITH_SPECIAL"))
					{
						// Boolean.parseBoolean gives true only for the text true in any case;
						// anything else turns the flag off.
						startWithSpecial = Boolean.parseBoolean(read.substring(read.indexOf('=') + 1));
					}
					else if(read.startsWith("NUM_CHARS"))
					{
						final String number = read.substring(read.indexOf('=') + 1);
						// Non-numeric text makes Integer.parseInt throw NumberFormatException, an
						// unchecked exception outside the two catch clauses below.
						this.numChars.setValue(Integer.parseInt(number));
					}
					else if(read.startsWith("NUM_LOWER"))
					{
						final String number = read.substring(read.indexOf('=') + 1);
						this.numLower.setValue(Integer.parseInt(number));
					}
					else if(read.startsWith("NUM_UPPER"))
					{
						final String number = read.substring(read.indexOf('=') + 1);
						this.numUpper.setValue(Integer.parseInt(number));
					}
					else if(read.startsWith("NUM_SPECIAL"))
					{
						final String number = read.substring(read.indexOf('=') + 1);
						this.numSpecial.setValue(Integer.parseInt(number));
					}
					else if(read.startsWith("NUM_NUMERALS"))
					{
						final String number = read.substring(read.indexOf('=') + 1);
						this.numNumerals.setValue(Integer.parseInt(number));
					}
				}
				reader.close();
			}
			catch(FileNotFoundException fnfe)
			{
				JOptionPane.showMessageDialog(this.parentWindow, "Error loading password configuration file.", "Error", JOptionPane.ERROR_MESSAGE);
				LOG.info("File not found while loading existing password configuration file. " + fnfe.getMessage());
			}
			catch(IOException ioe)
			{
				JOptionPane.showMessageDialog(this.parentWindow, "Error loading password configuration file.", "Error", JOptionPane.ERROR_MESSAGE);
				LOG.info("IOException while loading existing password configuration file. " + ioe.getMessage());
			}
		}
		else
		{
			// load the config file defaults
			charactersExcluded = new ArrayList<Character>();
			// The defaults exclude this fixed set of punctuation plus the space and allow a
			// special character first.
			final char[] special = {'~', '!', '@', '#', '$', '^', '&', '*', '(', ')', ';',
					'\'', '\"', ',', '<', '>', '?', '/', '\\', '{', '}', '|', ' '};
			for(char oneSpecial : special)
			{
				charactersExcluded.add(new Character(oneSpecial));
			}
			startWithSpecial = true;
			
			// load the defaults from preferences file
			final PreferenceManager prefs = PreferenceManager.getPreferences();
			// Lengths and minimums come from the shared preferences here, and each changed value
			// also reaches its static mirror through stateChanged.
			this.numChars.setValue(prefs.getAsInteger("minPassLength"));
			this.numLower.setValue(prefs.getAsInteger("minLowerLetter"));
			this.numUpper.setValue(prefs.getAsInteger("minCapLetter"));
			this.numSpecial.setValue(prefs.getAsInteger("minSpecialChars"));
			this.numNumerals.setValue(prefs.getAsInteger("minNumberChars"));
		}
	}
	
	/**
	 * Listeners run in registration order through throwAction; adding the same one twice makes it
	 * run twice.
	 */
	public void addActionListener(ActionListener add)
	{
		this.listeners.add(add);
	}
	public void clearActionListeners()
	{
		// Removing every element of the list from itself leaves it empty.
		this.listeners.removeAll(this.listeners);
	}
	/**
	 * Runs on the caller's thread, which for the Add button is the event dispatch thread.
	 */
	private void throwAction(ActionEvent event)
	{
		for(ActionListener temp : this.listeners)
		{
			temp.actionPerformed(event);
		}
	}

	/**
	 * Dispatches on the command string set on each button: generate, copy, save and add.
	 */
	@Override
	public void actionPerformed(ActionEvent event)
	{
		if(event.getActionCommand().equals("generate"))
		{
			// get the requirements for this password
			final int chars = ((Integer)this.numChars.getValue()).intValue();
			final int lower = ((Integer)this.numLower.getValue()).intValue();
			final int upper = ((Integer)this.numUpper.getValue()).intValue();
			final int special = ((Integer)this.numSpecial.getValue()).intValue();
			final int number = ((Integer)this.numNumerals.getValue()).intValue();
			
			// if all the settings are 0, don't generate a password
			if(lower == 0 && upper == 0 && special == 0 && number == 0)
			{
				// The three checks run in order, and each ends the handler after its message
				// without touching the field.
				JOptionPane.showMessageDialog(this, "You cannot specify 0 for all character sets.");
				return;
			}
			// if only special characters are required but the password may not start with one,
			// don't generate a password.
			if(lower == 0 && upper == 0 && number == 0 && !startWithSpecial)
			{
				// Example: lower, upper and numerals all 0, special 2 and startWithSpecial false;
				// the first check passes because special is non-zero, but this one stops it.
				JOptionPane.showMessageDialog(this, "There are no characters possible for the first character.");
				return;
			}
			// don't generate a password if the minimum requirements of each character set exceed the length
			if(lower + upper + special + number > chars)
			{
				// Example: length 8 with minimums lower 3, upper 3, special 2 and numerals 1 sums
				// to 9, which exceeds 8 and is rejected.
				JOptionPane.showMessageDialog(this, "Your passphrase length is insufficient for the minimum characters you have chosen.");
				return;
			}
			// if the password generates successfully, set its text and enable the copy button
			try
			{
				// The wait cursor shows while the generator runs and is restored after the field
				// and buttons are updated.
				this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				final String password = new String(PasswordGenerator.generatePassphrase(chars, lower, upper, special, number,
						charactersExcluded, startWithSpecial));
				if(password != null)
				{
					this.passwordField.setText(password);
					this.copyButton.setEnabled(true);
					// addButton exists only when the panel was built with withAddButton.
					if(this.addButton != null)
					{
						this.addButton.setEnabled(true);
					}
				}
				this.setCursor(Cursor.getDefaultCursor());
			}
			catch(WzdException wzde)
			{
				// A WzdException from the generator is reported to the user as unsupported random
				// number generation.
				JOptionPane.showMessageDialog(this, "Unsupported random number generation.\nUnable to generate passphrase.");
			}
		}
		else if(event.getActionCommand().equals("copy"))
		{
			// The panel registers itself as clipboard owner; lostOwnership ignores the loss.
			ClipboardUtil.getClipboard().setContents(
					new StringSelection(this.passwordField.getText()), this);
		}
		else if(event.getActionCommand().equals("save"))
		{
			// delete any existing configuration file and generate a new one
			final String dataPath = DesktopProvider.getInstance().getApplicationDataPath("EncryptionWizard");
			final File file = new File(dataPath + File.separator + "config" + File.separator + "password.cfg");
			
			// if they've saved the configuration and the directory does not exist yet, create it
			if(!file.getParentFile().exists())
			{
				// If the directories cannot be made, the FileWriter below throws IOException and
				// the write-error dialog shows.
				file.getParentFile().mkdirs();
			}

			try
			{
				if(file.exists())
				{					
					// A SecurityException raised by delete is caught below and reported as a
					// failure to delete the previous file.
					file.delete();
				}

				final FileWriter writer = new FileWriter(file);
				// Writes the keys loadConfig parses, one per line with the exclusion list first.
				// Excluded characters are written raw after the '=', so excluding '~' and '!'
				// gives EXCLUSION_LIST=~!, and spinner values are written through their Integer
				// toString.
				writer.write("EXCLUSION_LIST=");
				for(Character excl : charactersExcluded)
				{
					writer.write(excl.charValue());
				}
				writer.write("\n");
				writer.write("START_WITH_SPECIAL=");
				writer.write(Boolean.toString(startWithSpecial));
				writer.write("\n");
				writer.write("NUM_CHARS=");
				writer.write(this.numChars.getValue().toString());
				writer.write("\n");
				writer.write("NUM_UPPER=");
				writer.write(this.numUpper.getValue().toString());
				writer.write("\n");
				writer.write("NUM_LOWER=");
				writer.write(this.numLower.getValue().toString());
				writer.write("\n");
				writer.write("NUM_SPECIAL=");
				writer.write(this.numSpecial.getValue().toString());
				writer.write("\n");
				writer.write("NUM_NUMERALS=");
				writer.write(this.numNumerals.getValue().toString());
				writer.write("\n");
				writer.close();
				
				JOptionPane.showMessageDialog(this.parentWindow, "Settings successfully saved.");
			}
			catch(IOException ioe)
			{
				JOptionPane.showMessageDialog(this.parentWindow, "Error writing password configuration file.", "Error", JOptionPane.ERROR_MESSAGE);
				LOG.info("IOException while writing password configuration file. " + ioe.getMessage());
			}
			catch(SecurityException se)
			{
				JOptionPane.showMessageDialog(this.parentWindow, "Error deleting previous password configuration file.", "Error", JOptionPane.ERROR_MESSAGE);
				LOG.info("SecurityException while deleting existing password configuration file. " + se.getMessage());
			}
		}
		else if(event.getActionCommand().equals("add"))
		{
			// Sends a new event with this panel as source and command "generate passphrase"; a
			// listener can then call getPassword to read the field.
			this.throwAction(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "generate passphrase"));
		}
	}

	/**
	 * Copies the changed spinner's value into its static mirror so later panels start from it,
	 * then recomputes the entropy note whatever the source.
	 */
	@Override
	public void stateChanged(ChangeEvent event)
	{
		if(event.getSource().equals(this.numChars))
		{
			numCharsSetting = ((Integer)this.numChars.getValue()).intValue();
		}
		else if(event.getSource().equals(this.numUpper))
		{
			numUpperSetting = ((Integer)this.numUpper.getValue()).intValue();
		}
		else if(event.getSource().equals(this.numLower))
		{
			numLowerSetting = ((Integer)this.numLower.getValue()).intValue();
		}
		else if(event.getSource().equals(this.numSpecial))
		{
			numSpecialSetting = ((Integer)this.numSpecial.getValue()).intValue();
		}
		else if(event.getSource().equals(this.numNumerals))
		{
			numNumeralsSetting = ((Integer)this.numNumerals.getValue()).intValue();
		}
		this.calculateEntropy();
	}
	
	@Override
	public void lostOwnership(Clipboard clip, Transferable trans)
	{
		// no action necessary.
	}
	
	/**
	 * Each label opens a dialog seeded from the current exclusion list; only when getResult is
	 * true is the list changed, and the entropy note is recomputed either way. Lowercase toggles o
	 * and l, uppercase I, O and Q, numerals 0, 1 and 6: a character reported used is removed from
	 * the list, otherwise added, and the contains checks keep each listed at most once.
	 */
	@Override
	public void mouseClicked(MouseEvent event)
	{
		// display a dialog representing all the character options
		if(event.getSource().equals(this.numLowerLabel))
		{
			// Each flag is true when the character is not excluded, giving the dialog its starting
			// choices.
			boolean allowOLower = !charactersExcluded.contains(new Character('o'));
			boolean allowLLower = !charactersExcluded.contains(new Character('l'));
			LowercaseDialog lowerDialog = new LowercaseDialog(this.parentWindow, allowOLower, allowLLower);
			if(lowerDialog.getResult())
			{
				// they pressed ok, set excluded characters from the results
				if(lowerDialog.isOUsed())
				{
					if(charactersExcluded.contains(new Character('o')))
					{
						// Passing a Character selects ArrayList.remove(Object), so the element is
						// removed by equality rather than treated as an index.
						charactersExcluded.remove(new Character('o'));
					}
				}
				else
				{
					if(!charactersExcluded.contains(new Character('o')))
					{
						charactersExcluded.add(new Character('o'));
					}
				}
				if(lowerDialog.isLUsed())
				{
					if(charactersExcluded.contains(new Character('l')))
					{
						charactersExcluded.remove(new Character('l'));
					}
				}
				else
				{
					if(!charactersExcluded.contains(new Character('l')))
					{
						charactersExcluded.add(new Character('l'));
					}
				}
			}
			// calculate entropy based on default or current settings
			this.calculateEntropy();
		}
		
		else if(event.getSource().equals(this.numUpperLabel))
		{
			boolean allowIUpper = !charactersExcluded.contains(new Character('I'));
			boolean allowOUpper = !charactersExcluded.contains(new Character('O'));
			boolean allowQUpper = !charactersExcluded.contains(new Character('Q'));
			UppercaseDialog upperDialog = new UppercaseDialog(this.parentWindow, allowIUpper, allowOUpper, allowQUpper);
			if(upperDialog.getResult())
			{
				// they pressed ok, set excluded characters from the results
				if(upperDialog.isIUsed())
				{
					if(charactersExcluded.contains(new Character('I')))
					{
						charactersExcluded.remove(new Character('I'));
					}
				}
				else
				{
					if(!charactersExcluded.contains(new Character('I')))
					{
						charactersExcluded.add(new Character('I'));
					}
				}
				if(upperDialog.isOUsed())
				{
					if(charactersExcluded.contains(new Character('O')))
					{
						charactersExcluded.remove(new Character('O'));
					}
				}
				else
				{
					if(!charactersExcluded.contains(new Character('O')))
					{
						charactersExcluded.add(new Character('O'));
					}
				}
				if(upperDialog.isQUsed())
				{
					if(charactersExcluded.contains(new Character('Q')))
					{
						charactersExcluded.remove(new Character('Q'));
					}
				}
				else
				{
					if(!charactersExcluded.contains(new Character('Q')))
					{
						charactersExcluded.add(new Character('Q'));
					}
				}
			}
			// calculate password entropy based on this configuration
			this.calculateEntropy();
		}
		
		else if(event.getSource().equals(this.numSpecialLabel))
		{
			// The dialog receives the shared list itself and reports two lists: exclusions are
			// added if absent, inclusions removed if present, and its start-with-special choice
			// replaces the static flag.
			SpecialsDialog specialsDialog = new SpecialsDialog(this.parentWindow, charactersExcluded, startWithSpecial);
			if(specialsDialog.getResult())
			{
				// they pressed ok, set excluded characters from the results
				for(Character exclusion : specialsDialog.getExclusionList())
				{
					if(!charactersExcluded.contains(exclusion))
					{
						charactersExcluded.add(exclusion);
					}
				}
				for(Character inclusion : specialsDialog.getInclusionList())
				{
					if(charactersExcluded.contains(inclusion))
					{
						charactersExcluded.remove(inclusion);
					}
				}
				startWithSpecial = specialsDialog.isStartSpecial();
			}
			// entropy based on this configuration
			this.calculateEntropy();
		}
		
		else if(event.getSource().equals(this.numNumeralsLabel))
		{
			// Same pattern as the lowercase branch, applied to the digits 0, 1 and 6.
			boolean allow0Numbers = !charactersExcluded.contains(new Character('0'));
			boolean allow1Numbers = !charactersExcluded.contains(new Character('1'));
			boolean allow6Numbers = !charactersExcluded.contains(new Character('6'));
			NumberDialog numberDialog = new NumberDialog(this.parentWindow, allow0Numbers, allow1Numbers, allow6Numbers);
			if(numberDialog.getResult())
			{
				// they pressed ok, set excluded characters from the results
				if(numberDialog.is0Used())
				{
					if(charactersExcluded.contains(new Character('0')))
					{
						charactersExcluded.remove(new Character('0'));
					}
				}
				else
				{
					if(!charactersExcluded.contains(new Character('0')))
					{
						charactersExcluded.add(new Character('0'));
					}
				}
				if(numberDialog.is1Used())
				{
					if(charactersExcluded.contains(new Character('1')))
					{
						charactersExcluded.remove(new Character('1'));
					}
				}
				else
				{
					if(!charactersExcluded.contains(new Character('1')))
					{
						charactersExcluded.add(new Character('1'));
					}
				}
				if(numberDialog.is6Used())
				{
					if(charactersExcluded.contains(new Character('6')))
					{
						charactersExcluded.remove(new Character('6'));
					}
				}
				else
				{
					if(!charactersExcluded.contains(new Character('6')))
					{
						charactersExcluded.add(new Character('6'));
					}
				}
			}
			// calculate password entropy based on this configuration
			this.calculateEntropy();
		}
	}
	/**
	 * Only clicks are handled; the remaining MouseListener methods are left empty.
	 */
	@Override
	public void mousePressed(MouseEvent event){	}
	@Override
	public void mouseReleased(MouseEvent event){}
	@Override
	public void mouseEntered(MouseEvent event){}
	@Override
	public void mouseExited(MouseEvent event){}
	/**
	 * Gets the password generated by this panel.
	 * 
	 * @return the characters of the generated password
	 */
	public char[] getPassword()
	{
		// Before any generation the field holds an empty string, so an empty array comes back
		// rather than null.
		if(this.passwordField.getText() != null)
		{
			return this.passwordField.getText().toCharArray();
		}
		else
		{
			return null;
		}
	}
}
