/*
 * Modal dialog that lets the user choose which of 31 punctuation characters, plus the space, may
 * appear in generated passphrases, and whether a passphrase may begin with one of them. The
 * constructor lays out an eight-column grid of checkboxes and uses the caller's reserved list to
 * decide each box's state and which of two lists its character goes into. It then shows the
 * dialog, so construction returns only once the dialog is hidden. While the dialog is open,
 * itemStateChanged moves a character between the lists on every toggle, and Select All and Restore
 * Defaults work by toggling boxes so that listener keeps the lists in step. OK sets result and
 * hides the dialog; callers then read result, both lists and the start flag through the getters.
 */
package landelia.ui.genpassword;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Handles its own buttons in actionPerformed, dispatching on the action command string, and every
 * checkbox in itemStateChanged.
 */
public class SpecialsDialog extends JDialog implements ActionListener, ItemListener {
	/**
	 * One checkbox per character. Each label is the character itself, except the space box, whose
	 * label is the word space. Both handlers derive the character from the label, so relabeling a
	 * box changes which character it controls.
	 */
	private JCheckBox												usePercentCheckbox			= null;
	private JCheckBox												useDashCheckbox				= null;
	private JCheckBox												useUnderscoreCheckbox		= null;
	private JCheckBox												useEqualCheckbox			= null;
	private JCheckBox												usePlusCheckbox				= null;
	private JCheckBox												useLSqBracketCheckbox		= null;
	private JCheckBox												useRSqBracketCheckbox		= null;
	private JCheckBox												useColonCheckbox			= null;
	private JCheckBox												usePeriodCheckbox			= null;
	private JCheckBox												useTildeCheckbox			= null;
	private JCheckBox												useNotCheckbox				= null;
	private JCheckBox												useAtCheckbox				= null;
	private JCheckBox												usePoundCheckbox			= null;
	private JCheckBox												useDollarCheckbox			= null;
	private JCheckBox												useCaretCheckbox			= null;
	private JCheckBox												useAmpCheckbox				= null;
	private JCheckBox												useAsteriskCheckbox			= null;
	private JCheckBox												useLParenCheckbox			= null;
	private JCheckBox												useRParenCheckbox			= null;
	private JCheckBox												useSemicolonCheckbox		= null;
	private JCheckBox												useSQuoteCheckbox			= null;
	private JCheckBox												useDQuoteCheckbox			= null;
	private JCheckBox												useCommaCheckbox			= null;
	private JCheckBox												useLThanCheckbox			= null;
	private JCheckBox												useGThanCheckbox			= null;
	private JCheckBox												useQuestionCheckbox			= null;
	private JCheckBox												useFSlashCheckbox			= null;
	private JCheckBox												useBSlashCheckbox			= null;
	private JCheckBox												useLCurlyCheckbox			= null;
	private JCheckBox												useRCurlyCheckbox			= null;
	private JCheckBox												usePipeCheckbox				= null;
	private JCheckBox												useSpaceCheckbox			= null;
	/**
	 * Kept apart from the character boxes: itemStateChanged tests for it first so its label is
	 * never read as a character.
	 */
	private JCheckBox												startSpecialCheckbox		= null;
	
	/**
	 * Overwritten by the constructor argument, then updated on every toggle of the start checkbox
	 * rather than only on OK.
	 */
	private boolean													startSpecial				= true;

	/**
	 * Each character box keeps its character in exactly one of these two lists. checkboxSelection
	 * seeds one entry per box, and each later toggle removes the character from one list and
	 * appends it to the other, so list order follows toggle history.
	 */
	private ArrayList<Character>									inclusionList				=
					new ArrayList<Character>();
	private ArrayList<Character>									exclusionList				=
					new ArrayList<Character>();
	
	/**
	 * Becomes true only when OK is pressed; closing the dialog any other way leaves it false, even
	 * though the lists already reflect any toggles made.
	 */
	private boolean													result						= false;

