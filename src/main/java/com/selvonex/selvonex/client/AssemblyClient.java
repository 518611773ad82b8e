/*
 * Keeps client-side state for assembled body parts and draws and poses them. receive turns server
 * state packets into per-entity views, and when a form changes the old one is kept for a few ticks
 * as a retiring layer that animates out. Each client tick expires stale views, advances smoothed
 * guard, rotor and wheel motion for every player in the level, and sends the local player's
 * control bits to the server. Mouse, interaction-key and movement events are intercepted while
 * forms are active. First-person hand events and a registered player render layer draw the parts,
 * retiring layers before the live view. All state sits in static maps keyed by entity id, which
 * are cleared whenever the client level object changes; most entry points call checkWorld first.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.selvonex.selvonex.AssemblyPacket;
import com.selvonex.selvonex.AssemblyRuntime;
import com.selvonex.selvonex.ClientTimeState;
import com.selvonex.selvonex.PowerSettings;
import com.selvonex.selvonex.fabric.client.CollectorBufferSource;
import com.selvonex.selvonex.fabric.client.MultiBufferSource;
import com.selvonex.selvonex.fabric.compat.api.distmarker.Dist;
import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.ClientTickEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.InputEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.MovementInputUpdateEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.RenderHandEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class AssemblyClient {
    /**
     * Per-entity snapshot built from the latest state packet, or frozen at a form change for a
     * retiring layer. left and right hold the tick a strike started plus 9, so age(left - 9) is
     * the time into the swing; 0 means no strike. expires is the tick after which tick() drops the
     * view. The *Born fields mark when each form or pose began. released is -1 while live and the
     * release tick once retiring. leftBlock and rightBlock default to -20 so shield kicks read as
     * long past.
     */
    private record View(AssemblyRuntime.Form leftHand, AssemblyRuntime.Form rightHand,
                        AssemblyRuntime.Form movement, int shields,
                        long left, long right, long expires, long leftBorn, long rightBorn, long moveBorn, long poseBorn,
                        int gesture, int posture, float heading, float previousHeading, int steer, long sampled,
                        long released, int entity, float leftReach, float rightReach, long leftBlock, long rightBlock) {
        /**
         * Selects the form for one side; true means the left hand.
         */
        AssemblyRuntime.Form hand(boolean left) {
            return left ? leftHand : rightHand;
        }

        boolean hasHands() {
            return leftHand != AssemblyRuntime.Form.NONE || rightHand != AssemblyRuntime.Form.NONE;
        }

        /**
         * Copies this view as a fading layer that keeps only the forms passed in; receive passes
         * NONE for forms that did not change. Expiry moves to 13 ticks after now, and released
         * becomes now so draw() can count the build value down. All timing fields are carried
         * over, so a strike in flight keeps animating while it retires.
         */
        View retiring(AssemblyRuntime.Form keptLeft, AssemblyRuntime.Form keptRight, AssemblyRuntime.Form keptMovement,
                      long now) {
            return new View(keptLeft, keptRight, keptMovement, shields,
                    left, right, now + 13, leftBorn, rightBorn, moveBorn, poseBorn, gesture,
                    posture, heading, previousHeading, steer, sampled, now, entity,
                    leftReach, rightReach, leftBlock, rightBlock);
        }
    }

    /**
     * Live views keyed by entity id. An entry stays until its expires tick passes or until a
     * packet arrives with all three forms NONE.
     */
    private static final Map<Integer, View> VIEWS = new HashMap<>();
    /**
     * Per-entity queue of retiring snapshots, oldest first. receive() caps it at four by dropping
     * the head, and tick() prunes expired layers and empty queues.
     */
    private static final Map<Integer, ArrayDeque<View>> RETIRING = new HashMap<>();
    /**
     * Shield raise amounts per side for the previous and the current tick, so renderers can
     * interpolate with the partial tick.
     */
    private record Guards(float previousLeft, float left, float previousRight, float right) {
    }

    /**
     * Guard state per entity. It is kept while a live or retiring view exists and is removed once
     * no shield is present and both sides have reached zero.
     */
    private static final Map<Integer, Guards> GUARDS = new HashMap<>();
    /**
     * Wheel state per entity: the last sampled position, the roll angle in degrees, the smoothed
     * steer and the smoothed forward speed, each with its previous-tick value for partial-tick
     * interpolation.
     */
    private record WheelMotion(Vec3 position, float previous, float angle,
                               float previousSteer, float steer, float previousSpeed, float speed) {
    }

    private static final Map<Integer, WheelMotion> WHEEL_MOTION = new HashMap<>();
    /**
     * Wing rotor spin angle and per-tick speed in degrees, plus smoothed pitch and bank tilt, each
     * with its previous value for interpolation.
     */
    private record RotorMotion(float previous, float angle, float speed,
                               float previousPitch, float pitch, float previousBank, float bank) {
    }

    private static final Map<Integer, RotorMotion> ROTOR_MOTION = new HashMap<>();
    /**
     * Cached enum values. Packet form indices are bounds-checked against this length before
     * indexing.
     */
    private static final AssemblyRuntime.Form[] FORMS = AssemblyRuntime.Form.values();
    /**
     * The level the maps belong to. Comparing by reference lets checkWorld detect a world change
     * or a disconnect.
     */
    private static ClientLevel level;
    /**
     * Last control bits sent to the server, used to send only on change plus a periodic resend.
     */
    private static int lastControls;
    /**
     * Counts ticks on which the controls were unchanged; every fourth one triggers a resend.
     */
    private static int ticks;
    /**
     * Held shield bits from the mouse: 0x40 for button 0 (left hand) and 0x80 for button 1 (right
     * hand).
     */
    private static int mouseButtons;

    private AssemblyClient() {
    }

    /**
     * Resets all per-world state when the client's level object differs from the cached one,
     * including changes to or from null. This keeps entity ids from a previous world from matching
     * stale entries.
     */
    private static void checkWorld(Minecraft mc) {
        if (mc.level == level) {
            return;
        }
        level = mc.level;
        VIEWS.clear();
        RETIRING.clear();
        WHEEL_MOTION.clear();
        ROTOR_MOTION.clear();
        GUARDS.clear();
        mouseButtons = 0;
        lastControls = 0;
    }

    /**
     * Applies one state packet. Each side compares its form with the previous view. A changed form
     * restarts its born time and clears strike, reach and block timing, while an unchanged form
     * keeps them. action 1 or 2 starts a left or right strike with the packet's reach, 8 or 11 a
     * left or right shield block, and any other value of 3 or more a movement gesture. Every
     * packet pushes expiry 35 ticks ahead, so a view vanishes unless it is refreshed.
     */
    public static void receive(AssemblyPacket.State packet) {
        Minecraft mc = Minecraft.getInstance();
        checkWorld(mc);
        // An out-of-range form index drops the whole packet instead of failing on the array
        // access.
        if (level == null || packet.leftHand() >= FORMS.length || packet.rightHand() >= FORMS.length
                || packet.movement() >= FORMS.length) {
            return;
        }
        long now = level.getGameTime();
        View old = VIEWS.get(packet.entity());
        AssemblyRuntime.Form left = FORMS[packet.leftHand()];
        AssemblyRuntime.Form right = FORMS[packet.rightHand()];
        AssemblyRuntime.Form movement = FORMS[packet.movement()];
        boolean leftChanged = old == null || old.leftHand != left;
        boolean rightChanged = old == null || old.rightHand != right;
        boolean moveChanged = old == null || old.movement != movement;
        // When a hand form of the local player changes, that hand's held shield bit is cleared, so
        // a press begun on the old form does not carry over.
        if (mc.player != null && packet.entity() == mc.player.getId()) {
            if (leftChanged) {
                mouseButtons &= ~0x40;
            }
            if (rightChanged) {
                mouseButtons &= ~0x80;
            }
        }
        // Only forms that actually changed are copied into the retiring layer. Unchanged ones
        // become NONE, so they are not drawn twice alongside the live view.
        if (old != null && PowerSettings.b("global.gameplay.animations_enabled")) {
            AssemblyRuntime.Form retiringLeft = leftChanged ? old.leftHand : AssemblyRuntime.Form.NONE;
            AssemblyRuntime.Form retiringRight = rightChanged ? old.rightHand : AssemblyRuntime.Form.NONE;
            AssemblyRuntime.Form retiringMove = moveChanged ? old.movement : AssemblyRuntime.Form.NONE;
            if (retiringLeft != AssemblyRuntime.Form.NONE || retiringRight != AssemblyRuntime.Form.NONE
                || retiringMove != AssemblyRuntime.Form.NONE) {
                ArrayDeque<View> layers = RETIRING.computeIfAbsent(packet.entity(), id -> new ArrayDeque<>());
                // Cap of four layers: a fifth change in quick succession drops the oldest
                // fade-out.
                if (layers.size() == 4) {
                    layers.removeFirst();
                }
                layers.addLast(old.retiring(retiringLeft, retiringRight, retiringMove, now));
            }
        }
        // With all three forms NONE the live view is removed, but any retiring layer pushed above
        // still fades out.
        if (left == AssemblyRuntime.Form.NONE && right == AssemblyRuntime.Form.NONE
                && movement == AssemblyRuntime.Form.NONE) {
            VIEWS.remove(packet.entity());
            return;
        }
        // Worked left strike: a packet at tick 100 with action 1 gives left = 109, so at tick 103
        // with partial 0.5 age(left - 9) is 3.5, and the swing animates while that age is in [0,
        // 9). The old heading becomes previousHeading so wheelHeading can ease from it; on a
        // movement change both headings take the new value, so nothing swings. Block ticks reset
        // to -20 on a form change.
        VIEWS.put(packet.entity(), new View(left, right, movement, packet.shields(),
                packet.action() == 1 ? now + 9 : leftChanged ? 0 : old.left,
                packet.action() == 2 ? now + 9 : rightChanged ? 0 : old.right, now + 35,
                leftChanged ? now : old.leftBorn, rightChanged ? now : old.rightBorn, moveChanged ? now : old.moveBorn,
                moveChanged || mobilityGesture(packet.action()) ? now : old.poseBorn,
                mobilityGesture(packet.action()) ? packet.action() : moveChanged ? 0 : old.gesture,
                packet.posture(),
                packet.heading(), moveChanged ? packet.heading() : old.heading, packet.steer(), now, -1,
                packet.entity(),
                packet.action() == 1 ? packet.reach() : leftChanged ? 0 : old.leftReach,
                packet.action() == 2 ? packet.reach() : rightChanged ? 0 : old.rightReach,
                packet.action() == 8 ? now : leftChanged ? -20 : old.leftBlock,
                packet.action() == 11 ? now : rightChanged ? -20 : old.rightBlock));
    }

    /**
     * Actions of 3 or more count as pose gestures, except 8 and 11, which are shield blocks; 1 and
     * 2 are strikes. A gesture restarts poseBorn.
     */
    private static boolean mobilityGesture(int action) {
        return action >= 3 && action != 8 && action != 11;
    }

    /**
     * Returns the local player's live view, or null when there is no player or no view.
     */
    private static View local(Minecraft mc) {
        checkWorld(mc);
        return mc.player == null ? null : VIEWS.get(mc.player.getId());
    }

    /**
     * Packs input into bits: 1 forward, 2 back, 4 left, 8 right, 16 jump, 32 sneak, plus the held
     * mouse bits 0x40 and 0x80, each only for a hand currently in SHIELDS form. It returns 0 with
     * no view, an open screen, an inactive window or frozen time.
     */
    private static int controls(Minecraft mc, View view) {
        if (view == null || mc.gui.screen() != null || !mc.isWindowActive() || ClientTimeState.isFrozen()) {
            return 0;
        }
        Options keys = mc.options;
        return (keys.keyUp.isDown() ? 1 : 0)
                | (keys.keyDown.isDown() ? 2 : 0)
                | (keys.keyLeft.isDown() ? 4 : 0)
                | (keys.keyRight.isDown() ? 8 : 0)
                | (keys.keyJump.isDown() ? 16 : 0)
                | (keys.keyShift.isDown() ? 32 : 0)
                | (view.leftHand == AssemblyRuntime.Form.SHIELDS ? mouseButtons & 0x40 : 0)
                | (view.rightHand == AssemblyRuntime.Form.SHIELDS ? mouseButtons & 0x80 : 0);
    }

    /**
     * Per-tick upkeep, in a fixed order. Views and retiring layers expire first, then the motion
     * and guard maps are pruned against them. Next each player's guard, rotor and wheel state
     * advances, and finally the local control bits go to the server.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        View view = local(mc);
        if (level == null) {
            return;
        }
        // Live views use a strict comparison and survive their expires tick; retiring layers are
        // removed on it.
        VIEWS.values().removeIf(state -> state.expires < level.getGameTime());
        RETIRING.values().removeIf(layers -> {
            layers.removeIf(state -> state.expires <= level.getGameTime());
            return layers.isEmpty();
        });
        // Wheel and guard state outlive the live view while retiring layers remain, so fading
        // parts keep their last pose. Rotor state is dropped as soon as the live view goes.
        WHEEL_MOTION.keySet().removeIf(id -> !VIEWS.containsKey(id) && !RETIRING.containsKey(id));
        ROTOR_MOTION.keySet().removeIf(id -> !VIEWS.containsKey(id));
        GUARDS.keySet().removeIf(id -> !VIEWS.containsKey(id) && !RETIRING.containsKey(id));
        for (AbstractClientPlayer player : level.players()) {
            View wheels = VIEWS.get(player.getId());
            updateGuards(player.getId(), wheels);
            // The rotor is powered only with posture 1. If the live view has left wings while
            // rotor state and a retiring layer both remain, the rotor keeps updating unpowered, so
            // the fading wings spin down.
            if (wheels != null && wheels.movement == AssemblyRuntime.Form.WINGS) {
                updateRotor(player, wheels.posture == 1);
            } else if (RETIRING.containsKey(player.getId()) && ROTOR_MOTION.containsKey(player.getId())) {
                updateRotor(player, false);
            } else {
                ROTOR_MOTION.remove(player.getId());
            }
            if (wheels != null && wheels.movement == AssemblyRuntime.Form.WHEELS) {
                Vec3 position = player.position();
                WheelMotion old = WHEEL_MOTION.get(player.getId());
                // The angle is reduced modulo 360 each tick so it stays bounded, and last and next
                // stay one step apart for interpolation.
                float last = old == null ? 0.0F : old.angle % 360.0F;
                Vec3 direction = Vec3.directionFromRotation(0.0F, wheels.heading);
                // Distance is the tick's displacement projected onto the wheel heading. Sideways
                // motion therefore does not roll the wheel, and reversing gives a negative value.
                double distance = old == null ? 0.0 : position.subtract(old.position).dot(direction);
                // Rolling radius is 0.31: moving 0.31 blocks forward turns the wheel one radian,
                // about 57.3 degrees. A jump of more than 2 blocks in one tick counts as a
                // teleport, with no roll and a speed target of 0.
                float next = Math.abs(distance) > 2.0 ? last : last + (float) Math.toDegrees(distance / 0.31);
                float lastSteer = old == null ? 0.0F : old.steer;
                // Steer and speed are low-pass filtered with factors 0.46 and 0.36 per tick. A
                // steer step from 0 to 1 reads 0.46 after one tick and about 0.71 after two.
                float steer = Mth.lerp(0.46F, lastSteer, wheels.steer);
                float lastSpeed = old == null ? 0.0F : old.speed;
                float speed = Mth.lerp(0.36F, lastSpeed,
                        Math.abs(distance) > 2.0 ? 0.0F : (float) distance);
                WHEEL_MOTION.put(player.getId(), new WheelMotion(position, last, next, lastSteer, steer,
                        lastSpeed, speed));
            } else {
                // Off wheels but still retiring, the wheel is frozen: previous equals current, so
                // interpolation shows no motion. Its position keeps tracking, so a later return to
                // wheels measures distance from a fresh point. With no retiring layers the state
                // is dropped.
                WheelMotion old = WHEEL_MOTION.get(player.getId());
                if (!RETIRING.containsKey(player.getId())) {
                    WHEEL_MOTION.remove(player.getId());
                } else if (old != null) {
                    WHEEL_MOTION.put(player.getId(), new WheelMotion(player.position(), old.angle,
                            old.angle, old.steer, old.steer, old.speed, old.speed));
                }
            }
        }
        // With animations off, fade-out layers are discarded every tick; receive() also skips
        // creating them then.
        if (!PowerSettings.b("global.gameplay.animations_enabled")) {
            RETIRING.clear();
        }
        // With no local view, held buttons and the last sent bits are cleared so the next view
        // starts from a clean comparison. No packet is sent in this case.
        if (view == null) {
            mouseButtons = 0;
            lastControls = 0;
            return;
        }
        // Losing focus or opening a screen clears held shield buttons, so their bits drop out of
        // the next controls.
        if (!mc.isWindowActive() || mc.gui.screen() != null) {
            mouseButtons = 0;
        }
        int flags = controls(mc, view);
        // Any change is sent at once. Because of the short-circuit, ticks only advances on
        // unchanged ticks, and every fourth such tick resends the same bits.
        if (flags != lastControls || ++ticks % 4 == 0) {
            PacketDistributor.sendToServer(new AssemblyPacket.Input(flags, 0));
            lastControls = flags;
        }
    }

    /**
     * Advances one entity's guard pair; nothing is stored for entities that never had shields.
     * After the shields go, both values ease toward 0. The entry is removed only on the tick after
     * both stored values already were 0, so the last interpolation down to 0 still renders.
     */
    private static void updateGuards(int entity, View view) {
        Guards previous = GUARDS.get(entity);
        // shields is false for a null view, which keeps the view.shields reads below from running
        // on null.
        boolean shields = view != null && (view.leftHand == AssemblyRuntime.Form.SHIELDS
                || view.rightHand == AssemblyRuntime.Form.SHIELDS);
        if (!shields && previous == null) {
            return;
        }
        float left = previous == null ? 0.0F : previous.left;
        float right = previous == null ? 0.0F : previous.right;
        // Bit 1 of view.shields raises the left guard and bit 2 the right.
        float nextLeft = guardStep(left, shields && (view.shields & 1) != 0);
        float nextRight = guardStep(right, shields && (view.shields & 2) != 0);
        if (!shields && left == 0.0F && right == 0.0F) {
            GUARDS.remove(entity);
        } else {
            GUARDS.put(entity, new Guards(left, nextLeft, right, nextRight));
        }
    }

    /**
     * Moves current toward 1 when raised and toward 0 otherwise, by 0.53 of the gap when raising
     * or 0.37 when lowering, snapping once within 0.015. Raising from 0 gives 0.53, 0.779, then
     * 0.896; lowering from 1 gives 0.63, then 0.397.
     */
    private static float guardStep(float current, boolean raised) {
        float target = raised ? 1.0F : 0.0F;
        return Math.abs(target - current) < 0.015F ? target : current + (target - current) * (raised ? 0.53F : 0.37F);
    }

    /**
     * Advances one player's rotor. Speed eases toward 72 degrees per tick while powered and
     * airborne (factor 0.24) and toward 0 while airborne and unpowered (factor 0.3). Touching the
     * ground stops it at once. Pitch and bank come from the last tick's velocity relative to body
     * yaw and are eased with factor 0.36.
     */
    private static void updateRotor(Player player, boolean powered) {
        RotorMotion old = ROTOR_MOTION.get(player.getId());
        float last = old == null ? 0.0F : old.angle % 360.0F;
        float lastSpeed = old == null ? 0.0F : old.speed;
        float lastPitch = old == null ? 0.0F : old.pitch;
        float lastBank = old == null ? 0.0F : old.bank;
        boolean flying = powered && !player.onGround();
        float speed = player.onGround() ? 0.0F : Mth.lerp(flying ? 0.24F : 0.3F, lastSpeed, flying ? 72.0F : 0.0F);
        // Velocity is this tick's displacement from the previous-tick position, in blocks per
        // tick.
        Vec3 velocity = player.position().subtract(player.xo, player.yo, player.zo);
        Vec3 forward = Vec3.directionFromRotation(0.0F, player.yBodyRot);
        double along = velocity.dot(forward);
        // forward crossed with up gives the horizontal sideways axis, so across measures lateral
        // drift.
        double across = velocity.dot(forward.cross(new Vec3(0.0, 1.0, 0.0)));
        // Worked pitch: moving forward 0.5 blocks per tick with no vertical motion gives -8
        // degrees, and climbing adds a further negative term. The clamp is asymmetric, from -16 to
        // 13. Bank is 23 degrees per block of sideways motion, clamped to ±16.
        float pitch = flying ? Mth.clamp((float) (-along * 16.0 - velocity.y * 11.0), -16.0F, 13.0F) : 0.0F;
        float bank = flying ? Mth.clamp((float) (across * 23.0), -16.0F, 16.0F) : 0.0F;
        ROTOR_MOTION.put(player.getId(), new RotorMotion(last, last + speed, speed,
                lastPitch, Mth.lerp(0.36F, lastPitch, pitch), lastBank, Mth.lerp(0.36F, lastBank, bank)));
    }

    /**
     * Button 0 drives the left hand (bit 64) and button 1 the right (bit 128). Other buttons go
     * only to selection.
     */
    @SubscribeEvent
    public static void click(InputEvent.MouseButton.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        int button = event.getButton();
        boolean pressed = event.getAction() == 1;
        boolean left = button == 0;
        if (left || button == 1) {
            int mask = left ? 64 : 128;
            View view = local(mc);
            // A release always clears its held shield bit and, when a view exists, reports the new
            // bits with hand 0 at once. This happens before selection handling can cancel the
            // event, so the release always reaches the server.
            if (!pressed && (mouseButtons & mask) != 0) {
                mouseButtons &= ~mask;
                if (view != null) {
                    sendControls(mc, view, 0);
                }
            }
            // Selection gets the event first; when it consumes it, no hand action happens.
            if (AssemblySelection.mouse(mc, button, pressed)) {
                event.setCanceled(true);
                return;
            }
            // Vanilla handling is left alone when there are no hand forms, a screen is open or the
            // cursor is free. Otherwise both press and release are cancelled, so vanilla attacks
            // and uses do not fire.
            if (view == null || !view.hasHands() || mc.gui.screen() != null || !mc.mouseHandler.isMouseGrabbed()) {
                return;
            }
            event.setCanceled(true);
            if (!pressed || ClientTimeState.isFrozen()) {
                return;
            }
            AssemblyRuntime.Form form = view.hand(left);
            // Shields are held rather than fired: the bit stays set until release and goes out
            // with hand 0. Other forms send hand 1 for left or 2 for right as a one-shot trigger.
            if (form == AssemblyRuntime.Form.SHIELDS) {
                mouseButtons |= mask;
            }
            if (form != AssemblyRuntime.Form.NONE) {
                sendControls(mc, view, form == AssemblyRuntime.Form.SHIELDS ? 0 : left ? 1 : 2);
            }
        } else if (AssemblySelection.mouse(mc, button, pressed)) {
            event.setCanceled(true);
        }
    }

    /**
     * Recomputes the full control bits, records them as last sent so tick() does not send a
     * duplicate, and attaches the hand trigger.
     */
    private static void sendControls(Minecraft mc, View view, int hand) {
        lastControls = controls(mc, view);
        PacketDistributor.sendToServer(new AssemblyPacket.Input(lastControls, hand));
    }

    /**
     * Cancels vanilla interaction-key actions, without a swing, while a selection is active or the
     * local player has hand forms.
     */
    @SubscribeEvent
    public static void suppressVanilla(InputEvent.InteractionKeyMappingTriggered event) {
        View view = local(Minecraft.getInstance());
        if (AssemblySelection.selecting() || (view != null && view.hasHands())) {
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    /**
     * Adjusts local movement input while a movement form is active, except in water or lava or
     * while riding. Wheels zero the forward and strafe impulses. Jumping is removed for every form
     * except wings, and for wings as well while posture is 1.
     */
    @SubscribeEvent
    public static void movement(MovementInputUpdateEvent event) {
        Minecraft mc = Minecraft.getInstance();
        View view = local(mc);
        if (view == null || view.movement == AssemblyRuntime.Form.NONE || mc.player.isInWater()
                || mc.player.isInLava() || mc.player.isPassenger()) {
            return;
        }
        MovementInputUpdateEvent.MutableInput input = event.getInput();
        if (view.movement == AssemblyRuntime.Form.WHEELS) {
            input.forwardImpulse = 0.0F;
            input.leftImpulse = 0.0F;
        }
        if (view.movement != AssemblyRuntime.Form.WINGS || view.posture == 1) {
            input.jumping = false;
        }
    }

    /**
     * Hand render hook, called once per hand. Parts are drawn only during the main-hand call so
     * they appear once per frame, retiring layers first and the live view last. Both hand calls
     * are cancelled while the live view has hand forms or wheels, which hides the vanilla arms.
     */
    @SubscribeEvent
    public static void firstPerson(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        View view = local(mc);
        if (mc.player == null) {
            return;
        }
        if (event.getHand() == InteractionHand.MAIN_HAND) {
            ArrayDeque<View> retiring = RETIRING.get(mc.player.getId());
            if (retiring != null) {
                for (View layer : retiring) {
                    firstPersonParts(event, layer);
                }
            }
            if (view != null) {
                firstPersonParts(event, view);
            }
        }
        if (view != null && (view.hasHands() || view.movement == AssemblyRuntime.Form.WHEELS)) {
            event.setCanceled(true);
        }
    }

    /**
     * Draws one view's first-person parts: the wheel dash in front of the camera, the legs when
     * looking down, then each hand form.
     */
    private static void firstPersonParts(RenderHandEvent event, View view) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getHand() == InteractionHand.MAIN_HAND && view.movement == AssemblyRuntime.Form.WHEELS) {
            PoseStack pose = event.getPoseStack();
            pose.pushPose();
            float partial = event.getPartialTick();
            // The dash only partly follows the wheel heading. The yaw difference is wrapped,
            // clamped to ±26 degrees and scaled by 0.43, so it turns at most about 11.2 degrees.
            float yaw = Mth.wrapDegrees(wheelHeading(view, partial) - mc.player.getYRot());
            // build is the movement form's age in ticks, or a fixed 20 with animations off. For a
            // retiring view the time since release is subtracted, so build falls as the view
            // fades.
            float build = PowerSettings.b("global.gameplay.animations_enabled")
                    ? age(view.moveBorn, partial) : 20.0F;
            float release = view.released < 0 ? -1.0F : age(view.released, partial);
            if (release >= 0.0F) {
                build -= release;
            }
            float steer = PowerSettings.b("global.gameplay.animations_enabled")
                    ? wheelSteer(view, partial) : 0.0F;
            float landing = PowerSettings.b("global.gameplay.animations_enabled")
                    ? wheelLanding(view, partial) : 0.0F;
            float takeoff = PowerSettings.b("global.gameplay.animations_enabled")
                    ? wheelTakeoff(view, partial) : 0.0F;
            float rumble = PowerSettings.b("global.gameplay.animations_enabled")
                    ? wheelRumble(view, partial) : 0.0F;
            // Landing sinks the dash and takeoff lifts it, rumble adds a small vertical shake, and
            // steering rolls it by 6 degrees per unit of steer.
            pose.translate(0.0, -0.53 - 0.1F * landing + 0.025F * takeoff + rumble, -1.34);
            pose.rotate(Axis.YP.rotationDegrees(Mth.clamp(-yaw, -26.0F, 26.0F) * 0.43F));
            pose.rotate(Axis.ZP.rotationDegrees(-steer * 6.0F));
            pose.rotate(Axis.XP.rotationDegrees(-9.0F - 5.0F * landing + 7.0F * takeoff));
            pose.scale(0.71F, 0.71F, 0.71F);
            AssemblyMeshes.drawDash(pose, event.getMultiBufferSource(), event.getPackedLight(), build, release, steer);
            pose.popPose();
        }
        // Legs are drawn only when pitch exceeds 20 degrees; side -1 and 1 place one leg 0.17 to
        // each side.
        if (view.movement == AssemblyRuntime.Form.LEGS && mc.player.getXRot() > 20.0F) {
            float partial = event.getPartialTick();
            for (int side : new int[] {-1, 1}) {
                PoseStack pose = event.getPoseStack();
                pose.pushPose();
                // Compression lifts each leg by 0.055 per unit.
                float pressure = PowerSettings.b("global.gameplay.animations_enabled")
                        ? legCompression(view, partial) : 0.0F;
                pose.translate(side * 0.17, -0.72 + 0.055F * pressure, -1.12);
                pose.rotate(Axis.XP.rotationDegrees(-40.0F));
                mobilityMotion(view, partial, pose);
                draw(AssemblyRuntime.Form.LEGS, pose, event.getMultiBufferSource(), event.getPackedLight(), view, partial,
                        side, true);
                pose.popPose();
            }
        }
        if (view.leftHand != AssemblyRuntime.Form.NONE) {
            firstPersonHand(event, view, true);
        }
        if (view.rightHand != AssemblyRuntime.Form.NONE) {
            firstPersonHand(event, view, false);
        }
    }

    /**
     * True when the local player's wings should take over the jump key: a wings view exists and
     * the player is not a spectator, in water or lava, riding, in frozen time or flying by
     * ability.
     */
    public static boolean wingFlightHandlesJump() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || player.isSpectator() || player.isInWater() || player.isInLava()
                || player.isPassenger() || ClientTimeState.isFrozen() || player.getAbilities().flying) {
            return false;
        }
        View view = local(mc);
        return view != null && view.movement == AssemblyRuntime.Form.WINGS;
    }

    /**
     * True only for the local player, and only while its wings view has posture 1.
     */
    public static boolean flyingLocal(Entity entity) {
        Minecraft mc = Minecraft.getInstance();
        if (entity != mc.player) {
            return false;
        }
        View view = local(mc);
        return view != null && view.movement == AssemblyRuntime.Form.WINGS && view.posture == 1;
    }

    /**
     * True for the local player on wheels while out of water and lava; unlike movement(), riding
     * another entity does not rule it out.
     */
    public static boolean ridingLocal(Entity entity) {
        Minecraft mc = Minecraft.getInstance();
        View view = local(mc);
        return entity == mc.player && view != null && view.movement == AssemblyRuntime.Form.WHEELS
                && !mc.player.isInWater() && !mc.player.isInLava();
    }

    /**
     * Whether the entity's live view has any hand form; retiring layers do not count.
     */
    public static boolean replacesHeldItems(int entity) {
        checkWorld(Minecraft.getInstance());
        View view = VIEWS.get(entity);
        return view != null && view.hasHands();
    }

    /**
     * Overrides the model's arm rotations for live hand forms. Only the live view is consulted, so
     * a retiring hand stops posing the arm at once. This method does not call checkWorld itself.
     */
    static void poseStrike(Player player, PlayerModel model, float partial) {
        View view = VIEWS.get(player.getId());
        if (view == null || !view.hasHands()) {
            return;
        }
        poseHand(model.leftArm, player.getXRot(), view, true, partial);
        poseHand(model.rightArm, player.getXRot(), view, false, partial);
    }

    /**
     * Model side is +1 for the left arm and -1 for the right, the opposite sign of the side passed
     * to draw().
     */
    private static void poseHand(ModelPart arm, float pitch, View view, boolean left, float partial) {
        // time is ticks since the strike began. After a form change left and right are 0, so time
        // is large.
        float time = age((left ? view.left : view.right) - 9, partial);
        int side = left ? 1 : -1;
        switch (view.hand(left)) {
            case BLADES -> bladeArm(arm, pitch, time, side,
                    left ? view.leftReach : view.rightReach);
            case FISTS -> fistArm(arm, pitch, time, side);
            case CANNONS -> cannonArm(arm, pitch, time, side);
            case SHIELDS -> shieldArm(arm, view, left, partial);
            default -> {
            }
        }
    }

    /**
     * The cannon pose applies only for t in [0, 9). aim is 1 minus ramp of a value that is 0 at t
     * = 2.1 and 1 at t = 8.6; as that value grows, the arm blends back from the look pitch to its
     * model pose. kick subtracts a recoil term.
     */
    private static void cannonArm(ModelPart arm, float pitch, float t, int side) {
        if (t < 0.0F || t >= 9.0F) {
            return;
        }
        float aim = 1.0F - ramp((t - 2.1F) / 6.5F);
        float kick = AssemblyChoreography.cannonKick(t);
        arm.xRot = Mth.lerp(aim, arm.xRot, -1.54F + (float) Math.toRadians(pitch)) - 0.17F * kick;
        arm.yRot = Mth.lerp(aim, arm.yRot, side * 0.09F);
    }

    /**
     * The shield arm blends toward a fixed guard rotation by the brace amount and adds 0.18
     * radians per unit of block kick.
     */
    private static void shieldArm(ModelPart arm, View view, boolean left, float partial) {
        float guard = brace(view, left, partial);
        float side = left ? 1.0F : -1.0F;
        arm.xRot = Mth.lerp(guard, arm.xRot, -1.02F) + 0.18F * shieldKick(view, left, partial);
        arm.yRot = Mth.lerp(guard, arm.yRot, side * 0.24F);
    }

    /**
     * Arm rotation keyframe in radians; lerp blends each axis independently.
     */
    private record BladePose(float pitch, float yaw, float roll) {
        BladePose lerp(float blend, BladePose next) {
            return new BladePose(Mth.lerp(blend, pitch, next.pitch), Mth.lerp(blend, yaw, next.yaw),
                    Mth.lerp(blend, roll, next.roll));
        }

        void apply(ModelPart arm) {
            arm.setRotation(pitch, yaw, roll);
        }
    }

    /**
     * Four-phase swing over t in (0, 9): rest to windup until 1.4, windup to contact until 3.0,
     * contact to follow-through until 5.0, then back to rest until 9.0. rest is the arm's current
     * rotation, so the swing starts and ends wherever the model placed the arm. Each segment feeds
     * its own 0-to-1 fraction to ramp.
     */
    private static void bladeArm(ModelPart arm, float lookPitch, float t, int side, float reach) {
        if (t <= 0.0F || t >= 9.0F) {
            return;
        }
        float pitch = (float) Math.toRadians(lookPitch);
        BladePose rest = new BladePose(arm.xRot, arm.yRot, arm.zRot);
        BladePose windup = new BladePose(-1.8F + pitch * 0.55F, -0.98F * side, 0.17F * side);
        // Contact yaw is atan2(0.31, reach), with reach floored at 0.65. Reach 2.0 gives about
        // 0.154 rad, and any reach under 0.65 gives about 0.445 rad.
        BladePose contact = new BladePose(-1.57F + pitch,
                (float) Math.atan2(0.31F, Math.max(0.65F, reach)) * side, 0.0F);
        BladePose follow = new BladePose(-0.92F + pitch * 0.65F, 0.76F * side, -0.18F * side);
        BladePose current;
        if (t < 1.4F) {
            current = rest.lerp(ramp(t / 1.4F), windup);
        } else if (t < 3.0F) {
            current = windup.lerp(ramp((t - 1.4F) / 1.6F), contact);
        } else if (t < 5.0F) {
            current = contact.lerp(ramp((t - 3.0F) / 2.0F), follow);
        } else {
            current = follow.lerp(ramp((t - 5.0F) / 4.0F), rest);
        }
        current.apply(arm);
    }

    /**
     * The fist pose has no time window of its own; the windup, punch and rebound values at t
     * decide everything. punch blends the arm toward the look pitch and scales roll down in
     * proportion, while windup and rebound add fixed offsets scaled by their curves.
     */
    private static void fistArm(ModelPart arm, float pitch, float t, int side) {
        float coil = AssemblyChoreography.windup(t);
        float force = AssemblyChoreography.punch(t);
        float rebound = AssemblyChoreography.rebound(t);
        arm.xRot = Mth.lerp(force, arm.xRot, -1.52F + (float) Math.toRadians(pitch))
                - 0.22F * coil + 0.21F * rebound;
        arm.yRot = Mth.lerp(force, arm.yRot, side * 0.1F) - side * 0.25F * coil;
        arm.zRot *= 1.0F - force;
    }

    /**
     * Adjusts body, leg and arm angles for the live movement form. It is skipped in water or lava,
     * while riding or while fall flying. Arm changes apply only when no hand form is present.
     */
    static void poseMovement(Player player, PlayerModel model, float partial) {
        checkWorld(Minecraft.getInstance());
        View view = VIEWS.get(player.getId());
        if (view == null || player.isInWater() || player.isInLava()
                || player.isPassenger() || player.isFallFlying()) {
            return;
        }
        switch (view.movement) {
            case WHEELS -> poseRider(view, model, partial);
            case WINGS -> {
                RotorMotion rotor = ROTOR_MOTION.get(view.entity);
                if (rotor == null) {
                    return;
                }
                // load is rotor speed as a fraction of 45 degrees per tick, capped at 1, so the
                // full speed of 72 gives full tilt. Bank is in degrees and is scaled by 0.011
                // before being added to the model's rotation.
                float load = Math.min(1.0F, rotor.speed / 45.0F);
                model.body.xRot += 0.13F * load;
                model.body.zRot += Mth.lerp(partial, rotor.previousBank, rotor.bank) * 0.011F;
                model.leftLeg.xRot += 0.18F * load;
                model.rightLeg.xRot += 0.3F * load;
                if (!view.hasHands()) {
                    model.leftArm.zRot -= 0.17F * load;
                    model.rightArm.zRot += 0.17F * load;
                }
            }
            // Legs bend and the body leans in proportion to compression.
            case LEGS -> {
                float pressure = legCompression(view, partial);
                model.leftLeg.xRot -= 0.31F * pressure;
                model.rightLeg.xRot -= 0.31F * pressure;
                model.body.xRot += 0.22F * pressure;
                if (!view.hasHands()) {
                    model.leftArm.xRot -= 0.36F * pressure;
                    model.rightArm.xRot -= 0.36F * pressure;
                }
            }
            default -> {
            }
        }
    }

    /**
     * Eases into the wheel pose over the first 10 ticks after the movement form appears, as blend
     * ramps from age / 10. Steering rolls the body and turns the arms, landing deepens the lean
     * and takeoff reduces it.
     */
    private static void poseRider(View view, PlayerModel model, float partial) {
        float blend = ramp(age(view.moveBorn, partial) / 10.0F);
        float steer = wheelSteer(view, partial);
        float dip = wheelLanding(view, partial);
        float lift = wheelTakeoff(view, partial);
        model.body.xRot = Mth.lerp(blend, model.body.xRot, 0.22F + 0.21F * dip - 0.08F * lift);
        model.body.zRot -= blend * steer * 0.14F;
        model.leftLeg.xRot = Mth.lerp(blend, model.leftLeg.xRot, -0.52F - 0.12F * dip);
        model.rightLeg.xRot = Mth.lerp(blend, model.rightLeg.xRot, -0.52F - 0.12F * dip);
        model.leftLeg.zRot = Mth.lerp(blend, model.leftLeg.zRot, -0.17F);
        model.rightLeg.zRot = Mth.lerp(blend, model.rightLeg.zRot, 0.17F);
        if (!view.hasHands()) {
            model.leftArm.xRot = Mth.lerp(blend, model.leftArm.xRot, -0.91F + 0.12F * steer - 0.13F * dip);
            model.rightArm.xRot = Mth.lerp(blend, model.rightArm.xRot, -0.91F - 0.12F * steer - 0.13F * dip);
            model.leftArm.yRot = Mth.lerp(blend, model.leftArm.yRot, -0.14F - steer * 0.18F);
            model.rightArm.yRot = Mth.lerp(blend, model.rightArm.yRot, 0.14F - steer * 0.18F);
        }
    }

    /**
     * Places one first-person hand part; side is -1 for left and +1 for right. Blades use their
     * own swing path. Shields move toward the centre, up and forward as brace rises. Other forms
     * use a rest placement that fists pull toward the centre by thrust. The strike extension is
     * applied before the 0.7 scale, so it is measured in unscaled units.
     */
    private static void firstPersonHand(RenderHandEvent event, View view, boolean left) {
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        float partial = event.getPartialTick();
        float brace = brace(view, left, partial);
        float side = left ? -1.0F : 1.0F;
        if (view.hand(left) == AssemblyRuntime.Form.BLADES) {
            firstPersonBlade(view, left, partial, pose);
        } else {
            if (view.hand(left) == AssemblyRuntime.Form.SHIELDS) {
                pose.translate(side * (0.58 - 0.08 * brace), -0.51 + 0.21 * brace, -1.03 - 0.24 * brace);
                pose.rotate(Axis.YP.rotationDegrees(-side * (11.0F + 7.0F * brace)));
                pose.rotate(Axis.XP.rotationDegrees(-10.0F + 6.0F * brace));
                pose.rotate(Axis.ZP.rotationDegrees(side * (18.0F - 11.0F * brace)));
                handMotion(view, left, partial, pose);
            } else {
                float thrust = view.hand(left) == AssemblyRuntime.Form.FISTS
                        ? strikePhase(view, left, partial) : 0.0F;
                pose.translate(side * (0.53 - brace * 0.19 - 0.51 * thrust),
                        -0.34 + brace * 0.14 + 0.08 * thrust, -1.03 - brace * 0.08);
                pose.rotate(Axis.YP.rotationDegrees(-side * (13.0F + brace * 12.0F) * (1.0F - thrust)));
                pose.rotate(Axis.XP.rotationDegrees(view.hand(left) == AssemblyRuntime.Form.SHIELDS ? -5.0F
                        : 12.0F - 7.0F * thrust));
                pose.rotate(Axis.ZP.rotationDegrees(side * 8.0F));
                handMotion(view, left, partial, pose);
            }
        }
        extendStrike(view, left, partial, pose, event.getMultiBufferSource(), event.getPackedLight(), true);
        pose.scale(0.7F, 0.7F, 0.7F);
        draw(view.hand(left), pose, event.getMultiBufferSource(), event.getPackedLight(), view, partial,
                left ? -1.0F : 1.0F, true);
        pose.popPose();
    }

    /**
     * Blade path in first person, built from the windup, cut and follow curves of this hand's
     * swing. With blades on both hands, this blade drops by up to 0.24 while the other hand cuts,
     * less while this hand is itself winding up or cutting. With animations off every curve is 0,
     * leaving the rest placement.
     */
    private static void firstPersonBlade(View view, boolean left, float partial, PoseStack pose) {
        float side = left ? -1.0F : 1.0F;
        float t = age((left ? view.left : view.right) - 9, partial);
        float otherTime = age((left ? view.right : view.left) - 9, partial);
        boolean animation = PowerSettings.b("global.gameplay.animations_enabled");
        float windup = animation ? AssemblyChoreography.windup(t) : 0.0F;
        float cut = animation ? AssemblyChoreography.bladeCut(t) : 0.0F;
        float follow = animation ? AssemblyChoreography.bladeFollow(t) : 0.0F;
        float guard = animation && view.hand(!left) == AssemblyRuntime.Form.BLADES
                ? 0.24F * AssemblyChoreography.bladeCut(otherTime) * (1.0F - Math.max(cut, windup))
                : 0.0F;
        pose.translate(side * (0.46 + 0.17 * windup - 0.49 * cut - 0.15 * follow),
                -0.41 + 0.31 * windup + 0.19 * cut - 0.14 * follow - guard,
                -1.12 + 0.08 * windup - 0.19 * cut + 0.09 * follow);
        pose.rotate(Axis.YP.rotationDegrees(side * (19.0F - 46.0F * windup + 48.0F * cut + 17.0F * follow)));
        pose.rotate(Axis.XP.rotationDegrees(35.0F + 29.0F * windup - 30.0F * cut + 19.0F * follow));
        pose.rotate(Axis.ZP.rotationDegrees(side * (13.0F + 12.0F * windup + 18.0F * cut + 14.0F * follow)));
    }

    /**
     * Registers the player layer on every living-entity renderer that is an avatar renderer.
     */
    public static void registerLayer() {
        LivingEntityRenderLayerRegistrationCallback.EVENT.register((type, renderer, helper, context) -> {
            if (renderer instanceof AvatarRenderer<?> avatar) {
                helper.register(new PlayerLayer(avatar));
            }
        });
    }

    /**
     * Render layer on player renderers that forwards to thirdPerson for entities with live or
     * retiring views.
     */
    private static final class PlayerLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
        PlayerLayer(AvatarRenderer<?> renderer) {
            super((RenderLayerParent) renderer);
        }

        @Override
        public void submit(PoseStack pose, SubmitNodeCollector collector, int light,
                AvatarRenderState state, float yaw, float pitch) {
            Minecraft mc = Minecraft.getInstance();
            AssemblyClient.checkWorld(mc);
            // Skips missing, non-player or invisible entities and any entity with no parts to
            // draw.
            if (AssemblyClient.level == null
                    || !(AssemblyClient.level.getEntity(state.id) instanceof AbstractClientPlayer player)
                    || player.isInvisible()
                    || !AssemblyClient.VIEWS.containsKey(state.id) && !AssemblyClient.RETIRING.containsKey(state.id)) {
                return;
            }
            // Parts go into a buffer source wrapping the submit collector, and submit() is called
            // once all of them are drawn.
            CollectorBufferSource buffer = new CollectorBufferSource(collector);
            // Partial tick is recovered from the render state's age minus the entity's tick count,
            // clamped to [0, 1].
            float partial = Math.clamp(state.ageInTicks - player.tickCount, 0.0F, 1.0F);
            AssemblyClient.thirdPerson(state.id, state.bodyRot, partial,
                    (PlayerModel) (Object) getParentModel(), pose, buffer, light);
            buffer.submit();
        }
    }

    /**
     * Draws retiring layers first and the live view last, the same order as in first person.
     */
    private static void thirdPerson(int entity, float yaw, float partial, PlayerModel model,
                                    PoseStack pose, MultiBufferSource buffer, int light) {
        ArrayDeque<View> retiring = RETIRING.get(entity);
        if (retiring != null) {
            for (View layer : retiring) {
                playerParts(layer, yaw, partial, model, pose, buffer, light);
            }
        }
        View view = VIEWS.get(entity);
        if (view != null) {
            playerParts(view, yaw, partial, model, pose, buffer, light);
        }
    }

    /**
     * Hands follow the model arms. Wheels are rotated from body yaw to the wheel heading. Wings
     * attach to the body and legs to each leg, with the sign of the x offset passed on as the
     * side.
     */
    private static void playerParts(View view, float yaw, float partial, PlayerModel model,
                                    PoseStack pose, MultiBufferSource buffer, int light) {
        if (view.leftHand != AssemblyRuntime.Form.NONE) {
            arm(model.leftArm, true, view, partial, pose, buffer, light);
        }
        if (view.rightHand != AssemblyRuntime.Form.NONE) {
            arm(model.rightArm, false, view, partial, pose, buffer, light);
        }
        switch (view.movement) {
            case WHEELS -> {
                pose.pushPose();
                // The yaw turn pivots 1.501 above the layer origin, and the wheels then drop 0.55
                // from that pivot.
                pose.translate(0.0, 1.501, 0.0);
                pose.rotate(Axis.YP.rotationDegrees(Mth.wrapDegrees(wheelHeading(view, partial) - yaw)));
                pose.translate(0.0, -0.55, 0.0);
                mobilityMotion(view, partial, pose);
                draw(AssemblyRuntime.Form.WHEELS, pose, buffer, light, view, partial, 0.0F, false);
                pose.popPose();
            }
            case WINGS -> attached(model.body, view, partial, pose, buffer, light, 0.0, 0.24, 0.18);
            case LEGS -> {
                attached(model.leftLeg, view, partial, pose, buffer, light, 0.137, 0.28, -0.015);
                attached(model.rightLeg, view, partial, pose, buffer, light, -0.137, 0.28, -0.015);
            }
            default -> {
            }
        }
    }

    /**
     * Follows the model arm's transform. Blades are mounted 0.53 along the arm and turned 90
     * degrees. Other forms tilt with brace and get hand motion plus the third-person strike
     * extension.
     */
    private static void arm(ModelPart arm, boolean left, View view, float partial, PoseStack pose,
                            MultiBufferSource buffer, int light) {
        pose.pushPose();
        arm.translateAndRotate(pose);
        if (view.hand(left) == AssemblyRuntime.Form.BLADES) {
            pose.translate(0.0, 0.53, 0.0);
            pose.rotate(Axis.XP.rotationDegrees(90.0F));
        } else {
            float brace = brace(view, left, partial);
            pose.translate(left ? 0.07 : -0.07, 0.49 - 0.06 * brace, -0.035 - 0.1 * brace);
            pose.rotate(Axis.XP.rotationDegrees(82.0F - 37.0F * brace));
            handMotion(view, left, partial, pose);
            extendStrike(view, left, partial, pose, buffer, light, false);
        }
        draw(view.hand(left), pose, buffer, light, view, partial, left ? -1.0F : 1.0F, false);
        pose.popPose();
    }

    /**
     * Follows the model part's transform, offsets by x, y and z, narrows legs to 0.79 width and
     * applies movement motion. signum(x) gives the side, so wings, with x = 0, use side 0.
     */
    private static void attached(ModelPart part, View view, float partial, PoseStack pose,
                                 MultiBufferSource buffer, int light, double x, double y, double z) {
        pose.pushPose();
        part.translateAndRotate(pose);
        pose.translate(x, y, z);
        if (view.movement == AssemblyRuntime.Form.LEGS) {
            pose.scale(0.79F, 1.0F, 1.0F);
        }
        mobilityMotion(view, partial, pose);
        draw(view.movement, pose, buffer, light, view, partial, (float) Math.signum(x), false);
        pose.popPose();
    }

    /**
     * Ticks elapsed since born plus the partial tick: born 100 at game time 105 with partial 0.25
     * gives 5.25. It needs a non-null level.
     */
    private static float age(long born, float partial) {
        return level.getGameTime() - born + partial;
    }

    /**
     * Easing curve shared with the choreography functions.
     */
    private static float ramp(float value) {
        return AssemblyChoreography.ease(value);
    }

    /**
     * Guard amount from 0 to 1 for one side. It is 0 unless that hand is shields, snaps to the
     * raised bit with animations off, and is otherwise interpolated from GUARDS, or 0 before an
     * entry exists.
     */
    private static float brace(View view, boolean left, float partial) {
        boolean raised = (view.shields & (left ? 1 : 2)) != 0;
        if (view.hand(left) != AssemblyRuntime.Form.SHIELDS) {
            return 0.0F;
        }
        if (!PowerSettings.b("global.gameplay.animations_enabled")) {
            return raised ? 1.0F : 0.0F;
        }
        Guards guards = GUARDS.get(view.entity);
        return guards == null ? 0.0F : left ? Mth.lerp(partial, guards.previousLeft, guards.left)
                : Mth.lerp(partial, guards.previousRight, guards.right);
    }

    /**
     * Adds per-form hand motion when animations are on. The shield block kick applies at any time,
     * while fist windup and rebound and cannon recoil apply only in the strike window [0, 9).
     */
    private static void handMotion(View view, boolean left, float partial, PoseStack pose) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) {
            return;
        }
        float side = left ? -1.0F : 1.0F;
        float t = age((left ? view.left : view.right) - 9, partial);
        if (view.hand(left) == AssemblyRuntime.Form.SHIELDS) {
            float kick = shieldKick(view, left, partial);
            pose.translate(side * 0.04 * kick, -0.032 * kick, 0.21 * kick);
            pose.rotate(Axis.XP.rotationDegrees(19.0F * kick));
            pose.rotate(Axis.ZP.rotationDegrees(side * 7.0F * kick));
        }
        if (t < 0.0F || t >= 9.0F) {
            return;
        }
        switch (view.hand(left)) {
            case FISTS -> {
                float windup = AssemblyChoreography.windup(t);
                float rebound = AssemblyChoreography.rebound(t);
                pose.translate(side * 0.06F * windup, -0.08F * windup - 0.026F * rebound,
                        0.29F * windup + 0.07F * rebound);
                pose.rotate(Axis.XP.rotationDegrees(14.0F * windup + 7.0F * rebound));
            }
            case CANNONS -> {
                float recoil = AssemblyChoreography.cannonKick(t);
                pose.translate(0.0, 0.055 * recoil, 0.23 * recoil);
                pose.rotate(Axis.XP.rotationDegrees(24.0F * recoil));
            }
            default -> {
            }
        }
    }

    private static float strikePhase(View view, boolean left, float partial) {
        float t = age((left ? view.left : view.right) - 9, partial);
        return AssemblyChoreography.punch(t);
    }

    /**
     * Pushes fists and blades out when the server reach exceeds a base span. extension is the
     * strike curve times reach minus a base of 1.67 for blades or 1.45 for fists, with the base
     * 0.42 lower in third person. A first-person fist with reach 3.0 at full punch extends 1.55.
     * Fists draw a rail and move forward the full extension, while blades move 0.12 per unit, at
     * most 0.12.
     */
    private static void extendStrike(View view, boolean left, float partial, PoseStack pose,
                                     MultiBufferSource buffer, int light, boolean firstPerson) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")
                || view.hand(left) != AssemblyRuntime.Form.FISTS && view.hand(left) != AssemblyRuntime.Form.BLADES) {
            return;
        }
        float contact = left ? view.leftReach : view.rightReach;
        float base = view.hand(left) == AssemblyRuntime.Form.BLADES ? 1.67F : 1.45F;
        if (!firstPerson) {
            base -= 0.42F;
        }
        float t = age((left ? view.left : view.right) - 9, partial);
        float extension = (view.hand(left) == AssemblyRuntime.Form.BLADES
                ? AssemblyChoreography.bladeCut(t) : strikePhase(view, left, partial))
                * Math.max(0.0F, contact - base);
        if (view.hand(left) == AssemblyRuntime.Form.FISTS) {
            AssemblyMeshes.strikeRail(pose, buffer, light, extension, firstPerson);
            pose.translate(0.0F, 0.0F, -extension);
        } else {
            pose.translate(0.0F, 0.0F, -0.12F * Math.min(extension, 1.0F));
        }
    }

    /**
     * Block kick curve from the ticks since that side's last block; the -20 default puts the block
     * at least 20 ticks in the past.
     */
    private static float shieldKick(View view, boolean left, float partial) {
        return AssemblyChoreography.shieldHit(age(left ? view.leftBlock : view.rightBlock, partial));
    }

    /**
     * Extra pose transform for movement parts. Wheels bob with landing and rumble, roll with steer
     * and pitch with takeoff and landing. Wings tilt by the interpolated rotor pitch and bank, and
     * legs pitch with compression.
     */
    private static void mobilityMotion(View view, float partial, PoseStack pose) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) {
            return;
        }
        switch (view.movement) {
            case WHEELS -> {
                pose.translate(0.0F, 0.058F * wheelLanding(view, partial) - wheelRumble(view, partial), 0.0F);
                pose.rotate(Axis.ZP.rotationDegrees(wheelSteer(view, partial) * -17.0F));
                float pitch = -14.0F * wheelTakeoff(view, partial) + 9.0F * wheelLanding(view, partial);
                pose.rotate(Axis.XP.rotationDegrees(pitch));
            }
            case WINGS -> {
                RotorMotion rotor = ROTOR_MOTION.get(view.entity);
                if (rotor == null) {
                    return;
                }
                pose.rotate(Axis.XP.rotationDegrees(Mth.lerp(partial, rotor.previousPitch, rotor.pitch)));
                pose.rotate(Axis.ZP.rotationDegrees(Mth.lerp(partial, rotor.previousBank, rotor.bank)));
            }
            case LEGS -> pose.rotate(Axis.XP.rotationDegrees(-14.0F * legCompression(view, partial)));
            default -> {
            }
        }
    }

    /**
     * Leg compression is checked in priority order. Gestures 12 and 7 use the landing curve.
     * Otherwise posture 2 eases to 0.46 over 3 ticks. Otherwise gesture 3 gives a small pulse
     * minus a takeoff term that starts 0.65 ticks in. Any other state gives 0.
     */
    private static float legCompression(View view, float partial) {
        float t = age(view.poseBorn, partial);
        if (view.gesture == 12 || view.gesture == 7) {
            return AssemblyChoreography.landing(t);
        }
        if (view.posture == 2) {
            return 0.46F * ramp(t / 3.0F);
        }
        if (view.gesture == 3) {
            return 0.31F * AssemblyChoreography.pulse(t, 0.0F, 0.65F, 0.65F, 1.4F)
                    - 0.88F * AssemblyChoreography.takeoff(t - 0.65F);
        }
        return 0.0F;
    }

    /**
     * Landing dip for wheels, only under gesture 10, timed from poseBorn.
     */
    private static float wheelLanding(View view, float partial) {
        return view.gesture == 10 ? AssemblyChoreography.landing(age(view.poseBorn, partial)) : 0.0F;
    }

    /**
     * Takeoff lift for wheels, only under gesture 9, timed from poseBorn.
     */
    private static float wheelTakeoff(View view, float partial) {
        return view.gesture == 9 ? AssemblyChoreography.takeoff(age(view.poseBorn, partial)) : 0.0F;
    }

    /**
     * Small vertical shake from the wheel roll: two sine cycles per wheel turn, with amplitude
     * 0.012 times speed capped at 1 block per tick.
     */
    private static float wheelRumble(View view, float partial) {
        WheelMotion wheel = WHEEL_MOTION.get(view.entity);
        if (wheel == null) {
            return 0.0F;
        }
        float speed = Math.abs(Mth.lerp(partial, wheel.previousSpeed, wheel.speed));
        float roll = Mth.lerp(partial, wheel.previous, wheel.angle);
        return (float) Math.sin(Math.toRadians(roll) * 2.0) * Math.min(speed, 1.0F) * 0.012F;
    }

    /**
     * Interpolated smoothed steer, or the raw packet steer before any wheel state exists.
     */
    private static float wheelSteer(View view, float partial) {
        WheelMotion wheel = WHEEL_MOTION.get(view.entity);
        return wheel == null ? view.steer : Mth.lerp(partial, wheel.previousSteer, wheel.steer);
    }

    /**
     * Eases from the previous to the latest heading over 2 ticks after each packet; rotLerp takes
     * the shorter way around.
     */
    private static float wheelHeading(View view, float partial) {
        return Mth.rotLerp(ramp(age(view.sampled, partial) / 2.0F), view.previousHeading, view.heading);
    }

    /**
     * Shared part draw. build is the form's age, taken per side for hand forms and from moveBorn
     * otherwise, and is reduced by the time since release for retiring views. With animations off,
     * retiring views are not drawn and live ones use 20. A side below 0 selects the left hand's
     * timing throughout.
     */
    private static void draw(AssemblyRuntime.Form form, PoseStack pose, MultiBufferSource buffer,
                             int light, View view, float partial, float side, boolean firstPerson) {
        boolean animation = PowerSettings.b("global.gameplay.animations_enabled");
        if (!animation && view.released >= 0) {
            return;
        }
        float build = animation
                ? age(form.hand() ? side < 0.0F ? view.leftBorn : view.rightBorn : view.moveBorn, partial)
                : 20.0F;
        float release = view.released < 0 ? -1.0F : age(view.released, partial);
        if (release >= 0.0F) {
            build -= release;
        }
        float t = age((side < 0.0F ? view.left : view.right) - 9, partial);
        float action = switch (form) {
            case BLADES -> AssemblyChoreography.bladeCut(t);
            case FISTS -> AssemblyChoreography.punch(t) - 0.25F * AssemblyChoreography.rebound(t);
            case CANNONS -> AssemblyChoreography.barrel(t);
            case SHIELDS -> shieldKick(view, side < 0.0F, partial);
            default -> 0.0F;
        };
        RotorMotion rotor = ROTOR_MOTION.get(view.entity);
        float rotorAngle = rotor == null ? 0.0F : Mth.lerp(partial, rotor.previous, rotor.angle);
        WheelMotion wheel = WHEEL_MOTION.get(view.entity);
        float roll = wheel == null ? 0.0F : Mth.lerp(partial, wheel.previous, wheel.angle);
        AssemblyMeshes.Motion motion = animation
                ? new AssemblyMeshes.Motion(action, brace(view, side < 0.0F, partial), rotorAngle,
                        legCompression(view, partial), roll, wheelSteer(view, partial))
                : form == AssemblyRuntime.Form.SHIELDS
                ? new AssemblyMeshes.Motion(0.0F, brace(view, side < 0.0F, partial), 0.0F, 0.0F, 0.0F, 0.0F)
                : AssemblyMeshes.Motion.STILL;
        // Muzzle flash for the first 2.7 ticks of a cannon shot on live views only, fading as
        // ramp(t / 2.7) rises. Its own push and pop keep it from changing the part's pose.
        if (form == AssemblyRuntime.Form.CANNONS && t >= 0.0F && t < 2.7F && animation && release < 0.0F) {
            pose.pushPose();
            AssemblyMeshes.flash(pose, buffer, 1.0F - ramp(t / 2.7F), firstPerson, action);
            pose.popPose();
        }
        AssemblyMeshes.draw(form, pose, buffer, light, build, release, side, motion, firstPerson);
    }
}
