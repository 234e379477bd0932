/*
 * Holds distinct int constants whose values equal the digits in their names, grouped into blocks
 * from 1xxx to 6xxx. As static final compile-time constants they can serve as switch case labels,
 * and because no two share a value, a received code maps back to exactly one constant.
 */
package com.dorvavo.magclonerreader.constants;

public class RequestCodes {
    public static final int REQUEST_1001 = 1001;
    public static final int REQUEST_1002 = 1002;
    public static final int REQUEST_2001 = 2001;
    public static final int REQUEST_2002 = 2002;
    public static final int REQUEST_2003 = 2003;
    public static final int REQUEST_3001 = 3001;
    public static final int REQUEST_3002 = 3002;
    public static final int REQUEST_3003 = 3003;
    public static final int REQUEST_3004 = 3004;
    public static final int REQUEST_3005 = 3005;
    public static final int REQUEST_3006 = 3006;
    public static final int REQUEST_3007 = 3007;
    public static final int REQUEST_3008 = 3008;
    public static final int REQUEST_4001 = 4001;
    public static final int REQUEST_5001 = 5001;
    public static final int REQUEST_5002 = 5002;
    public static final int REQUEST_6001 = 6001;
    public static final int REQUEST_6002 = 6002;
    public static final int REQUEST_6003 = 6003;
    public static final int REQUEST_6004 = 6004;
    public static final int REQUEST_6005 = 6005;
}