	/**
	 * Constructor.
	 * 
	 * @param reservedList
	 *        list of reserved characters
	 */
	public SpecialsDialog(final Window window, final ArrayList<Character> reservedList, final boolean isStartSpecial) {
		// Application modality blocks input to other windows. Together with setVisible at the end
		// of this constructor, it means construction returns only after the dialog is hidden.
		super(window, "Special Character Options", ModalityType.APPLICATION_MODAL);

		this.startSpecial = isStartSpecial;
		
		final GridBagLayout layout = new GridBagLayout();
		final GridBagConstraints gbc = new GridBagConstraints();
		final JPanel panel = new JPanel(layout);
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		JLabel label = null;
		
		gbc.gridx = 0;
		gbc.gridy = 0;
		// REMAINDER lets the heading span all eight checkbox columns.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		label = new JLabel("Allow checked characters in passphrases.");
		layout.setConstraints(label, gbc);
		panel.add(label);

		gbc.gridx = 0;
		gbc.gridy = 1;
		// The WEST anchor carries over to every later checkbox because the same constraints object
		// is reused and only the changed fields are reassigned.
		gbc.anchor = GridBagConstraints.WEST;
		// The 10-pixel top gap separates the first checkbox row from the heading; later rows reset
		// it to zero.
		gbc.insets = new Insets(10, 0, 0, 0);
		// Reset from REMAINDER so that each checkbox occupies a single cell.
		gbc.gridwidth = 1;
		// The initial true passed here is overridden by checkboxSelection, which selects the box
		// only when its character is absent from the reserved list.
		usePercentCheckbox = new JCheckBox("%", true);
		// Called before the listener is attached so this programmatic setSelected fires no
		// itemStateChanged. Otherwise, unchecking a reserved character would add it to
		// exclusionList from both places.
		this.checkboxSelection(usePercentCheckbox, reservedList);
		usePercentCheckbox.addItemListener(this);
		layout.setConstraints(usePercentCheckbox, gbc);
		panel.add(usePercentCheckbox);

		gbc.gridx = 1;
		// Columns 1 to 7 get a 10-pixel left gap; column 0 keeps zero so the grid lines up with
		// the panel border.
		gbc.insets = new Insets(10, 10, 0, 0);
		useDashCheckbox = new JCheckBox("-", true);
		this.checkboxSelection(useDashCheckbox, reservedList);
		useDashCheckbox.addItemListener(this);
		layout.setConstraints(useDashCheckbox, gbc);
		panel.add(useDashCheckbox);

		gbc.gridx = 2;
		useUnderscoreCheckbox = new JCheckBox("_", true);
		this.checkboxSelection(useUnderscoreCheckbox, reservedList);
		useUnderscoreCheckbox.addItemListener(this);
		layout.setConstraints(useUnderscoreCheckbox, gbc);
		panel.add(useUnderscoreCheckbox);

		gbc.gridx = 3;
		useEqualCheckbox = new JCheckBox("=", true);
		this.checkboxSelection(useEqualCheckbox, reservedList);
		useEqualCheckbox.addItemListener(this);
		layout.setConstraints(useEqualCheckbox, gbc);
		panel.add(useEqualCheckbox);

		gbc.gridx = 4;
		usePlusCheckbox = new JCheckBox("+", true);
		this.checkboxSelection(usePlusCheckbox, reservedList);
		usePlusCheckbox.addItemListener(this);
		layout.setConstraints(usePlusCheckbox, gbc);
		panel.add(usePlusCheckbox);

		gbc.gridx = 5;
		useLSqBracketCheckbox = new JCheckBox("[", true);
		this.checkboxSelection(useLSqBracketCheckbox, reservedList);
		useLSqBracketCheckbox.addItemListener(this);
		layout.setConstraints(useLSqBracketCheckbox, gbc);
		panel.add(useLSqBracketCheckbox);

		gbc.gridx = 6;
		useRSqBracketCheckbox = new JCheckBox("]", true);
		this.checkboxSelection(useRSqBracketCheckbox, reservedList);
		useRSqBracketCheckbox.addItemListener(this);
		layout.setConstraints(useRSqBracketCheckbox, gbc);
		panel.add(useRSqBracketCheckbox);

		gbc.gridx = 7;
		useColonCheckbox = new JCheckBox(":", true);
		this.checkboxSelection(useColonCheckbox, reservedList);
		useColonCheckbox.addItemListener(this);
		layout.setConstraints(useColonCheckbox, gbc);
		panel.add(useColonCheckbox);

		// Each new row starts again at column 0 with zero insets, dropping the first row's top
		// gap; column 1 then restores the left gap.
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.insets = new Insets(0, 0, 0, 0);
		usePeriodCheckbox = new JCheckBox(".", true);
		this.checkboxSelection(usePeriodCheckbox, reservedList);
		usePeriodCheckbox.addItemListener(this);
		layout.setConstraints(usePeriodCheckbox, gbc);
		panel.add(usePeriodCheckbox);

		gbc.gridx = 1;
		gbc.insets = new Insets(0, 10, 0, 0);
		// From here on the boxes start unchecked, matching the false branch of Restore Defaults,
		// although checkboxSelection still sets the state actually shown.
		useTildeCheckbox = new JCheckBox("~", false);
		this.checkboxSelection(useTildeCheckbox, reservedList);
		useTildeCheckbox.addItemListener(this);
		layout.setConstraints(useTildeCheckbox, gbc);
		panel.add(useTildeCheckbox);

		gbc.gridx = 2;
		useNotCheckbox = new JCheckBox("!", false);
		this.checkboxSelection(useNotCheckbox, reservedList);
		useNotCheckbox.addItemListener(this);
		layout.setConstraints(useNotCheckbox, gbc);
		panel.add(useNotCheckbox);

		gbc.gridx = 3;
		useAtCheckbox = new JCheckBox("@", false);
		this.checkboxSelection(useAtCheckbox, reservedList);
		useAtCheckbox.addItemListener(this);
		layout.setConstraints(useAtCheckbox, gbc);
		panel.add(useAtCheckbox);

		gbc.gridx = 4;
		usePoundCheckbox = new JCheckBox("#", false);
		this.checkboxSelection(usePoundCheckbox, reservedList);
		usePoundCheckbox.addItemListener(this);
		layout.setConstraints(usePoundCheckbox, gbc);
		panel.add(usePoundCheckbox);

		gbc.gridx = 5;
		useDollarCheckbox = new JCheckBox("$", false);
		this.checkboxSelection(useDollarCheckbox, reservedList);
		useDollarCheckbox.addItemListener(this);
		layout.setConstraints(useDollarCheckbox, gbc);
		panel.add(useDollarCheckbox);

		gbc.gridx = 6;
		useCaretCheckbox = new JCheckBox("^", false);
		this.checkboxSelection(useCaretCheckbox, reservedList);
		useCaretCheckbox.addItemListener(this);
		layout.setConstraints(useCaretCheckbox, gbc);
		panel.add(useCaretCheckbox);

		gbc.gridx = 7;
		useAmpCheckbox = new JCheckBox("&", false);
		this.checkboxSelection(useAmpCheckbox, reservedList);
		useAmpCheckbox.addItemListener(this);
		layout.setConstraints(useAmpCheckbox, gbc);
		panel.add(useAmpCheckbox);

		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.insets = new Insets(0, 0, 0, 0);
		useAsteriskCheckbox = new JCheckBox("*", false);
		this.checkboxSelection(useAsteriskCheckbox, reservedList);
		useAsteriskCheckbox.addItemListener(this);
		layout.setConstraints(useAsteriskCheckbox, gbc);
		panel.add(useAsteriskCheckbox);

		gbc.gridx = 1;
		gbc.insets = new Insets(0, 10, 0, 0);
		useLParenCheckbox = new JCheckBox("(", false);
		this.checkboxSelection(useLParenCheckbox, reservedList);
		useLParenCheckbox.addItemListener(this);
		layout.setConstraints(useLParenCheckbox, gbc);
		panel.add(useLParenCheckbox);

		gbc.gridx = 2;
		useRParenCheckbox = new JCheckBox(")", false);
		this.checkboxSelection(useRParenCheckbox, reservedList);
		useRParenCheckbox.addItemListener(this);
		layout.setConstraints(useRParenCheckbox, gbc);
		panel.add(useRParenCheckbox);

		gbc.gridx = 3;
		useSemicolonCheckbox = new JCheckBox(";", false);
		this.checkboxSelection(useSemicolonCheckbox, reservedList);
		useSemicolonCheckbox.addItemListener(this);
		layout.setConstraints(useSemicolonCheckbox, gbc);
		panel.add(useSemicolonCheckbox);

		gbc.gridx = 4;
		useSQuoteCheckbox = new JCheckBox("'", false);
		this.checkboxSelection(useSQuoteCheckbox, reservedList);
		useSQuoteCheckbox.addItemListener(this);
		layout.setConstraints(useSQuoteCheckbox, gbc);
		panel.add(useSQuoteCheckbox);

		gbc.gridx = 5;
		useDQuoteCheckbox = new JCheckBox("\"", false);
		this.checkboxSelection(useDQuoteCheckbox, reservedList);
		useDQuoteCheckbox.addItemListener(this);
		layout.setConstraints(useDQuoteCheckbox, gbc);
		panel.add(useDQuoteCheckbox);

		gbc.gridx = 6;
		useCommaCheckbox = new JCheckBox(",", false);
		this.checkboxSelection(useCommaCheckbox, reservedList);
		useCommaCheckbox.addItemListener(this);
		layout.setConstraints(useCommaCheckbox, gbc);
		panel.add(useCommaCheckbox);

		gbc.gridx = 7;
		useLThanCheckbox = new JCheckBox("<", false);
		this.checkboxSelection(useLThanCheckbox, reservedList);
		useLThanCheckbox.addItemListener(this);
		layout.setConstraints(useLThanCheckbox, gbc);
		panel.add(useLThanCheckbox);

		gbc.gridx = 0;
		gbc.gridy = 4;
		gbc.insets = new Insets(0, 0, 0, 0);
		useGThanCheckbox = new JCheckBox(">", false);
		this.checkboxSelection(useGThanCheckbox, reservedList);
		useGThanCheckbox.addItemListener(this);
		layout.setConstraints(useGThanCheckbox, gbc);
		panel.add(useGThanCheckbox);

		gbc.gridx = 1;
		gbc.insets = new Insets(0, 10, 0, 0);
		useQuestionCheckbox = new JCheckBox("?", false);
		this.checkboxSelection(useQuestionCheckbox, reservedList);
		useQuestionCheckbox.addItemListener(this);
		layout.setConstraints(useQuestionCheckbox, gbc);
		panel.add(useQuestionCheckbox);

		gbc.gridx = 2;
		useFSlashCheckbox = new JCheckBox("/", false);
		this.checkboxSelection(useFSlashCheckbox, reservedList);
		useFSlashCheckbox.addItemListener(this);
		layout.setConstraints(useFSlashCheckbox, gbc);
		panel.add(useFSlashCheckbox);

		gbc.gridx = 3;
		useBSlashCheckbox = new JCheckBox("\\", false);
		this.checkboxSelection(useBSlashCheckbox, reservedList);
		useBSlashCheckbox.addItemListener(this);
		layout.setConstraints(useBSlashCheckbox, gbc);
		panel.add(useBSlashCheckbox);

		gbc.gridx = 4;
		useLCurlyCheckbox = new JCheckBox("{", false);
		this.checkboxSelection(useLCurlyCheckbox, reservedList);
		useLCurlyCheckbox.addItemListener(this);
		layout.setConstraints(useLCurlyCheckbox, gbc);
		panel.add(useLCurlyCheckbox);

		gbc.gridx = 5;
		useRCurlyCheckbox = new JCheckBox("}", false);
		this.checkboxSelection(useRCurlyCheckbox, reservedList);
		useRCurlyCheckbox.addItemListener(this);
		layout.setConstraints(useRCurlyCheckbox, gbc);
		panel.add(useRCurlyCheckbox);

		gbc.gridx = 6;
		usePipeCheckbox = new JCheckBox("|", false);
		this.checkboxSelection(usePipeCheckbox, reservedList);
		usePipeCheckbox.addItemListener(this);
		layout.setConstraints(usePipeCheckbox, gbc);
		panel.add(usePipeCheckbox);

		gbc.gridx = 7;
		// Labelled with a word rather than a blank, so both handlers special-case the text space
		// and map it to the blank character.
		useSpaceCheckbox = new JCheckBox("space");
		this.checkboxSelection(useSpaceCheckbox, reservedList);
		useSpaceCheckbox.addItemListener(this);
		layout.setConstraints(useSpaceCheckbox, gbc);
		panel.add(useSpaceCheckbox);

		gbc.gridx = 0;
		gbc.gridy = 5;
		// CENTER and REMAINDER make this option and the buttons below it span the full width,
		// centred.
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.insets = new Insets(0, 0, 0, 0);
		// Seeded from the caller's flag and not from the reserved list, so checkboxSelection is
		// not called for it.
		startSpecialCheckbox = new JCheckBox("Allow passphrase to start with a special character", this.startSpecial);
		startSpecialCheckbox.addItemListener(this);
		layout.setConstraints(startSpecialCheckbox, gbc);
		panel.add(startSpecialCheckbox);
		
		gbc.gridy = 6;
		gbc.insets = new Insets(10, 0, 0, 0);
		JButton button = new JButton("Select All");
		button.setActionCommand("select");
		button.addActionListener(this);
		layout.setConstraints(button, gbc);
		panel.add(button);

		// Glue on both sides centres Restore Defaults and OK inside the box; the strut keeps a
		// 10-pixel gap between them.
		final Box box = Box.createHorizontalBox();
		button = new JButton("Restore Defaults");
		button.setActionCommand("default");
		button.addActionListener(this);
		box.add(Box.createHorizontalGlue());
		box.add(button);
		box.add(Box.createHorizontalStrut(10));
		button = new JButton("OK");
		button.setActionCommand("ok");
		button.addActionListener(this);
		box.add(button);
		box.add(Box.createHorizontalGlue());

		gbc.gridx = 0;
		gbc.gridy = 7;
		gbc.insets = new Insets(10, 0, 0, 0);
		layout.setConstraints(box, gbc);
		panel.add(box);

		this.add(panel);
		// pack sizes the dialog to the grid before it is centred over the owner; setVisible then
		// blocks until actionPerformed hides it.
		this.pack();
		this.setLocationRelativeTo(this.getParent());
		this.setVisible(true);
	}

