/*
 * List row styles as two flags: isReverse swaps the title and subtitle styling, and isClassic
 * selects the classic layouts.
 */
package de.ixlavan.sophia.widget;

/**
 * Enum für die Darstellung von {@link ListItem}.
 */
public enum ListItemStyle {

  CLASSIC(false,true),
  CLASSIC_REVERSE(true,true),

  MODERN(false, false),
  MODERN_REVERSE(true, false),

  /**
   * Has the same flags as MODERN, so ListItem renders it identically.
   */
  SEGMENTED_BUTTON(false, false);
  
  
  public final boolean isReverse;
  public final boolean isClassic;

  ListItemStyle(boolean reverse, boolean classic) {
    this.isReverse = reverse;
    this.isClassic = classic;
  }

}
