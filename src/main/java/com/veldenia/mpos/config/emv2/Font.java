/*
 * Two byte codes for text size: Small is 0 and Big is 1.
 */
package com.veldenia.mpos.config.emv2;

public class Font {

    public static final byte Small = 0;

    public static final byte Big = 1;
}