	// ---------------------------------------------------------------

	/**
	 * Unchecks the box and excludes its character if the character is in the
	 * reserved list, otherwise checks the box and includes the character.
	 * 
	 * @param box
	 * @param reservedList
	 */
	private void checkboxSelection(final JCheckBox box, final ArrayList<Character> reservedList) {
		// Derives the character from the box label: the text space maps to a blank, and any other
		// label uses its first character, e.g. the label % gives '%'.
		final char[] ch = box.getText().toCharArray();
		char c;
		
		if (box.getText().equals("space")) {
			c = ' ';
		} else {
			c = ch[0];
		}

		// contains autoboxes c, so a reserved '%' unchecks the % box and files '%' under
		// exclusions. Every unreserved character is checked and included, whatever default was
		// passed to the JCheckBox constructor.
		if (reservedList.contains(c)) {
			box.setSelected(false);
			exclusionList.add(c);
		} else {
			box.setSelected(true);
			inclusionList.add(c);
		}
	}

	// ---------------------------------------------------------------

	@Override
	public void actionPerformed(final ActionEvent ev) {
		// Restore Defaults checks the first nine boxes (% through .), unchecks the rest and allows
		// a special start again, without regard to the reserved list given to the constructor.
		// Each setSelected that changes a state fires itemStateChanged, and that is what updates
		// the lists and startSpecial.
		if (ev.getActionCommand().equals("default")) {
			usePercentCheckbox.setSelected(true);
			useDashCheckbox.setSelected(true);
			useUnderscoreCheckbox.setSelected(true);
			useEqualCheckbox.setSelected(true);
			usePlusCheckbox.setSelected(true);
			useLSqBracketCheckbox.setSelected(true);
			useRSqBracketCheckbox.setSelected(true);
			useColonCheckbox.setSelected(true);
			usePeriodCheckbox.setSelected(true);
			useTildeCheckbox.setSelected(false);
			useNotCheckbox.setSelected(false);
			useAtCheckbox.setSelected(false);
			usePoundCheckbox.setSelected(false);
			useDollarCheckbox.setSelected(false);
			useCaretCheckbox.setSelected(false);
			useAmpCheckbox.setSelected(false);
			useAsteriskCheckbox.setSelected(false);
			useLParenCheckbox.setSelected(false);
			useRParenCheckbox.setSelected(false);
			useSemicolonCheckbox.setSelected(false);
			useSQuoteCheckbox.setSelected(false);
			useDQuoteCheckbox.setSelected(false);
			useCommaCheckbox.setSelected(false);
			useLThanCheckbox.setSelected(false);
			useGThanCheckbox.setSelected(false);
			useQuestionCheckbox.setSelected(false);
			useFSlashCheckbox.setSelected(false);
			useBSlashCheckbox.setSelected(false);
			useLCurlyCheckbox.setSelected(false);
			useRCurlyCheckbox.setSelected(false);
			usePipeCheckbox.setSelected(false);
			useSpaceCheckbox.setSelected(false);
			startSpecialCheckbox.setSelected(true);
			
			this.repaint();
		} else if (ev.getActionCommand().equals("select")) {
			// Select All checks every box. Boxes that are already checked fire no event, so no
			// character is appended to inclusionList a second time.
			usePercentCheckbox.setSelected(true);
			useDashCheckbox.setSelected(true);
			useUnderscoreCheckbox.setSelected(true);
			useEqualCheckbox.setSelected(true);
			usePlusCheckbox.setSelected(true);
			useLSqBracketCheckbox.setSelected(true);
			useRSqBracketCheckbox.setSelected(true);
			useColonCheckbox.setSelected(true);
			usePeriodCheckbox.setSelected(true);
			useTildeCheckbox.setSelected(true);
			useNotCheckbox.setSelected(true);
			useAtCheckbox.setSelected(true);
			usePoundCheckbox.setSelected(true);
			useDollarCheckbox.setSelected(true);
			useCaretCheckbox.setSelected(true);
			useAmpCheckbox.setSelected(true);
			useAsteriskCheckbox.setSelected(true);
			useLParenCheckbox.setSelected(true);
			useRParenCheckbox.setSelected(true);
			useSemicolonCheckbox.setSelected(true);
			useSQuoteCheckbox.setSelected(true);
			useDQuoteCheckbox.setSelected(true);
			useCommaCheckbox.setSelected(true);
			useLThanCheckbox.setSelected(true);
			useGThanCheckbox.setSelected(true);
			useQuestionCheckbox.setSelected(true);
			useFSlashCheckbox.setSelected(true);
			useBSlashCheckbox.setSelected(true);
			useLCurlyCheckbox.setSelected(true);
			useRCurlyCheckbox.setSelected(true);
			usePipeCheckbox.setSelected(true);
			useSpaceCheckbox.setSelected(true);
			startSpecialCheckbox.setSelected(true);
			
			this.repaint();
		} else if (ev.getActionCommand().equals("ok")) {
			// This is the only path that sets result to true. The lists and startSpecial are not
			// recomputed here because the item listener has already kept them current.
			result = true;
			this.setVisible(false);
		}
	}

