/*
 * Describes a file type to register with the desktop: extension, MIME type, description and
 * creator, all of them required. The constructor normalises the extension so it is stored without
 * surrounding whitespace or a leading dot.
 */
package landelia.util.desktop;

public class FileType {

  private String _extension;
  private String _mimeType;
  private String _description;
  private String _creator;


  public FileType(String extension, String mimeType, String description, String creator) {
    if (null == extension || null == mimeType || null == description || null == creator)
      throw new NullPointerException();

    _mimeType = mimeType;
    _description = description;
    _creator = creator;

    // handle an empty string, or a string starting-with but not equaling '.'
    extension = extension.trim();

    // Only one leading dot is stripped. " .txt " and "txt" both store "txt", "..txt" stores
    // ".txt", and a lone "." is rejected because nothing would remain.
    if (extension.startsWith(".")) {
      if (1 == extension.length())
        throw new IllegalArgumentException("Invalid extension");

      _extension = extension.substring(1);
    } else {
      if (0 == extension.length())
        throw new IllegalArgumentException("Empty extension");

      _extension = extension;
    }
  }

  public String getExtension() {
    return _extension;
  }

  public String getMimeType() {
    return _mimeType;
  }

  public String getDescription() {
    return _description;
  }

  public String getCreator() {
    return _creator;
  }

  public String toString() {
    return new StringBuilder()
      .append("FileType[")
      .append("ext=").append(_extension).append(", ")
      .append("mime=").append(_mimeType).append(", ")
      .append("desc=\"").append(_description).append("\", ")
      .append("creator=\"").append(_creator).append("\"")
      .append("]")
      .toString();
  }
}
