/*
 * Windows provider that adds and removes per-user file associations by running the reg
 * command-line tool against HKCU\Software\Classes. It also manages Send To shortcuts by writing a
 * temporary JScript file and running it with cscript. Each registry helper builds an argument list
 * and passes it to callRegUtil, which turns exit code zero into true. makeAssociation writes a
 * MIME key, an extension key that points to a class key, and the class key's description, icon and
 * shell commands. breakAssociation deletes those same three keys, and both wrap IOException into
 * DesktopException.
 */
package landelia.util.desktop;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

public class WindowsDesktopProvider extends DesktopProvider {

  /**
   * Every key built below is a child of this per-user class root, so associations affect only the
   * current user.
   */
  private static final String CLASS_KEY = "HKCU\\Software\\Classes\\";
  /**
   * A MIME type is appended directly, e.g. text/plain gives ...\MIME\Database\Content
   * Type\text/plain.
   */
  private static final String MIME_KEY = CLASS_KEY + "MIME\\Database\\Content Type\\";
  public static final Logger LOG = Logger.getLogger("landelia.util.desktop.WindowsDesktopProvider");


  @Override
  public boolean isAvailable() {
    return true;
  }

  @Override
  public boolean canInstall() {
    return true;
  }

  @Override
  public String osFamily() {
    return "windows";
  }

  /**
   * calls reg.exe with the given arguments, collecting its output lines
   */
  private final boolean callRegUtil(List<String> args, ArrayList<String> output)
    throws IOException {
    // The caller's list is copied before "reg" is prepended, so the list itself is left unchanged;
    // [query, HKCU] runs as reg query HKCU.
    ArrayList<String> argList = new ArrayList<String>(args);
    argList.add(0, "reg");
    LOG.finest("Running command " + argList);
    ProcessBuilder pb = new ProcessBuilder(argList);
    pb.redirectErrorStream();

    boolean done = false;
    int exitval = -1;
    Process p = pb.start();
    BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
    // Output is read to end of stream, then exitValue is polled. If the process is still running,
    // exitValue throws IllegalThreadStateException, the catch sleeps 10 ms, and the loop reads the
    // finished stream again before polling.
    while (!done) {
      try {
        String line = input.readLine();
        while (line != null) {
          LOG.finest("> " + line);
          if (null != output)
            output.add(line);
          line = input.readLine();
        }
        exitval = p.exitValue();
        p.destroy();
        done = true;
      } catch (IllegalThreadStateException ex) {
        LOG.warning("Illegal threat state: " + ex);
        try {
          Thread.sleep(10);
        } catch (InterruptedException e) {
          LOG.warning(e.toString());
          // An interrupt during the wait ends the call with false.
          return false;
        }
      }
    }

    // Only exit code zero counts as success; keyExists relies on reg exiting non-zero when a
    // queried key is absent.
    return (0 == exitval);
  }

  /**
   * calls reg.exe
   */
  private final boolean callRegUtil(List<String> args) throws IOException {
    // Variant that discards output, used by the key helpers, which only need the exit status.
    return callRegUtil(args, null);
  }

  /**
   * remove reg key
   */
  private final boolean remKey(String key) throws IOException {
    ArrayList<String> cmd = new ArrayList<String>();
    cmd.add("delete");
    // The key is wrapped in literal double quotes because paths such as MIME_KEY contain spaces.
    // /f skips reg's confirmation prompt, which would otherwise wait for input.
    cmd.add(String.format("\"%s\"", key));
    cmd.add("/f");
    return callRegUtil(cmd);
  }

  /**
   * adds a string value to a reg key
   */
  private final boolean addStringValue(String key, String name, String data)
    throws IOException {
    ArrayList<String> cmd = new ArrayList<String>();
    // Builds reg add "<key>" /v "<name>" /t REG_SZ /d "<data>" /f. This creates the key if needed
    // and overwrites an existing value of that name.
    cmd.add("add");
    cmd.add(String.format("\"%s\"", key));
    cmd.add("/v");
    cmd.add(String.format("\"%s\"", name));
    cmd.add("/t");
    cmd.add("REG_SZ");
    cmd.add("/d");
    cmd.add(String.format("\"%s\"", data));
    cmd.add("/f");
    return callRegUtil(cmd);
  }

