package landelia.util.commandline;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Option registry plus parse result. parse runs once per instance; a second call throws, because
 * the found flags on the options are never reset.
 */
public class CommandLine {
    /**
     * Keyed by the single option letter, so adding a second option with the same id replaces the
     * first.
     */
    private HashMap<Character, CommandLineOption> opts = null;
    private String[] operands = null;
    private boolean parsed = false;

    public CommandLine() {
        opts = new HashMap<Character, CommandLineOption>();
    }

    /**
     * Add an action with an argument to this commandline.
     */
    public void addAction(char id, String description, String args) {
        // Unlike addSwitch, actions reject a null description, and the argument-taking form also
        // rejects a null args name.
        if ((description == null) || (args == null)) {
            throw new IllegalArgumentException("Descriptions may not be null");
        }
        opts.put(id, new CommandLineOption(id, description, args, CommandLineOption.Type.ACTION));
    }

    public void addAction(char id, String description) {
        if (description == null) {
            throw new IllegalArgumentException("Descriptions may not be null");
        }
        opts.put(id, new CommandLineOption(id, description, null, CommandLineOption.Type.ACTION));
    }

    /**
     * Add a switch with an argument to this commandline
     */
    public void addSwitch(char id, String description, String argName) {
        opts.put(id, new CommandLineOption(id, description, argName, CommandLineOption.Type.SWITCH));
    }

    /**
     * Add a switch without an argument to this commandline
     */
    public void addSwitch(char id, String description) {
        opts.put(id, new CommandLineOption(id, description, null, CommandLineOption.Type.SWITCH));
    }

    /**
     * Parses all arguments against defined commandline actions and switches. A
     * double dash ("--") is used to end argument processing.
     *
     * @throws IllegalArgumentException if any unknown option is pushed,
     * or if any option has too few arguments.
     */
    public void parse(String[] args) {
        if (parsed) {
            throw new UnsupportedOperationException("Already parsed");
        }

        String argvalue = null;
        // Queue copy so options and their arguments can be consumed from the front; whatever
        // remains becomes the operands.
        LinkedList<String> argQueue = new LinkedList<String>(Arrays.asList(args));
        while (argQueue.size() > 0) {
            argvalue = argQueue.peek();
            // If argument starts with '-', process it as a new option
            if (argvalue.startsWith("-")) {
                argvalue = argQueue.remove();
                // Only two-character tokens are accepted: "-x" or "--". Grouped flags like "-ab"
                // or long names are rejected. A lone "-" also fails here, and its message shows an
                // empty name.
                if (argvalue.length() != 2) {
                    throw new IllegalArgumentException(String.format("Error: illegal argument \"%s\"\n",
                            argvalue.substring(1)));
                }// --finish argument handling
                else if (argvalue.equals("--")) {
                    break;
                }// Check if this option name is valid and process it
                else {
                    char entry = argvalue.charAt(1);
                    if (!opts.containsKey(entry)) {
                        throw new IllegalArgumentException(argvalue + " is not a valid option");
                    }
                    CommandLineOption opt = opts.get(entry);
                    // Each option may appear at most once per parse.
                    if (opt.isFound()) {
                        throw new IllegalArgumentException(argvalue + " has already been seen");
                    }
                    if (opt.needsArg()) {
                        if (argQueue.isEmpty()) {
                            throw new IllegalArgumentException("Too few parameters for " + argvalue);
                        }
                        // The next token is taken as the argument whatever it is, even if it
                        // starts with '-'. For example "-o -v" sets the argument of -o to "-v".
                        opt.setArg(argQueue.remove());
                    }
                    opt.setFound();
                }
            } // Found first non-option argument, so end parsing
            else {
                // The first token without a leading '-' stops option parsing. That token and all
                // later ones become operands, even later "-x" tokens.
                break;
            }
        }
        // Loads operands if argQueue isn't empty
        if (argQueue.size() > 0) {
            // Left null when nothing remains, so getOperands can return null; hasOperands covers
            // that case.
            operands = argQueue.toArray(new String[0]);
            argQueue.clear();
        }
        parsed = true;
    }

    /**
     * @return a collection of all defined command line options
     */
    public Collection<CommandLineOption> getAvailableOptions() {
        return opts.values();
    }

    public CommandLineOption getOption(char id) {
        // Returns null both for unknown ids and for defined options that parse did not see.
        return hasOption(id) ? opts.get(id) : null;
    }

    /**
     * @return true if this option exists and has been seen by {@link CommandLine#parse(String[])}.
     */
    public boolean hasOption(char opt) {
        CommandLineOption option = opts.get(opt);
        return (option == null) ? false : option.isFound();
    }

    /**
     * Returns a list of all the options seen in this command.
     */
    public List<Character> getOptions() {
        List<Character> result = new LinkedList<Character>();
        Iterator<CommandLineOption> i = opts.values().iterator();
        CommandLineOption opt = null;
        while (i.hasNext()) {
            opt = i.next();
            if (opt.isFound()) {
                result.add(opt.getId());
            }
        }
        return result;
    }

    /**
     * Returns true if any action of this commandline was seen while parsing.
     */
    public boolean hasActions() {
        Iterator<CommandLineOption> i = opts.values().iterator();
        CommandLineOption opt = null;
        while (i.hasNext()) {
            opt = i.next();
            if (opt.isAction() && opt.isFound()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasOptions() {
        Iterator<CommandLineOption> i = opts.values().iterator();
        CommandLineOption opt = null;
        while (i.hasNext()) {
            opt = i.next();
            if (opt.isFound()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return String array of unparsed arguments.
     */
    public String[] getOperands() {
        return operands;
    }

    /**
     * @return true if operands is not null and the length of this string array
     * is more than zero.
     */
    public boolean hasOperands() {
        return (operands != null && operands.length > 0);
    }
}
