// Stand-in for the Bukkit API (not the real Bukkit): a firework burst; the host prints its type.
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FireworkEffect {

    public enum Type {
        BALL_LARGE, STAR
    }

    private final Type type;
    private final List<Color> colors;

    private FireworkEffect(Type type, List<Color> colors) {
        this.type = type;
        this.colors = colors;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return type + " " + colors;
    }

    public static final class Builder {
        private Type type = Type.BALL_LARGE;
        private final List<Color> colors = new ArrayList<Color>();

        /**
         * flicker, trail and withFade ignore their arguments here, unlike Bukkit, whose built
         * effect keeps them.
         */
        public Builder flicker(boolean flicker) {
            return this;
        }

        public Builder trail(boolean trail) {
            return this;
        }

        public Builder withColor(Color... added) {
            colors.addAll(Arrays.asList(added));
            return this;
        }

        public Builder withFade(Color... fade) {
            return this;
        }

        public Builder with(Type type) {
            this.type = type;
            return this;
        }

        public FireworkEffect build() {
            return new FireworkEffect(type, colors);
        }
    }
}
