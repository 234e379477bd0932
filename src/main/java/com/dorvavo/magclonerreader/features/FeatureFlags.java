package com.dorvavo.magclonerreader.features;

/**
 * Controls flags for features still in development, or currently turned off.<br />
 * <br />
 * The options only apply when overrideEnabled is true; otherwise every option reads as false.<br />
 */
public class FeatureFlags {

    /**
     * Master switch: while false every getter below returns false regardless of its option value.
     */
    private static boolean overrideEnabled =  false;

    private static boolean optionOne = false;
    /**
     * optionTwo and optionFive are true but only take effect once overrideEnabled is turned on.
     */
    private static boolean optionTwo = true;
    private static boolean optionThree = false;
    private static boolean optionFour = false;
    private static boolean optionFive = true;

    public static boolean isOptionOne() {
        return overrideEnabled ? optionOne : false;
    }
    public static boolean isOptionTwo() {
        return overrideEnabled ? optionTwo : false;
    }
    public static boolean isOptionThree() {
        return overrideEnabled ? optionThree : false;
    }
    public static boolean isOptionFour() {
        return overrideEnabled ? optionFour : false;
    }
    public static boolean isOptionFive() {
        return overrideEnabled ? optionFive : false;
    }

}
