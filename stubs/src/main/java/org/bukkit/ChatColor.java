// Stand-in for the Paper API (org.bukkit), written for this project's build and tests; not the real server.
package org.bukkit;

/** Legacy colour codes; only used in string concatenation, so toString gives the section sign and the code. */
public enum ChatColor {
    AQUA('b'),
    BOLD('l'),
    GOLD('6'),
    GRAY('7'),
    GREEN('a'),
    RED('c'),
    WHITE('f'),
    YELLOW('e');

    private final String text;

    ChatColor(char code) {
        this.text = "\u00a7" + code;
    }

    @Override
    public String toString() {
        return text;
    }
}
