// Stand-in for the host (Fabric API), written from the mod's calls; not the real library.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Damage and death of living entities on the server. */
public final class ServerLivingEntityEvents {
    private ServerLivingEntityEvents() {
    }

    /**
     * Fired before a living entity takes damage. The damage happens only if every listener returns
     * true; the first false stops the chain.
     */
    public static final Event<AllowDamage> ALLOW_DAMAGE = EventFactory.createArrayBacked(AllowDamage.class,
            listeners -> (entity, source, amount) -> {
                for (AllowDamage l : listeners) {
                    if (!l.allowDamage(entity, source, amount)) return false;
                }
                return true;
            });

    /** Fired after a living entity took damage (amount after reductions, and whether it was blocked). */
    public static final Event<AfterDamage> AFTER_DAMAGE = EventFactory.createArrayBacked(AfterDamage.class,
            listeners -> (entity, source, baseDamage, damageTaken, blocked) -> {
                for (AfterDamage l : listeners) l.afterDamage(entity, source, baseDamage, damageTaken, blocked);
            });

    /** Fired when a living entity would die; it dies only if every listener returns true. */
    public static final Event<AllowDeath> ALLOW_DEATH = EventFactory.createArrayBacked(AllowDeath.class,
            listeners -> (entity, source, amount) -> {
                for (AllowDeath l : listeners) {
                    if (!l.allowDeath(entity, source, amount)) return false;
                }
                return true;
            });

    /** Fired after a living entity died. */
    public static final Event<AfterDeath> AFTER_DEATH = EventFactory.createArrayBacked(AfterDeath.class,
            listeners -> (entity, source) -> {
                for (AfterDeath l : listeners) l.afterDeath(entity, source);
            });

    @FunctionalInterface
    public interface AllowDamage {
        boolean allowDamage(LivingEntity entity, DamageSource source, float amount);
    }

    @FunctionalInterface
    public interface AfterDamage {
        void afterDamage(LivingEntity entity, DamageSource source, float baseDamageTaken, float damageTaken, boolean blocked);
    }

    @FunctionalInterface
    public interface AllowDeath {
        boolean allowDeath(LivingEntity entity, DamageSource source, float damageAmount);
    }

    @FunctionalInterface
    public interface AfterDeath {
        void afterDeath(LivingEntity entity, DamageSource source);
    }
}