  /**
   * adds the default string to a reg key
   */
  private final boolean addDefaultValue(String key, String data)
    throws IOException {
    ArrayList<String> cmd = new ArrayList<String>();
    cmd.add("add");
    cmd.add(String.format("\"%s\"", key));
    // /ve targets the key's unnamed default value instead of a named one. Without /t, reg stores a
    // plain string.
    cmd.add("/ve");
    cmd.add("/d");
    cmd.add(String.format("\"%s\"", data));
    cmd.add("/f");
    return callRegUtil(cmd);
  }

  /**
   * query a reg key
   */
  private final boolean keyExists(String key) throws IOException {
    ArrayList<String> cmd = new ArrayList<String>();
    cmd.add("query");
    cmd.add(String.format("\"%s\"", key));
    // reg query exits zero only when the key exists, so the exit status is the existence answer.
    return callRegUtil(cmd);
  }

  /**
   * run cmd; return true if it exited with value zero
   *
   * @throws IOException if the command could not be started
   */
  public static final boolean exec(List<String> command, List<String> output)
    throws IOException {
    LOG.finest("Running command " + command);
    // Unlike callRegUtil, the command list runs exactly as given, with no program prepended.
    ProcessBuilder pb = new ProcessBuilder(command);
    pb.redirectErrorStream();
    return exec(pb.start(), output);
  }

  /**
   * run cmd; return true if it exited with value zero
   *
   * @throws IOException if the command could not be started
   */
  public static final boolean exec(String cmd, List<String> output)
    throws IOException {
    LOG.info("Running command " + cmd);
    ProcessBuilder pb = new ProcessBuilder(cmd);
    pb.redirectErrorStream();
    return exec(pb.start(), output);
  }

  /**
   * run cmd; return success
   *
   * @throws IOException if error occurs reading the InputStream
   */
  private static final boolean exec(Process p, List<String> output)
    throws IOException {
    boolean result = false;
    int exitval = -1;
    // Uses the same read-then-poll loop as callRegUtil, but it closes the reader in finally and
    // destroys the process on interrupt.
    BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
    try {
      boolean done = false;
      while (!done) {
        try {
          String line = input.readLine();
          while (line != null) {
            LOG.finest("> " + line);
            if (null != output)
              output.add(line);
            line = input.readLine();
          }
          // If output has closed but the process has not exited, this throws, and the catch below
          // waits 10 ms before the loop polls again.
          exitval = p.exitValue();
          done = true;
        } catch (IllegalThreadStateException ex) {
          LOG.warning("Illegal threat state: " + ex);
          try {
            Thread.sleep(10);
          } catch (InterruptedException e) {
            LOG.warning("Command interrupted: " + e.toString());
            p.destroy();
            return false;
          }
        }
      }
      // Only exit code 0 gives true; the interrupt path returns false before reaching here.
      result = exitval == 0;
    } finally {
      try {
        // Runs on every path, including an IOException from readLine that then propagates to the
        // caller.
        input.close();
      } catch (Exception e) {
        // ignore
      }
    }
    return result;
  }

