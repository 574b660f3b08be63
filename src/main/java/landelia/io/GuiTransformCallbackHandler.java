/*
 * Answers WzdCallbackHandler queries from a Swing GUI. An overwrite question becomes a modal
 * four-button dialog, and the chosen label maps to a WzdTransformer.OverwriteOption. Cancellation
 * is read from the TransformationTask given to the constructor, which may be null.
 */
package landelia.io;

import landelia.swingworker.TransformationTask;

import java.awt.Component;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class GuiTransformCallbackHandler
    implements WzdCallbackHandler
{
    private Component        parentComponent = null;
    private TransformationTask transformTask = null;
    
    
    public GuiTransformCallbackHandler(Component parentComponent, 
                                       TransformationTask task) 
    {
        this.parentComponent = parentComponent;
        this.transformTask = task;
    }

    @Override
    public WzdTransformer.OverwriteOption confirmOverwrite(File file) 
    {
        JOptionPane optionPane = new JOptionPane
            (file.getPath() + " exists - overwrite?", JOptionPane.QUESTION_MESSAGE, 
             JOptionPane.DEFAULT_OPTION);
        optionPane.setOptions(new Object[] {"Yes", "Yes to All", "No", "No to All"});
        JDialog dialog = optionPane.createDialog(parentComponent, "Confirm overwrite");
        // createDialog returns a modal dialog, so setVisible(true) blocks until the user picks a
        // button or closes it; only then is the value read.
        dialog.setVisible(true);
        
        String value = (String)optionPane.getValue();
        if ("Yes".equals(value))
            return WzdTransformer.OverwriteOption.YES;
        if ("Yes to All".equals(value))
            return WzdTransformer.OverwriteOption.ALWAYS;
        if ("No".equals(value))
            return WzdTransformer.OverwriteOption.NO;
        if ("No to All".equals(value))
            return WzdTransformer.OverwriteOption.NEVER;
        // Any other value, as from closing the dialog with no button, falls through to null, so
        // callers must handle a null answer.
        return null;
    }

    @Override
    public boolean isCancelled() 
    {
        // With no task, cancellation is never reported.
        if (null != transformTask)
            return transformTask.isCancelled();
        return false;
    }

}
