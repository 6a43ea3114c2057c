/*
 * Parses version strings such as 1.2.3-45 into four ints and orders them. The constructor throws
 * IllegalArgumentException unless the string splits into exactly two hyphen parts and three dot
 * parts, each a valid int.
 */
package ch.hin.hinac2.update;

import java.util.Arrays;

/**
 * Version in the format {@code MAJOR.MINOR.PATCH-BUILD}, parsed into four numeric components that are
 * compared one by one.
 */
public class SemVer implements Comparable<SemVer> {

    private final int[] components;

    public SemVer(String version) {
        // A single hyphen is required, so 1.2.3 and 1.2.3-4-5 are both rejected.
        String[] parts = version.split("\\-");
        if (parts.length != 2) {
            throw new IllegalArgumentException(
                    "Malformed version must be in format MAJOR.MINOR.PATCH-BUILD: " + version);
        }
        String[] majorMinorPatch = parts[0].split("\\.");
        if (majorMinorPatch.length != 3) {
            throw new IllegalArgumentException(
                    "Malformed version must be in format MAJOR.MINOR.PATCH-BUILD: " + version);
        }
        components = new int[4];
        try {
            components[0] = Integer.parseInt(majorMinorPatch[0]);
            components[1] = Integer.parseInt(majorMinorPatch[1]);
            components[2] = Integer.parseInt(majorMinorPatch[2]);
            components[3] = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    "Malformed version must be in format MAJOR.MINOR.PATCH-BUILD: " + version, e);
        }
    }

    // -1, 0 or 1 if this SemVer is less than, equal to, or greater than the specified SemVer.
    public int compareTo(SemVer that) {
        // Comparison stops at the first differing component: 1.10.0-1 against 1.9.9-5 decides at
        // index 1, where 10 > 9, and returns 1.
        int length = Math.max(components.length, that.components.length);
        for (int i = 0; i < length; i++) {
            int left = i < components.length ? components[i] : 0;
            int right = i < that.components.length ? that.components[i] : 0;
            if (left != right) {
                return left < right ? -1 : 1;
            }
        }
        return 0;
    }

    public String toString() {
        // Prints the parsed array, for example [1, 2, 3, 45], rather than the input string.
        return Arrays.toString(components);
    }

}
