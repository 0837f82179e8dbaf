package com.zaldaren.updater;

import java.util.Arrays;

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
     * as dotted numbers after an optional leading "v", and missing parts count as 0, so "1.2"
     * equals "1.2.0" and "1.10.0" is newer than "1.9.3".
     */
    public boolean isUpdateAvailable(String currentVersion) {
        if (latestVersion == null || latestVersion.isBlank()) {
            return false;
        }
        int[] latest = parseVersion(latestVersion);
        int[] current = parseVersion(currentVersion);
        for (int i = 0; i < Math.max(latest.length, current.length); i++) {
            int latestPart = i < latest.length ? latest[i] : 0;
            int currentPart = i < current.length ? current[i] : 0;
            if (latestPart != currentPart) {
                return latestPart > currentPart;
            }
        }
        return false;
    }

    /**
     * "v1.2.3" gives [1, 2, 3].
     */
    private static int[] parseVersion(String version) {
        String v = version.trim();
        if (v.startsWith("v")) {
            v = v.substring(1);
        }
        return Arrays.stream(v.split("\\.")).mapToInt(Integer::parseInt).toArray();
    }
}