  /**
   * Create Send To menu shortcut.
   *
   * @throws IOException if the temporary script file could not be created
   */
  public boolean createSendToShortcut(String title, String targetPath,
                                      String iconPath, String args,
                                      String description, String workingFolder)
    throws IOException {
    // Title, target and icon are required. The other fields default to empty strings so the
    // generated script never contains the text "null".
    if (null == title || null == targetPath || null == iconPath)
      throw new NullPointerException();
    if (null == args)
      args = "";
    if (null == description)
      description = "";
    if (null == workingFolder)
      workingFolder = "";
    // create java script file
    File javaScriptFile = File.createTempFile("wzd", ".js");
    PrintWriter printWriter = null;
    // Stays false unless cscript exits with zero, so any earlier failure also returns false.
    boolean success = false;
    try {
      // write java script file
      printWriter = new PrintWriter(javaScriptFile);
      // The whole script is wrapped in try/catch, so any scripting error quits with exit code 1,
      // which exec reports as failure.
      printWriter.printf("try {\n");
      printWriter.printf("wshell = WScript.CreateObject(\"WScript.Shell\")\n");
      printWriter.printf("sendToDir = wshell.SpecialFolders(\"SendTo\")\n");
      // The Java literal writes two backslashes into the script, which JScript reads as one. For
      // title MyApp the path becomes <SendTo>\MyApp.lnk.
      printWriter.printf("shortcut = wshell.CreateShortcut(" +
                           "sendToDir + \"\\\\%s.lnk\")\n", title);
      printWriter.printf("shortcut.TargetPath = \"%s\"\n", targetPath);
      printWriter.printf("shortcut.Arguments = \"%s\"\n", args);
      // WindowStyle 1 opens the shortcut's target in a normal window.
      printWriter.printf("shortcut.WindowStyle = 1\n");
      printWriter.printf("shortcut.HotKey = \"\"\n");
      printWriter.printf("shortcut.IconLocation = \"%s\"\n", iconPath);
      printWriter.printf("shortcut.Description = \"%s\"\n", description);
      printWriter.printf("shortcut.WorkingDirectory = \"%s\"\n", workingFolder);
      printWriter.printf("shortcut.Save()\n");
      printWriter.printf("} catch (err) {\n");
      printWriter.printf("WScript.Quit(1)\n");
      printWriter.printf("}\n");
      // Closing before cscript runs flushes the script to disk; the second close in finally then
      // does nothing.
      printWriter.close();
      List<String> consoleLines = new LinkedList<String>();
      List<String> cmd = new LinkedList<String>();
      cmd.add("cscript.exe");
      // //nologo suppresses the cscript banner, so consoleLines holds only the script's own
      // output.
      cmd.add("//nologo");
      cmd.add(javaScriptFile.getPath());
      success = exec(cmd, consoleLines);
      // On failure, the captured console lines are logged to show why the script failed.
      if (!success) {
        LOG.warning("Error creating shortcut:");
        for (String line : consoleLines) {
          LOG.warning("> " + line);
        }
      }
    } catch (Throwable ex) {
      // any failure is swallowed; the current success value is returned
    } finally {
      try {
        printWriter.close();
      } catch (Exception ex) {
        // ignore
      }
      try {
        javaScriptFile.delete();
      } catch (Exception ex) {
        // ignore
      }
    }
    return success;
  }

  public boolean deleteSendToShortcut(String title) {
    // The SendTo special folder that createSendToShortcut uses, under APPDATA since Windows Vista.
    File sendToFolder = new File(System.getenv("APPDATA"), "Microsoft\\Windows\\SendTo");
    // The file name matches the one the script builds: the title plus .lnk.
    File shortcutFile = new File(sendToFolder, title + ".lnk");
    LOG.info("Removing " + shortcutFile);
    // A missing shortcut still returns true; only a failed delete returns false.
    if (shortcutFile.exists()) {
      if (shortcutFile.delete()) {
        LOG.info("Removed Send To shortcut");
      } else {
        LOG.warning("Error removing Send To shortcut");
        return false;
      }
    }
    return true;
  }


  @Override
  public void breakAssociation(FileType fileType) throws DesktopException {
    try {
      String keyName = null;

      // Keys are removed in the order makeAssociation writes them. For extension "foo" and type
      // application/x-foo that is ...\Content Type\application/x-foo, then ...\Classes\.foo, then
      // ...\Classes\classfoo.
      keyName = MIME_KEY + fileType.getMimeType();
      LOG.info("Removing key " + keyName);
      // Each key is queried first, so an absent key is logged and skipped instead of failing the
      // delete and aborting the removal.
      if (keyExists(keyName)) {
        if (!remKey(keyName)) {
          throw new DesktopException("error removing mimetype key");
        }
      } else {
        LOG.info("Key " + keyName + " not found");
      }
      keyName = CLASS_KEY + "." + fileType.getExtension();
      LOG.info("Removing key " + keyName);
      if (keyExists(keyName)) {
        if (!remKey(keyName)) {
          throw new DesktopException("error removing mimetype key");
        }
      } else {
        LOG.info("Key " + keyName + " not found");
      }
      // reg delete on the class key also removes its DefaultIcon and shell subkeys.
      keyName = CLASS_KEY + "class" + fileType.getExtension();
      LOG.info("Removing key " + keyName);
      if (keyExists(keyName)) {
        if (!remKey(keyName)) {
          throw new DesktopException("error removing shell key");
        }
      } else {
        LOG.info("Key " + keyName + " not found");
      }
    } catch (IOException ex) {
      // An IOException means reg could not be started or read; only its message is kept.
      throw new DesktopException("Error breaking association: " + ex.getMessage());
    }
  }

