/*
 * Wraps a Vector so the toolkit's lists read as add, get, size, remove and indexOf; each call
 * passes straight to the matching Vector method, which keeps insertion order and allows
 * duplicates.
 */
package unnamed;

import java.util.Vector;

/**
 * The toolkit's list, with the add/get names that CLDC's Vector lacks.
 */
public final class FeedData {

  private Vector elements;

  public FeedData() {
    elements = new Vector();
  }

  public FeedData(int capacity) {
    elements = new Vector(capacity);
  }

  public final void add(Object element) {
    elements.addElement(element);
  }

  public final Object get(int index) {
    return elements.elementAt(index);
  }

  public final int size() {
    return elements.size();
  }

  /**
   * Removes only the first equal element; later duplicates stay.
   */
  public final void remove(Object element) {
    elements.removeElement(element);
  }

  public final int indexOf(Object element) {
    return elements.indexOf(element);
  }

}
