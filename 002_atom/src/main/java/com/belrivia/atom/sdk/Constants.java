/*
 * SDK constants: the consent identifiers checked at start, and the session write interval in
 * seconds.
 */
package com.belrivia.atom.sdk;

public class Constants {
    public static final int VERVE_VENDOR_ID = 512;
    public static final int TCF_PURPOSE_FLAG_1 = 1;
    public static final int TCF_PURPOSE_FLAG_3 = 3;
    public static int usageWriteIntervalInSeconds = 5;
}