  /**
   * add keys to the registry for custom association to an extension
   */
  @Override
  public void makeAssociation(FileType fileType, String iconPath, Command[] commands)
    throws DesktopException {
    String keyName = null;
    
    try {
      // add extension key
      keyName = MIME_KEY + fileType.getMimeType();
      // The MIME key maps the content type back to the extension, stored without its dot. Each
      // step throws at its first failed reg call, and keys written before that failure are not
      // removed here.
      if (!addStringValue(keyName, "Extension", fileType.getExtension())) {
        throw new DesktopException("Error adding extension key");
      }
      // add class key
      keyName = CLASS_KEY + "." + fileType.getExtension();
      if (!addDefaultValue(keyName, "class" + fileType.getExtension())) {
        throw new DesktopException("Error adding class key");
      }
      // add content type key
      if (!addStringValue(keyName, "Content type", fileType.getMimeType())) {
        throw new DesktopException("Error adding content type key");
      }
      // add shell class key
      keyName = CLASS_KEY + "class" + fileType.getExtension();
      // The class key's default value is the description of the type.
      if (!addDefaultValue(keyName, fileType.getDescription())) {
        throw new DesktopException("Error adding shell class key");
      }
      // add shell creator key
      if (!addStringValue(keyName, "Generated By", fileType.getCreator())) {
        throw new DesktopException("Error adding shell creator key");
      }
      // add icon key
      if (!addDefaultValue(keyName + "\\DefaultIcon", iconPath)) {
        throw new DesktopException("Error adding icon key");
      }
      // add commands
      for (Command command : commands) {
        // build the command string
        String commandString = "\\\"" + command.executable() + 
          "\\\"";
        // The executable and each argument are wrapped in backslash-escaped quotes. For example,
        // app.exe with args {"%1"} gives \"app.exe\" \"%1\" in the string passed to reg.
        String[] commandArgs = command.args();
        // A null args array leaves a command with only the executable.
        if (null != commandArgs) {
          for (int i = 0; i < commandArgs.length; i++) {
            commandString += " \\\"" + commandArgs[i] + "\\\"";
          }
        }
        // Each command goes under classfoo\shell\<name>\command, whose default value holds the
        // command line for that verb.
        if (!addDefaultValue(keyName +
                               String.format("\\shell\\%s\\command",
                                             command.name()),
                             commandString)) {
          throw new DesktopException("Error adding command " +
                                     command.name());
        }
      }
    } catch (IOException ex) {
      throw new DesktopException("Error: " + ex.getMessage());
    }
  }

  // at least reg.exe query HKCU should return 0
  @Override
  public boolean isAssociationCapable() {
    boolean result = false;
    ArrayList<String> cmd = new ArrayList<String>();
    cmd.add("query");
    cmd.add("HKCU");
    try {
      result = callRegUtil(cmd);
      if (!result) {
        LOG.fine("Not capable: reg.exe returned an invalid response");
      }
    } catch (Exception ex) {
      // Any exception, such as reg not being found, is logged and leaves the result false.
      LOG.warning("Not capable: error executing reg.exe (" + ex.toString() + ")");
    }
    return result;
  }

  @Override
  public boolean associationExists(FileType fileType) {
    boolean exists = false;
    try {
      ArrayList<String> cmd = new ArrayList<String>();
      cmd.add("query");
      // Only the class key is checked, so a leftover .foo or MIME key without classfoo still
      // reports false.
      String keyName = CLASS_KEY + "class" + fileType.getExtension();
      cmd.add("\"" + keyName + "\"");
      exists = callRegUtil(cmd);
    } catch (Exception ex) {
      // Failing to run reg is logged and read as no association.
      LOG.warning("caught " + ex);
    }
    return exists;
  }

  @Override
  public String getIconExtension() {
    return "ico";
  }

  @Override
  public boolean isOsVersionSupported(String version) {
    // The check is a string-prefix test, so "6.1" passes and "4.0" fails.
    boolean isSupported = true;

    // Accepts os.version strings starting with "5.", "6." or "10." (Windows 10 and 11 report "10.0").
    if (!(version.startsWith("5.") || version.startsWith("6.") || version.startsWith("10."))) {
      isSupported = false;
    }
    return isSupported;
  }

  /**
   * Return a data path for the current user.
   */
  public String getApplicationDataPath(String name) {
    // APPDATA and the name are joined with a backslash and spaces are kept, so "My App" gives
    // <APPDATA>\My App.
    return System.getenv("APPDATA") + "\\" + name;
  }

  @Override
  public String getDesktopPath() {
    String userHome = System.getProperty("user.home");
    File desktopFolder = new File(userHome, "Desktop");
    // Returns null when the profile has no Desktop directory.
    if (desktopFolder.isDirectory()) {
      return desktopFolder.getPath();
    }
    return null;
  }
}
