package unnamed;

/**
 * Shared by name through Page.cache, where UiLoader sets only the name.
 */
public final class NamedResource {

  public String name;
  public String label;

  public Object data;

}
