package com.zaldaren.updater;

/**
 * Answer of the update server, read with Gson from
 * {"latestVersion", "downloadUrl", "changelog", "critical", "minMinecraftVersion"}.
 */
public class UpdateResponse {

    private String latestVersion;
    private String downloadUrl;
    private String changelog;
    private boolean critical;
    private String minMinecraftVersion;

    public UpdateResponse() {
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getChangelog() {
        return changelog;
    }

    public boolean isCritical() {
        return critical;
    }

    public String getMinMinecraftVersion() {
        return minMinecraftVersion;
    }

    /**
     * True only when latestVersion is a newer version than currentVersion. Versions are compared
     * as dotted numbers: a leading "v" and a suffix such as "-SNAPSHOT" or "+build" are ignored, and
     * missing parts count as 0, so "1.2" equals "1.2.0" and "1.10.0" is newer than "1.9.3".
     */
    public boolean isUpdateAvailable(String currentVersion) {
        if (latestVersion == null || latestVersion.isBlank()) {
            return false;
        }
        return compareVersions(latestVersion, currentVersion) > 0;
    }

    private static int compareVersions(String a, String b) {
        int[] left = parseVersion(a);
        int[] right = parseVersion(b);
        int length = Math.max(left.length, right.length);
        for (int i = 0; i < length; i++) {
            int l = i < left.length ? left[i] : 0;
            int r = i < right.length ? right[i] : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }

    /**
     * "v1.2.3-SNAPSHOT" gives [1, 2, 3]. A part without leading digits counts as 0.
     */
    private static int[] parseVersion(String version) {
        if (version == null) {
            return new int[0];
        }
        String v = version.trim();
        if (v.startsWith("v") || v.startsWith("V")) {
            v = v.substring(1);
        }
        int suffix = indexOfAny(v, '-', '+', ' ');
        if (suffix >= 0) {
            v = v.substring(0, suffix);
        }
        if (v.isEmpty()) {
            return new int[0];
        }

        String[] parts = v.split("\\.");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = leadingNumber(parts[i]);
        }
        return numbers;
    }

    private static int indexOfAny(String s, char... chars) {
        for (int i = 0; i < s.length(); i++) {
            for (char c : chars) {
                if (s.charAt(i) == c) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static int leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        if (end == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(part.substring(0, end));
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }
}
