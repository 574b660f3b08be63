/*
 * Holds one named shell command for file associations: a verb name, an executable path and an
 * optional argument array.
 */
package landelia.util.desktop;

import landelia.util.StringUtils;

public class Command {

  private String _name;
  private String _executable;
  private String[] _args;


  public Command(String name, String executable, String[] args) {
    // Name and executable are required, but args may be null; makeAssociation then writes only the
    // quoted executable.
    if (null == name || null == executable)
      throw new NullPointerException();

    _name = name;
    _executable = executable;
    _args = args;
  }

  public String name() {
    return _name;
  }

  public String executable() {
    return _executable;
  }

  public String[] args() {
    return _args;
  }

  public String toString() {
    return new StringBuilder()
      .append("Command[")
      .append("name=").append(_name).append(", ")
      .append("exec=").append(_executable).append(", ")
      .append("args=\"").append(StringUtils.join(_args, " ")).append("\"")
      .append("]")
      .toString();
  }
}
