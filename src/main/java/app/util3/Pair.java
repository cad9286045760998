/*
 * Bundles two untyped, publicly mutable values; readers cast item1 and item2.
 */
package app.util3;

public class Pair {
  public Object item1;

  public Object item2;

  public Pair(Object item1, Object item2) {
    this.item1 = item1;
    this.item2 = item2;
  }
}
