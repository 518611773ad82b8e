// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;

/** The game rule values of a world; unset rules read their defaults. */
public class GameRules {
    public static final GameRule<Boolean> MOB_DROPS = new GameRule<>("mob_drops", true);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public synchronized <T> T get(GameRule<T> rule) {
        Object v = values.get(rule);
        return v != null ? (T) v : rule.defaultValue();
    }

    public synchronized <T> void set(GameRule<T> rule, T value) { values.put(rule, value); }
}
