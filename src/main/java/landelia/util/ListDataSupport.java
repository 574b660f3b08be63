package landelia.util;

import java.util.LinkedList;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * ListDataSupport can accept, store and fire ListDataEvents.
 *
 * @see javax.swing.event
 */
public class ListDataSupport {
  private Object _source = null;
  /**
   * Created on the first add and null until then, so the fire methods return without building an
   * event.
   */
  private LinkedList<ListDataListener> _listeners = null;

  /**
   *
   * @param source the object that fires events (used in constructing events)
   */
  public ListDataSupport(Object source) {
    _source = source;
  }

  /**
   * Register a listener for list data events
   *
   * @param l such a listener (quietly ignored if null)
   */
  public void addListDataListener(ListDataListener l) {
    if (l == null) {
      return;
    }
    if (_listeners == null) {
      _listeners = new LinkedList<ListDataListener>();
    }
    _listeners.add(l);
  }

  /**
   * LinkedList.remove drops only the first match. A listener added twice is notified twice and
   * needs two removals.
   */
  public void removeListDataListener(ListDataListener l) {
    if (l == null) {
      return;
    }
    if (_listeners == null) {
      return;
    }
    _listeners.remove(l);
  }

  public void fireIntervalAdded(int start, int end) {
    if (_listeners == null) {
      return;
    }
    // All registered listeners receive this one event instance.
    ListDataEvent ev = new ListDataEvent(_source, ListDataEvent.INTERVAL_ADDED, start, end);
    // This iterates the live list, so a listener that adds or removes listeners from inside its
    // callback gets a ConcurrentModificationException.
    for (ListDataListener l : _listeners) {
      l.intervalAdded(ev);
    }
  }

  public void fireIntervalRemoved(int start, int end) {
    if (_listeners == null) {
      return;
    }
    ListDataEvent ev = new ListDataEvent(_source, ListDataEvent.INTERVAL_REMOVED, start, end);
    for (ListDataListener l : _listeners) {
      l.intervalRemoved(ev);
    }
  }

  public void fireContentsChanged(int start, int end) {
    if (_listeners == null) {
      return;
    }
    ListDataEvent ev = new ListDataEvent(_source, ListDataEvent.CONTENTS_CHANGED, start, end);
    for (ListDataListener l : _listeners) {
      l.contentsChanged(ev);
    }
  }
}
