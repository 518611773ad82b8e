package com.selvonex.selvonex.client;

import com.selvonex.selvonex.AnimationKinematics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.world.entity.player.Player;

/**
 * Springs each player's model parts toward the desired pose, kept as an offset from the vanilla
 * pose and keyed by player UUID.
 */
public final class AnimationPoseMixer {
    private static final class State {
        /**
         * 36 values are 6 parts times x, y, z, xRot, yRot and zRot, in the order of parts().
         */
        final double[] value = new double[36];
        final double[] velocity = new double[36];
        double time;
        double lastActive;
        int entityId;
        Vec3Position position;
    }

    private record Vec3Position(double x, double y, double z) {}

    private static final Map<UUID, State> STATES = new LinkedHashMap<>();
    /**
     * Weak keys let a discarded model drop its remembered base.
     */
    private static final Map<PlayerModel, float[]> BASES = new WeakHashMap<>();
    private static Object level;

    private AnimationPoseMixer() {}

    private static ModelPart[] parts(PlayerModel model) {
        // capture, prepare and apply all index the 36-value arrays by this fixed order.
        return new ModelPart[] {model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg, model.head};
    }

    public static float[] capture(PlayerModel model) {
        float[] result = new float[36];
        int i = 0;
        for (ModelPart part : parts(model)) {
            result[i++] = part.x;
            result[i++] = part.y;
            result[i++] = part.z;
            result[i++] = part.xRot;
            result[i++] = part.yRot;
            result[i++] = part.zRot;
        }
        return result;
    }

    /**
     * Restores the model parts to the base remembered for this model, so the mixer's offsets never
     * accumulate on the persistent model parts.
     */
    public static void prepare(PlayerModel model) {
        var mc = Minecraft.getInstance();
        if (mc.level != level) {
            STATES.clear();
            level = mc.level;
        }
        // The base is consumed, so a second prepare without a new rememberBase leaves the parts
        // untouched.
        float[] base = BASES.remove(model);
        if (base == null) return;
        int i = 0;
        for (ModelPart part : parts(model)) {
            part.x = base[i++];
            part.y = base[i++];
            part.z = base[i++];
            part.xRot = base[i++];
            part.yRot = base[i++];
            part.zRot = base[i++];
        }
    }

    /** Remembers the vanilla pose of this model so the next {@link #prepare} can restore it. */
    public static void rememberBase(PlayerModel model, float[] vanilla) { BASES.put(model, vanilla.clone()); }

    /** {@code desired - vanilla} is treated as a body-local residual, never as an additional world pose. */
    public static void apply(Player player, PlayerModel model, float[] vanilla, boolean active, float partial) {
        var mc = Minecraft.getInstance();
        if (mc.level != level) {
            STATES.clear();
            level = mc.level;
        }
        if (mc.level == null) return;
        double now = mc.level.getGameTime() + (double) partial;

        State state = STATES.get(player.getUUID());
        // With no state and no activity there is nothing to ease out.
        if (state == null && !active) return;
        // A new entity id or a teleport-scale position jump starts a fresh state instead of springing
        // across the distance.
        if (state == null || state.entityId != player.getId()
            || state.position != null
                && Math.pow(player.getX() - state.position.x, 2)
                    + Math.pow(player.getY() - state.position.y, 2)
                    + Math.pow(player.getZ() - state.position.z, 2)
                    > 256.0) {
            // A replaced state starts with lastActive at 0. If it is not active, it is dropped
            // right away below.
            state = new State();
            state.entityId = player.getId();
            // Starting 0.25 ticks behind gives the first spring step a dt of 0.25 instead of zero.
            state.time = now - 0.25;
            // At most 128 players are kept. The oldest inserted entry is evicted first.
            if (STATES.size() >= 128) STATES.remove(STATES.keySet().iterator().next());
            STATES.put(player.getUUID(), state);
        }
        if (active) state.lastActive = now;
        if (!active && now - state.lastActive > 7) {
            // Entries inactive for more than 7 ticks are dropped.
            STATES.remove(player.getUUID());
            return;
        }

        float[] desired = capture(model);
        // dt is capped at 2 ticks so a long gap between frames does not make one huge spring step.
        double dt = Math.clamp(now - state.time, 0, 2);
        if (now < state.time) {
            // The clock moved backwards, so this entry's history is discarded.
            STATES.remove(player.getUUID());
            return;
        }
        // The spring is stiffer while the cast is active and softer while releasing back to
        // vanilla.
        double omega = active ? 4.2 : 2.6;
        for (int i = 0; i < 36; i++) {
            // For example, a rotational residual of 6.1 rad wraps to about -0.18 rad, so the part
            // turns the short way.
            double target = desired[i] - vanilla[i];
            // Rotational residuals wrap to the short arc; positional residuals are left as they are.
            if (i % 6 >= 3) target = Math.atan2(Math.sin(target), Math.cos(target));
            AnimationKinematics.Spring spring =
                AnimationKinematics.spring(state.value[i], state.velocity[i], target, dt, omega);
            state.value[i] = spring.position();
            state.velocity[i] = spring.velocity();
        }
        int i = 0;
        for (ModelPart part : parts(model)) {
            // The parts end as vanilla plus the spring offset. The captured desired pose is only
            // reached as the spring settles.
            part.x = vanilla[i] + (float) state.value[i++];
            part.y = vanilla[i] + (float) state.value[i++];
            part.z = vanilla[i] + (float) state.value[i++];
            part.xRot = vanilla[i] + (float) state.value[i++];
            part.yRot = vanilla[i] + (float) state.value[i++];
            part.zRot = vanilla[i] + (float) state.value[i++];
        }
        // Time and position advance only after a completed step. Early returns leave them as they
        // were.
        state.time = now;
        state.position = new Vec3Position(player.getX(), player.getY(), player.getZ());
    }
}
