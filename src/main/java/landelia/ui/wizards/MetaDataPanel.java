package landelia.ui.wizards;

import landelia.ui.OptionPanel;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Class for prompting the user for FileMetaData from the wizards.
 *
 */
public class MetaDataPanel extends OptionPanel {
	/**
	 * Entries are keyed by label text. Duplicate labels keep only the last field in the map, while
	 * both still appear on screen.
	 */
	private Map<String, JTextField> _entries = null;

	private JButton _okButton = null;
	/**
	 * Counts fields that currently hold text. The button reads "Skip" at zero and "Ok" otherwise.
	 */
	private int _fieldsWithText = 0;

    /**
	* Create a panel where the label is placed in column 0 and the text field is
    * placed in column 1.  The number of rows will be however many are in
    * labelTexts.
    * @param labelTexts the list of labels
	**/
    public MetaDataPanel(List<String> labelTexts)	{
 		JPanel inputPanel = new JPanel(new BorderLayout(8, 0));
 		JPanel labelPanel = new JPanel(new GridLayout(0, 1, 0, 8));
 		JPanel textFieldPanel = new JPanel(new GridLayout(0, 1, 0, 8));
 		inputPanel.add(labelPanel, BorderLayout.WEST);
 		inputPanel.add(textFieldPanel, BorderLayout.CENTER);
 		inputPanel.setOpaque(false);
 		labelPanel.setOpaque(false);
 		textFieldPanel.setOpaque(false);

 		_entries = new HashMap<String, JTextField>();
 		for( String labelText : labelTexts ) {
          JTextField field = new JTextField(30);
          field.getDocument().addDocumentListener(new DocumentListener() {
              @Override
              public void insertUpdate(DocumentEvent documentEvent) {
                  // True only when the insert fills a previously empty field, e.g. typing the
                  // first character or pasting into an empty field. Later typing does not count
                  // again.
                  if (documentEvent.getDocument().getLength() == documentEvent.getLength()) {
                      _fieldsWithText++;
                      // The listener can run before _okButton is set, but only if text arrives
                      // before the constructor ends.
                      if (_okButton.getText().equals("Skip")) {
                          _okButton.setText("Ok");
                      }
                  }
              }

              @Override
              public void removeUpdate(DocumentEvent documentEvent) {
                  // The count drops only when a field becomes empty, mirroring the first-insert
                  // check above.
                  if (0 == documentEvent.getDocument().getLength()) {
                      _fieldsWithText--;
                      if (0 == _fieldsWithText) {
                          _okButton.setText("Skip");
                      }
                  }
              }

              @Override
              public void changedUpdate(DocumentEvent documentEvent) {
                  // not a useful action to handle
              }
          });
          _entries.put(labelText, field);
          labelPanel.add(new JLabel(labelText));
          textFieldPanel.add(field);
      }


	List<JButton> buttonList = createButtons(OK | CANCEL);
    // The button order from createButtons is not fixed, so the ok button is found by its text. It
    // is assumed to be first or second.
    if ( buttonList.get(0).getText().toLowerCase().equals("ok") ) {
        _okButton = buttonList.get(0);
    }
    else {
      	_okButton = buttonList.get(1);
    }

 	// create the MetaPanel itself
    initialize(inputPanel,
		        "Enter metadata<br>"
                + "This data will <b>not</b> be encrypted",
 		        buttonList, null);

    // Runs after initialize so the label starts as "Skip" with every field empty.
    _okButton.setText("Skip");

	} //end constructor


    public static MetaDataPanel getMetaData()
   {
      List<String> categories = new LinkedList<String>();
      categories.add("Title");
      categories.add("Author");
      categories.add("Subject");
      categories.add("Keywords");
      categories.add("Comments");

      return new MetaDataPanel(categories);
   }

   public void setVisible(boolean isVisible)
   {
      if(isVisible)
      {
         // Focus is requested after the current event finishes, once the component is showing.
         SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
               _okButton.requestFocusInWindow();
            }
         });
      }
      super.setVisible(isVisible);
   }

	/**
    * Retrieves a Map containing the inputs entered by the user, keyed by
    * label.  All the user input is trimmed, and fields left blank are
    * not included.
    * @return A Map containing the user's inputs
    */
    public Map<String, String> getInputs() {
		Map<String, String> inputs = new HashMap<String, String>();

		Iterator<String> iterator = _entries.keySet().iterator();
		while (iterator.hasNext())	{
         String label = iterator.next();
         String value = _entries.get(label).getText();

         // Blank and whitespace-only fields are left out, so the map may be empty.
         if(value == null)
            continue;
         value = value.trim();
         if(value.length() != 0)
            inputs.put(label, value);
     }
		return inputs;
	} //end getInputs()
    
}