	// ---------------------------------------------------------------

	@Override
	public void itemStateChanged(final ItemEvent ev) {
		JCheckBox checkbox;
		char[] ch;
		char c;

		// Every item event comes from a JCheckBox registered in the constructor, so the cast
		// holds.
		checkbox = (JCheckBox) ev.getItemSelectable();
		
		if (checkbox.equals(startSpecialCheckbox)) {
			// The flag follows the box's new state as soon as it is toggled.
			this.startSpecial = startSpecialCheckbox.isSelected();
		} 
		else {
			
			// Uses the same label-to-character mapping as checkboxSelection. The two must agree,
			// or a toggle would move a different character from the one that was seeded.
			ch = checkbox.getText().toCharArray();

			if (checkbox.getText().equals("space")) {
				c = ' ';
			} else {
				c = ch[0];
			}

			if (ev.getStateChange() == ItemEvent.DESELECTED) {
				// A Character object is passed so List.remove(Object) removes the value; a bare
				// char would widen to int and remove by index instead. Example: unchecking %
				// removes '%' from inclusions and appends it to exclusions.
				inclusionList.remove(new Character(c));
				exclusionList.add(c);
			} else {
				// Selecting reverses the move: checking ~ takes '~' out of exclusions and appends
				// it to inclusions.
				exclusionList.remove(new Character(c));
				inclusionList.add(c);
			}
			}
	}

	// ---------------------------------------------------------------

	/**
	 * @return the exclusionList
	 */
	public ArrayList<Character> getExclusionList() {
		// Returns the live list, not a copy. It reflects every toggle made while the dialog was
		// open, whether or not OK was pressed.
		return exclusionList;
	}

	// ---------------------------------------------------------------

	/**
	 * @return the inclusionList
	 */
	public ArrayList<Character> getInclusionList() {
		// The same live list that itemStateChanged updates, in toggle order.
		return inclusionList;
	}
	
	// ---------------------------------------------------------------

	/**
	 * @return the startSpecial
	 */
	public boolean isStartSpecial() {
		// Holds the start checkbox's last state, which is updated on each toggle rather than on
		// OK.
		return startSpecial;
	}

	// ---------------------------------------------------------------

	/**
	 * @return the result
	 */
	public boolean getResult() {
		// True only if OK closed the dialog.
		return result;
	}

}
