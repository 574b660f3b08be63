package landelia;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Finds and clicks the components that the program shows, for the window tests. */
public class SwingDriver {

    /** Clicks later on the event thread, as a click may open a modal panel that waits there. */
    public static void click(AbstractButton b) {
        // Returns before the click has happened.
        SwingUtilities.invokeLater(b::doClick);
    }

    /** Closes the message box that shows the given text. */
    public static void closeMessage(String text) throws Exception {
        JOptionPane pane = find(JOptionPane.class, p -> String.valueOf(p.getMessage()).equals(text));
        // Clicks the first button found inside that pane.
        click(find(JButton.class, b -> SwingUtilities.isDescendingFrom(b, pane)));
    }

    /** Waits for a showing component of the type that passes the test. */
    public static <T extends Component> T find(Class<T> type, Predicate<T> test) throws Exception {
        // Up to 300 tries 100 ms apart, about 30 seconds, before failing.
        for (int n = 0; n < 300; n++) {
            List<T> found = new ArrayList<>();
            // The windows are walked on the event thread, where Swing changes them.
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows())
                    collect(w, type, test, found);
            });
            if (!found.isEmpty())
                return found.get(0);
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    private static <T extends Component> void collect(Component c, Class<T> type, Predicate<T> test, List<T> found) {
        // Hidden windows are walked too, but only showing components match; the first found wins.
        if (type.isInstance(c) && c.isShowing() && test.test(type.cast(c)))
            found.add(type.cast(c));
        if (c instanceof Container)
            for (Component k : ((Container) c).getComponents())
                collect(k, type, test, found);
    }
}
