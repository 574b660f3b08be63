package landelia.ui.wizards;

import landelia.ui.OptionPanel;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JFrame;

/**
 * This panel creates the delete dialogue window
 * and returns the result
 */
public class DeleteFilePanel extends OptionPanel {

	public DeleteFilePanel()  {
		
		super( getOptions(), "Would you like to keep the original files or delete them?", 
				CANCEL, 
				"This option can be set permanently from the Options menu by choosing \"Delete files\" or \"Keep files\".");
	}

	/**
	 * @return the options to keep or delete the files.
	 */
	private static List<String> getOptions() {
		List<String> options = new LinkedList<String>();
		options.add("Keep files");
		options.add("Delete files");
		return options;
	}

	/**
	 * Determine if the file is to be deleted.
	 * 
	 * @param deleteOption	ASK will display the dialog.
	 * @param frame		Parent frame
	 * @return True if it can be deleted, null if the dialog was cancelled
	 */
	public static Boolean getFileDeletion(DeleteFiles deleteOption, JFrame frame) {
	
		//No result yet
		Boolean result = null;
		
		// A null option is treated as keep files, and no dialog is shown.
		if( deleteOption == null ){
			return false;
		}
		
		switch( deleteOption ) {
		case ASK:
			//Prompt user since it is unknown
			DeleteFilePanel panel = new DeleteFilePanel();
			frame.setGlassPane( panel );
			// "Keep files" is passed as the default choice.
			if ( panel.showPanel("Keep files" ) == CANCEL ) {
				//Cancelled - no choice
				result = null;
			} else if( panel.getSelectedOption().equals("Keep files")) {

				//User does not want to delete file
				result = false;
			} else {
				//Real file to delete
				result = true;
			}
			break;
		case ALWAYS:
			result = true;
			break;
		// NEVER ends up here, as does any value added to the enum later without its own case.
		default:
			result = false;
			break;
		}
		
		// Null only comes from a cancelled ASK dialog.
		return result;
	}
	
	public enum DeleteFiles{
		ALWAYS,
		NEVER,
		ASK;
	}
	
}
