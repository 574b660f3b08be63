/*
 * Shows progress for long jobs through two shared panels, cached in ComponentManager: an
 * indeterminate activity bar, or a determinate bar with a note label under it. start() resets the
 * bar and schedules a one-second delayed check that shows the panel only if less than half the
 * work is done. setVisible and the cancel button both cancel that pending check, so a panel hidden
 * early is not shown again later. The cancel button hides the panel, and callers can attach their
 * own listeners to it.
 */
package landelia.ui;

import landelia.util.GuiUtils;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

public class ProgressPanel extends OptionPanel implements ActionListener {
	
	public enum Mode { PROGRESS, ACTIVITY };

	private JProgressBar progress = null;
	private JLabel note = null;
	private JButton cancelButton = null;
	
	private TimerTask showTask;
	

	private static final Logger LOG = Logger.getLogger("landelia.ui.ProgressPanel");
	
	private ProgressPanel(Mode mode) {
		Box content = Box.createVerticalBox();
		
		this.progress = new JProgressBar();
		content.add(progress);
		
		// In ACTIVITY mode note stays null; only the panel from getProgressPanel has a label for
		// setProgressNote to update.
		if (mode == Mode.ACTIVITY) {
			this.progress.setIndeterminate(true);
		}
		else {
			GuiUtils.expandWidth(progress);
			content.add(Box.createVerticalStrut(16));
			
			this.note = new JLabel(" ", JLabel.CENTER);
			this.note.setAlignmentX(0.5f);
			content.add(note);
		}
		
		this.cancelButton = new JButton("Cancel");
		// The panel registers itself before any caller, so its own hide runs along with listeners
		// added through addCancelListener.
		this.cancelButton.addActionListener(this);
		
		LinkedList<JButton> options = new LinkedList<JButton>();
		options.add(this.cancelButton);
		
		initialize(content, null, options, null);
	}
	
	/**
	 * Created lazily on first call and stored under a fixed key, so every later call returns the
	 * same shared instance.
	 */
	public static ProgressPanel getActivityPanel() {
		if (ComponentManager.getManager().containsKey("activity panel"))
			return (ProgressPanel) ComponentManager.getManager().get("activity panel");
		else {
			ProgressPanel panel = new ProgressPanel(Mode.ACTIVITY);
			ComponentManager.getManager().put("activity panel", panel);
			
			return panel;
		}
	}
	
	public static ProgressPanel getProgressPanel() {
		if (ComponentManager.getManager().containsKey("progress panel"))
			return (ProgressPanel) ComponentManager.getManager().get("progress panel");
		else {
			ProgressPanel panel = new ProgressPanel(Mode.PROGRESS);
			ComponentManager.getManager().put("progress panel", panel);
			
			return panel;
		}
	}
	
	public void start() {
		// reset the progress to its minimum
		this.progress.setValue(progress.getMinimum());
		
		// create and schedule the show task
		this.showTask = this.createShowTimerTask();
		// The one-second delay means a job that finishes and hides the panel within a second never
		// shows it at all.
		new Timer().schedule(showTask, 1000);
	}
	
	private TimerTask createShowTimerTask() {
		return new TimerTask() {
			public void run() {
				this.cancel();
				
				try {
					// invokeAndWait runs the check on the event dispatch thread, where Swing
					// components must be read and shown; any failure is only logged.
					EventQueue.invokeAndWait(new Runnable() {
						public void run() {
							// The ratio uses the maximum only. With the bar's range of 0 to 100, a
							// value of 30 gives 0.30 and the panel is shown, while 60 gives 0.60
							// and it stays hidden.
							double pctDone = ((double) progress.getValue()) / progress.getMaximum();
							LOG.fine("Progress check timer: " + (pctDone * 100.0) + "% done");
							
							if (pctDone < 0.50)
								setVisible(true);
						}
					});
				}
				catch (Exception e) {
					LOG.warning("Error showing progress panel: " + e.getMessage());
				}
			}
		};
	}

	/**
	 * Any call, to show or to hide, drops the pending check so the timer cannot change visibility
	 * afterwards.
	 */
	public void setVisible(boolean show) {
		if (this.showTask != null) {
			this.showTask.cancel();
			LOG.fine("Cancelled progress show task");
			this.showTask = null;
		}
		
		super.setVisible(show);
	}
	
	/**
	 * Adds an action listener to the cancel button  
	 * @param l the action listener
	 */
	public void addCancelListener(ActionListener l) {
		cancelButton.addActionListener(l);
	}
	
	/**
	 * Sets the note to display in the progress panel
	 * @param note the note to display in the progress panel 
	 */
	public void setProgressNote(String note) {
		this.note.setText(note);
	}
	
	/**
	 * Set the current completion percentage.  Values are double between 0 and 1.0;
	 * @param percent the completion percentage.
	 */
	public void setPercentComplete(double percent) {
		// Truncates toward zero: with a maximum of 100, 0.256 becomes 25.
		int prgvalue = (int) (progress.getMaximum() * percent);
		progress.setValue(prgvalue);
	}
	
	/**
	 * Returns the current completion percentage.
	 * @return the current completion percentage. 
	 */
	public double getPercentComplete() {
		// JProgressBar computes this from the value's position within its minimum to maximum
		// range.
		return this.progress.getPercentComplete();
	}
	
	public void actionPerformed(ActionEvent ev) {
		if (this.showTask != null) {
			this.showTask.cancel();
			this.showTask = null;
		}
		
		this.setVisible(false);
	}
}
