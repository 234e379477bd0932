/*
 * Holds fixed integer resource ids as constants in nested classes grouped by kind: ten attribute
 * ids, four string ids, two drawable ids, and a styleable array with index constants. Each
 * attrIndex constant is a position in the ExpandingItemView array, so reordering either side
 * breaks the pairing.
 */
package com.sothree.slidinguppanel.generated;

public final class ResourceIds {
  public static final class Attrs {
    /**
     * The ten attribute values are consecutive, one per slot.
     */
    public static final int attrSlot133 = 2130772133;

    public static final int attrSlot134 = 2130772134;

    public static final int attrSlot135 = 2130772135;

    public static final int attrSlot136 = 2130772136;

    public static final int attrSlot137 = 2130772137;

    public static final int attrSlot138 = 2130772138;

    public static final int attrSlot139 = 2130772139;

    public static final int attrSlot140 = 2130772140;

    public static final int attrSlot141 = 2130772141;

    public static final int attrSlot142 = 2130772142;
  }

  public static final class Strings {
    public static final int stringOne = 2131820609;

    public static final int stringTwo = 2131820610;

    public static final int stringThree = 2131820611;

    public static final int stringFour = 2131820612;
  }

  public static final class Drawables {
    public static final int drawableOne = 2130837573;

    public static final int drawableTwo = 2130837577;
  }

  public static final class Styleable {
    /**
     * Lists the ten Attrs values in the same order as their slot numbers.
     */
    public static final int[] ExpandingItemView = {
      2130772133, 2130772134, 2130772135, 2130772136, 2130772137, 2130772138, 2130772139, 2130772140,   2130772141, 2130772142	    };

    /**
     * For example, attrIndex3 selects 2130772136, the value of attrSlot136.
     */
    public static final int attrIndex0 = 0;

    public static final int attrIndex1 = 1;

    public static final int attrIndex2 = 2;

    public static final int attrIndex3 = 3;

    public static final int attrIndex4 = 4;

    public static final int attrIndex5 = 5;

    public static final int attrIndex6 = 6;

    public static final int attrIndex7 = 7;

    public static final int attrIndex8 = 8;

    public static final int attrIndex9 = 9;
  }

}
