/*
 * Holds one command-line option's definition together with its parse-time state. The definition is
 * the id, the description, an optional argument name and whether the option is an action or a
 * switch. The argument value and the found flag are filled in while parsing.
 */
package landelia.util.commandline;

public class CommandLineOption {

    public static enum Type {
        ACTION, SWITCH
    };

    private char id;
    private String desc;
    private String argDesc;
    private boolean needsArg;
    private String arg;
    private boolean found;
    private Type type;

    public CommandLineOption(char id, String desc, String argDesc, Type type) {
        this.id = id;
        this.desc = desc;
        this.argDesc = argDesc;
        // needsArg is derived once here, so a null argDesc means the option never takes a value.
        this.needsArg = (this.argDesc != null);
        this.type = type;
    }

    public CommandLineOption(char id, String desc, Type type) {
        this(id, desc, null, type);
    }

    public char getId() {
        return id;
    }

    public String getDesc() {
        return desc;
    }

    public String getArgDesc() {
        return argDesc;
    }

    public String getArg() {
        return arg;
    }

    public boolean needsArg() {
        return needsArg;
    }

    public void setArg(String arg) {
        this.arg = arg;
    }

    public boolean isFound() {
        return found;
    }

    public void setFound() {
        found = true;
    }

    public boolean isAction() {
        if (type == Type.ACTION) {
            return true;
        }
        return false;
    }
}
