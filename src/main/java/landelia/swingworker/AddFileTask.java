package landelia.swingworker;

import landelia.io.EWFile;
import landelia.ui.filelist.FileListModel;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

/**
 * Background task that walks the given files and directories and adds every plain file to the list
 * model, reporting the current file name and progress fraction to registered listeners.
 */
public class AddFileTask extends SwingWorker<Void, Void> {
  private static final Logger LOG = Logger.getLogger(AddFileTask.class.getName());

  private File[] baseFileList = null;
  private FileListModel fileListModel = null;

  private PropertyChangeSupport propertyMgr = null;

  /**
   *Constructor for the AddFileTask object
   *
   * @param baseFileList Base list of files
   * @param fileListModel FileList Model
   */
  public AddFileTask(File[] baseFileList, FileListModel fileListModel) {
    // The array is held as given, so changes made to it by the caller before the task runs are
    // seen here.
    this.baseFileList = baseFileList;
    init(fileListModel);
  }

  /**
   *Constructor for the AddFileTask object
   *
   * @param dir The directory to add
   * @param fileListModel The file list model	
   */
  public AddFileTask(File dir, FileListModel fileListModel) {
    this.baseFileList = new File[1];
    this.baseFileList[0] = dir;

    init(fileListModel);
  }

  /**
   *  Intialize ivars
   *
   * @param fileListModel The source filelistmodel
   */
  private void init(FileListModel fileListModel) {
    this.fileListModel = fileListModel;

    // Listeners are kept on this task's own support object, apart from SwingWorker's built-in
    // listeners, so only the events named by this class reach them.
    propertyMgr = new PropertyChangeSupport(this);
  }

  /**
   *  Register property Change Listener
   *
   *@param eventType Event type
   *@param listen Property Change Listener
   */
  public void addPropertyChangeListener(String eventType, 
      PropertyChangeListener listen) {
    propertyMgr.addPropertyChangeListener(eventType, listen);
  }

  /**
   *  Add file to file list, call recursively for directories
   *
   * @param file File to add to table
   * @param progressMinimum Progress Minimum
   * @param progressMaximum Progress Maximum
   * @param parentDir The parent directory (root) for name parsing
   */
  private void addFile(File file, double progressMinimum, double progressMaximum, File parentDir) {
    propertyMgr.firePropertyChange("file_loading", null, file.getName());
    LOG.fine("Loading " + file.getName() + " " + progressMinimum + "-" + progressMaximum);

    if (file.isDirectory()) {
      double progressCurrent = 0;
      double progress = progressMinimum;
      // Listed once; an unreadable directory lists as null and adds nothing.
      File[] listOfFiles = file.listFiles();
      if (listOfFiles != null && listOfFiles.length > 0) {
        // Must stay under the length check: an empty directory would otherwise divide by zero.
        progressCurrent = ( progressMaximum - progressMinimum ) / listOfFiles.length;

        File refDir = null;
        // The first directory reached fixes the reference directory for its whole subtree. Its
        // parent is used, or the directory itself at a filesystem root, so entry names keep the
        // top directory's own name.
        if (parentDir == null) {
          if (file.getParent() == null) {
            refDir = file;
          } else {
            refDir = file.getParentFile();
          }
        } else {
          refDir = parentDir;
        }

        for (File fileOfList : listOfFiles) {
          addFile(fileOfList, progress, progress + progressCurrent, refDir);
          LOG.fine("Done loading " + fileOfList.getName());
          progress += progressCurrent;
        }
      }
      // An empty directory still reports its range, using progressMinimum as the old value.
      propertyMgr.firePropertyChange("percent_complete",
          Double.valueOf(progress),
          Double.valueOf(progressMaximum));
    } else {
      
      File refDir = null;
      // A plain file passed in directly is named relative to its own parent directory.
      if (parentDir == null) {
        refDir = file.getParentFile();
      } else {
        refDir = parentDir;
      }
      
      EWFile ewFile = new EWFile(file, refDir);
      fileListModel.add(ewFile);

      propertyMgr.firePropertyChange("percent_complete",
          Double.valueOf(progressMinimum),
          Double.valueOf(progressMaximum));
    }
  }

  /**
   *  Main thread
   */
  @Override
  protected Void doInBackground() {
    double progressMin = 0;
    // Every top-level entry gets an equal share of the range 0 to 1. For example, 4 entries get
    // 0.25 each, in list order.
    double progressMax = ( double ) 1 / baseFileList.length;

    for (File fileOfList : this.baseFileList) {
      addFile(fileOfList, progressMin, progressMin + progressMax, null);
      progressMin = progressMin + progressMax;
    }
    return null;
  }

}
