/*
 * Parses, orders and prints the four-part dotted version numbers used by the reader firmware
 * checks.
 */
package app.emv.flow;

import java.util.regex.Pattern;

public class Version implements Comparable<Version> {

    public int[] parts;

    public Version() {
        this.parts = new int[4];
    }

    public static Version parse(String input) {
        // split takes a regular expression, so the dot is quoted; a bare dot would match every
        // character. Anything other than four parts gives null, and a non-numeric part throws
        // NumberFormatException.
        String[] strings = input.split(Pattern.quote("."));
        if (strings.length != 4) {
            return null;
        }
        Version result = new Version();
        for (int i = 0; i < 4; i++) {
            result.parts[i] = Integer.parseInt(strings[i]);
        }
        return result;
    }

    @Override
    public int compareTo(Version version) {
        for (int i = 0; i < this.parts.length; i++) {
            if (this.parts[i] < version.parts[i]) {
                return -1;
            }
            if (this.parts[i] > version.parts[i]) {
                return 1;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object version) {
        if (version == null || !(version instanceof Version)) {
            return false;
        }
        for (int i = 0; i < this.parts.length; i++) {
            if (this.parts[i] != ((Version) version).parts[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "" + parts[0] + "." + parts[1] + "." + parts[2] + "." + parts[3];
    }

}
