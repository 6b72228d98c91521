package com.company.product.services.settings;

import java.math.BigInteger;

/**
 * Compares dotted versions part by part: numeric parts as numbers, so 1.10 is newer than 1.9,
 * other parts as text; a missing part counts as 0, so 1.2 equals 1.2.0.
 */
public class VersionComparator {
    public static int compare(String version1, String version2) {
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            String part1 = i < parts1.length ? parts1[i] : "0";
            String part2 = i < parts2.length ? parts2[i] : "0";
            int result = part1.matches("\\d+") && part2.matches("\\d+")
                    ? new BigInteger(part1).compareTo(new BigInteger(part2))
                    : part1.compareTo(part2);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
