// Stand-in for the Bukkit API (not the real Bukkit): the effects and power of a firework.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.FireworkEffect;

public class FireworkMeta {

    private final List<FireworkEffect> effects = new ArrayList<FireworkEffect>();
    private int power;

    public void addEffects(FireworkEffect... added) {
        effects.addAll(Arrays.asList(added));
    }

    public void setPower(int power) {
        // No range check; Bukkit throws for a negative power.
        this.power = power;
    }

    @Override
    public String toString() {
        return effects + " power " + power;
    }
}
