/*
 * Four list row sizes, each carrying its row height in dip.
 */
package de.ixlavan.sophia.widget;

public enum ListItemSize {
  MINI(50),
  NORMAL(70),
  LARGE(90),
  JUMBO(109);
  
  /*
   * Höhe in dip
   */
  public final int cellHeight;
  
  ListItemSize(int height) {
    this.cellHeight = height;
  }
}
