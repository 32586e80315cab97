// Stand-in for the Bukkit API (not the real Bukkit): named firework colours.
package org.bukkit;

public final class Color {

    public static final Color AQUA = new Color("AQUA");
    public static final Color FUCHSIA = new Color("FUCHSIA");
    public static final Color LIME = new Color("LIME");
    public static final Color ORANGE = new Color("ORANGE");
    public static final Color WHITE = new Color("WHITE");
    public static final Color YELLOW = new Color("YELLOW");

    private final String name;

    private Color(String name) {
        this.name = name;
    }

    /**
     * Prints the constant's name here; Bukkit's Color holds RGB values.
     */
    @Override
    public String toString() {
        return name;
    }
}
