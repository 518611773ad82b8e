/*
 * Mirrors a JSON snapshot that the server sends and serves it to client rendering, lighting,
 * audio, input and HUD code. `receive` checks and stores the snapshot, records the world and game
 * time it arrived in, and then rebuilds derived state: appearance, visuals, block light overrides
 * and bound item copies. Most queries go through `valid()`, which accepts the snapshot only for
 * the same world object and for fewer than 60 ticks after arrival. `keys` turns Z, X, C and V
 * edges into `TheftRequest` packets. `render` draws the two slot cards, the borrow progress and
 * the scrollable choice picker from the same snapshot.
 */
package com.selvonex.selvonex.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.selvonex.selvonex.ControlHints;
import com.selvonex.selvonex.KeyMappings;
import com.selvonex.selvonex.PowerSettings;
import com.selvonex.selvonex.PowerSoundscape;
import com.selvonex.selvonex.TheftCatalogue;
import com.selvonex.selvonex.TheftLighting;
import com.selvonex.selvonex.TheftPlatform;
import com.selvonex.selvonex.TheftRequest;
import com.selvonex.selvonex.TheftState;
import com.selvonex.selvonex.TheftStats;
import com.selvonex.selvonex.TheftTrait;
import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TheftClient {
    /**
     * Light overrides keyed by block position. The map is replaced whole with an immutable copy,
     * never edited, so a reader sees either the old map or the new one.
     */
    private static volatile Map<BlockPos, Integer> emissions = Map.of();
    /**
     * Last accepted snapshot. It is an empty object until a packet arrives or after `clear`, so
     * every `has` check fails and queries fall back to their defaults.
     */
    private static volatile JsonObject state = new JsonObject();
    /**
     * World the snapshot was received in. `valid()` compares it by identity, so a snapshot from a
     * previous world or dimension is ignored.
     */
    private static volatile Object level;
    /**
     * Game time of the last accepted packet, used by `valid()` for its 60-tick expiry.
     */
    private static volatile long received;
    /**
     * Key states from the previous `keys()` call, compared with the current ones to find press and
     * release edges.
     */
    private static boolean zDown;
    private static boolean xDown;
    /**
     * Set when Z is pressed with shift held. It selects the self actions (11 and 12 instead of 0
     * and 1) and the taller picker layout.
     */
    private static boolean selfInspect;
    /**
     * Ticks Z has been held. The picker opens only from 6 onwards.
     */
    private static int held;
    /**
     * Index into the snapshot's `choices`. It is kept in range by `scroll`, `receive` and
     * `render`.
     */
    private static int choice;
    /**
     * Ticks X has been held since its last request, for the repeat request every fifth tick.
     */
    private static int heartbeat;
    /**
     * Bound item copy shown on each recipient entity, rebuilt on every packet.
     */
    private static final Map<UUID, ItemStack> equipment = new HashMap<>();

    public static void receive(TheftState packet) {
        Minecraft mc = Minecraft.getInstance();
        // Without a world there is no game time for expiry and no registry access for item
        // decoding, so the packet is dropped.
        if (mc.level == null) return;
        try {
            // Malformed JSON, or a missing `choices` or `world` array, throws a RuntimeException
            // that the catch at the end swallows. This happens before the snapshot is replaced, so
            // the previous one stays.
            JsonObject next = JsonParser.parseString(packet.json()).getAsJsonObject();
            // Rejects any packet without exactly two slots, or with more than 64 choices or choice
            // details, or more than 256 world entries.
            if (!next.has("slots") || next.getAsJsonArray("slots").size() != 2
                    || next.getAsJsonArray("choices").size() > 64
                    || next.has("choiceDetails") && next.getAsJsonArray("choiceDetails").size() > 64
                    || next.getAsJsonArray("world").size() > 256) return;
            JsonObject oldState = state;
            // While the picker is held in the same mode, the selection follows the same entry
            // across a new list. Old [A,B,C] with choice 1 (B) and new [B,C] gives 0. If B is
            // gone, new [A,C] clamps to 1. An empty new list gives max(0,-1)=0.
            if (zDown && oldState.has("choices") && oldState.has("selfInspect")
                    && oldState.get("selfInspect").equals(next.get("selfInspect"))) {
                JsonArray oldChoices = oldState.getAsJsonArray("choices");
                JsonArray newChoices = next.getAsJsonArray("choices");
                if (choice >= 0 && choice < oldChoices.size()) {
                    JsonElement selectedChoice = oldChoices.get(choice);
                    int found = -1;
                    for (int i = 0; i < newChoices.size(); i++) if (newChoices.get(i).equals(selectedChoice)) { found = i; break; }
                    choice = found >= 0 ? found : Math.max(0, Math.min(choice, newChoices.size() - 1));
                }
            }
            // The snapshot, world and time are set before the refresh calls because `worldTraits`
            // and `refreshEmissions` read through `valid()`.
            state = next;
            level = mc.level;
            received = mc.level.getGameTime();
            // Receives both the old and the new snapshot.
            TheftAppearance.refresh(oldState, next);
            TheftVisuals.receive(next);
            refreshEmissions();
            // Equipment is built in a separate map and swapped in only at the end. An unparsable
            // item is skipped, but an invalid recipient UUID throws and leaves the previous
            // equipment in place.
            HashMap<UUID, ItemStack> nextEquipment = new HashMap<>();
            for (JsonObject entry : worldTraits()) {
                if (!entry.isJsonObject()) continue;
                JsonObject j = entry.getAsJsonObject();
                if (!j.has("item") || j.get("recipient").getAsString().isEmpty()) continue;
                // Item JSON is decoded with registry-aware ops from the current world, so item and
                // component ids resolve.
                Optional<ItemStack> item = ItemStack.CODEC.parse(
                        RegistryOps.create(JsonOps.INSTANCE, mc.level.registryAccess()), j.get("item")).result();
                item.ifPresent(stack -> {
                    UUID id = UUID.fromString(j.get("recipient").getAsString());
                    ItemStack nextStack = TheftPlatform.mark(TheftPlatform.boundCopy(stack), "client:bound");
                    ItemStack old = equipment.get(id);
                    // An old stack is kept when `ItemStack.matches` finds it equal to the new one,
                    // so the same instance survives identical updates.
                    nextEquipment.put(id, old != null && ItemStack.matches(old, nextStack) ? old : nextStack);
                });
            }
            // The map object is refilled in place rather than reassigned.
            equipment.clear();
            equipment.putAll(nextEquipment);
        } catch (RuntimeException ignored) {}
    }

    public static void clear() {
        // The appearance code is handed the outgoing snapshot and an empty one before the state
        // itself is reset.
        TheftAppearance.refresh(state, new JsonObject());
        TheftVisuals.clear();
        state = new JsonObject();
        // With the empty state `worldTraits` yields nothing, so every previous override is dropped
        // and its block is queued for a light recheck.
        refreshEmissions();
        equipment.clear();
        level = null;
        xDown = false;
        zDown = false;
        choice = 0;
        held = 0;
    }

    public static boolean valid() {
        Minecraft mc = Minecraft.getInstance();
        // Example: received at tick 1000 is valid through tick 1059 and expires at 1060 unless
        // another packet arrives.
        return mc.level != null && level == mc.level && mc.level.getGameTime() - received < 60L;
    }

    public static boolean enabled() {
        return valid() && state.has("enabled") && state.get("enabled").getAsBoolean();
    }

    public static boolean sunMissing(Level world) {
        // The world identity check keeps the sun hidden only in the world the snapshot came from.
        return valid() && world == level && state.has("sun") && state.get("sun").getAsBoolean();
    }

    public static boolean moonMissing(Level world) {
        return valid() && world == level && state.has("moon") && state.get("moon").getAsBoolean();
    }

    public static boolean absoluteDark() {
        return false;
    }

    public static boolean inspecting() {
        // `held` is incremented once per `keys()` call, so a tap of fewer than 6 ticks never opens
        // the picker.
        return enabled() && zDown && held >= 6;
    }

    /**
     * Scrolling down (negative amount) moves forward and scrolling up moves back, by at least one
     * step, wrapping around. Size 5, choice 0, amount 1.0 gives floorMod(-1,5)=4. Amount -2.6
     * moves +3. It returns true whenever the picker is open, even with an empty list.
     */
    public static boolean scroll(double amount) {
        if (!inspecting()) return false;
        int size = state.getAsJsonArray("choices").size();
        if (size > 0) choice = Math.floorMod(choice + (amount < 0.0
                ? Math.max(1, (int) Math.round(-amount))
                : -Math.max(1, (int) Math.round(amount))), size);
        return true;
    }

    public static void send(int action) {
        // Each request carries the current choice and the snapshot's revision, or 0 when absent.
        PacketDistributor.sendToServer(new TheftRequest(action, choice,
                state.has("revision") ? state.get("revision").getAsLong() : 0L));
    }

    public static boolean keys() {
        // When disabled it returns before reading keys or draining click queues, and the edge
        // state is left untouched.
        if (!enabled()) return false;
        Minecraft mc = Minecraft.getInstance();
        boolean z = KeyMappings.KEY_Z.isDown();
        boolean x = KeyMappings.KEY_X.isDown();
        boolean shift = mc.options.keyShift.isDown();
        // Z and X are read through `isDown`, so their queued clicks are drained to keep them from
        // piling up.
        while (KeyMappings.KEY_Z.consumeClick()) {}
        while (KeyMappings.KEY_X.consumeClick()) {}

        // Press edge: the hold counter and selection restart, shift fixes the mode for the whole
        // hold, and the inspect request goes out.
        if (z && !zDown) {
            held = 0;
            choice = 0;
            selfInspect = shift;
            send(selfInspect ? 11 : 0);
        }
        // The press tick already counts as 1, so the inspect request repeats at held 5, 10, 15 and
        // so on while Z stays down.
        if (z && ++held % 5 == 0) send(selfInspect ? 11 : 0);
        if (!z && zDown) {
            // A short tap releases without a choice or revision; a long hold releases the inspected choice.
            if (held < 6) PacketDistributor.sendToServer(
                    new TheftRequest(selfInspect ? 12 : 1, 0, 0L));
            else send(selfInspect ? 12 : 1);
            held = 0;
        }
        // X press sends 2, or 3 with shift, and restarts the counter. While held, action 8 goes
        // out every fifth tick after that. Release sends 9.
        if (x && !xDown) { send(shift ? 3 : 2); heartbeat = 0; }
        else if (x && ++heartbeat >= 5) { send(8); heartbeat = 0; }
        if (!x && xDown) send(9);
        while (KeyMappings.KEY_C.consumeClick()) send(shift ? 6 : 4);
        while (KeyMappings.KEY_V.consumeClick()) send(shift ? 7 : 5);
        // Stored last so the next call's edge checks compare against this tick.
        zDown = z;
        xDown = x;
        return true;
    }

    public static void cancelKeys() {
        // A release request with choice -1 goes out if a key was down or the server reports a
        // pending borrow.
        if (xDown || zDown || valid() && state.has("pending") && state.get("pending").getAsBoolean())
            PacketDistributor.sendToServer(new TheftRequest(9, -1, 0L));
        // Clearing the flags means the next `keys()` sees no release edge, so no Z release request
        // follows the cancel.
        xDown = false;
        zDown = false;
        held = 0;
    }

    public static ItemStack virtualItem(LivingEntity entity) {
        // Null when the snapshot is stale or the entity has no bound item.
        return valid() ? equipment.get(entity.getUUID()) : null;
    }

    public static boolean entityTrait(UUID id, TheftTrait trait, boolean source) {
        if (!valid()) return false;
        for (JsonObject entry : worldTraits()) {
            JsonObject j = entry.getAsJsonObject();
            // Matches on trait name and the entity's UUID on the requested side. On the source
            // side, an entry whose source and recipient are the same entity is ignored.
            if (j.get("trait").getAsString().equals(trait.name())
                    && j.get(source ? "source" : "recipient").getAsString().equals(id.toString())
                    && (!source || !j.get("source").getAsString().equals(j.get("recipient").getAsString())))
                return true;
        }
        return false;
    }

    public static boolean blockTrait(BlockPos pos, TheftTrait trait, boolean source) {
        if (!valid()) return false;
        for (JsonObject entry : worldTraits()) {
            JsonObject j = entry.getAsJsonObject();
            JsonElement at = j.get(source ? "sourceBlock" : "recipientBlock");
            // Positions are compared as packed `BlockPos.asLong` values. A source block counts
            // only while it is not retired and differs from the recipient block.
            if (at.isJsonPrimitive() && at.getAsJsonPrimitive().isNumber()
                    && at.getAsLong() == pos.asLong()
                    && j.get("trait").getAsString().equals(trait.name())
                    && (!source || (!j.has("sourceRetired") || !j.get("sourceRetired").getAsBoolean())
                    && !j.get("sourceBlock").equals(j.get("recipientBlock")))) return true;
        }
        return false;
    }

    public static boolean siphoning(UUID id) {
        if (!valid()) return false;
        for (JsonObject entry : worldTraits()) {
            JsonObject j = entry.getAsJsonObject();
            // True when the entity is the source of a MOMENTUM entry flagged as draining.
            if (j.get("trait").getAsString().equals("MOMENTUM")
                    && j.get("source").getAsString().equals(id.toString())
                    && j.has("draining") && j.get("draining").getAsBoolean()) return true;
        }
        return false;
    }

    public static boolean locked(String ability) {
        if (!valid()) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return false;
        for (JsonObject entry : worldTraits()) {
            JsonObject j = entry.getAsJsonObject();
            // True when the local player is the source of an ABILITY entry naming this ability.
            if (j.get("trait").getAsString().equals("ABILITY") && j.has("ability")
                    && j.get("ability").getAsString().equals(ability)
                    && j.get("source").getAsString().equals(mc.player.getUUID().toString())) return true;
        }
        return false;
    }

    public static void invokeBorrowed(String ability) {
        if (!enabled()) return;
        JsonArray slots = state.getAsJsonArray("slots");
        // Only the first of the two slots holding the ability is used. Its index goes in the
        // choice field and the revision is 0.
        for (int i = 0; i < 2; i++) if (slots.get(i).isJsonObject()
                && slots.get(i).getAsJsonObject().has("ability")
                && slots.get(i).getAsJsonObject().get("ability").getAsString().equals(ability)) {
            PacketDistributor.sendToServer(new TheftRequest(10, i, 0L));
            return;
        }
    }

    public static boolean borrowed(String ability) {
        if (!enabled()) return false;
        for (JsonElement entry : state.getAsJsonArray("slots")) if (entry.isJsonObject()) {
            JsonObject j = entry.getAsJsonObject();
            // The slot must also name a recipient, so a stored but ungiven ability does not count.
            if (j.has("ability") && j.get("ability").getAsString().equals(ability)
                    && !j.get("recipient").getAsString().isEmpty()) return true;
        }
        return false;
    }

    public static double statTerm(UUID id, TheftTrait trait, boolean donor) {
        // Defaults are 1.0 for the donor side and 0.0 for the recipient side.
        if (!valid()) return donor ? 1.0 : 0.0;
        for (JsonObject j : worldTraits()) {
            if (j.get("trait").getAsString().equals(trait.name())
                    && j.get(donor ? "source" : "recipient").getAsString().equals(id.toString())
                    && !j.get("source").equals(j.get("recipient")))
                return donor ? j.get("retention").getAsDouble()
                        : Math.min(TheftStats.cap(trait), j.get("potency").getAsDouble() * TheftCatalogue.strength(trait));
        }
        return donor ? 1.0 : 0.0;
    }
    public static int localSun(BlockPos pos) { return localCelestial(pos, TheftTrait.SUN); }
    public static int localCelestial(BlockPos pos, TheftTrait trait) {
        if (!valid()) return 0;
        int light = 0;
        double radius = PowerSettings.d(trait == TheftTrait.SUN ? "theft.sun.light_radius" : "theft.moon.light_radius");
        // Sun light always peaks at 15. Moon light peaks at a configured level.
        int maximum = trait == TheftTrait.SUN ? 15 : PowerSettings.i("theft.moon.light_level");
        for (JsonObject j : worldTraits()) if (j.get("trait").getAsString().equals(trait.name())) {
            // Light falls off linearly with distance from the recipient, reaching zero at the radius.
            Vec3 at = visualPosition(j, false);
            // The strongest entry wins, rounded up. Maximum 15, radius 8 and distance 2 give
            // ceil(15×0.75)=12. At or beyond the radius the value is 0.
            if (at != null) light = Math.max(light, (int) Math.ceil(maximum
                    * Math.max(0.0, 1.0 - at.distanceTo(Vec3.atCenterOf(pos)) / radius)));
        }
        return light;
    }

    public static void render(GuiGraphicsExtractor graphics) {
        Minecraft mc = Minecraft.getInstance();
        if (!enabled() || mc.player == null || !mc.player.isAlive() || mc.gui.hud.isHidden()) return;
        // The panel is 148 px wide, 7 px from the right edge, 103 px above the bottom but never
        // closer than 7 px to the top.
        int width = 148;
        int x = graphics.guiWidth() - width - 7;
        int y = Math.max(7, graphics.guiHeight() - 103);
        int selected = state.get("selected").getAsInt();
        JsonArray slots = state.getAsJsonArray("slots");

        // Slot cards are hidden while the picker is open. Each card is 30 px tall, spaced 34 px
        // apart.
        if (!inspecting()) {
            for (int i = 0; i < 2; i++) {
                int yy = y + i * 34;
                boolean active = i == selected;
                JsonElement entry = slots.get(i);
                int color = 0xff8295ae;
                String title = "Empty slot";
                String status = active ? "Z · Borrow" : "C · Select";
                if (entry.isJsonObject()) {
                    JsonObject j = entry.getAsJsonObject();
                    // An unknown trait name keeps the default colour.
                    try { color = TheftTrait.valueOf(j.get("trait").getAsString()).color; }
                    catch (Exception ignored) {}
                    title = j.get("title").getAsString();
                    // Ticks round up to whole seconds: 21 ticks show 2s and 20 show 1s. The title
                    // is first cut to 76 px to leave room.
                    if (j.has("remainingTicks") && j.get("remainingTicks").getAsInt() >= 0)
                        title = mc.font.plainSubstrByWidth(title, 76) + " · "
                                + ((j.get("remainingTicks").getAsInt() + 19) / 20) + "s";
                    if (j.get("trait").getAsString().equals("FLIGHT"))
                        status = j.get("recipient").getAsString().isEmpty() ? "X · Fly" : "X · Land";
                    else if (j.get("trait").getAsString().equals("TELEPORT"))
                        status = "X · Teleport";
                    else if (j.get("trait").getAsString().equals("ABILITY")) {
                        String ability = j.get("ability").getAsString();
                        // Charge shows as a truncated percentage, so 0.456 displays 45%.
                        status = ability.equals("frostfire.jet") || ability.equals("explosion.barrage") ? "Hold X · Fire"
                                : ability.endsWith(".jump") && j.has("charge") && j.get("charge").getAsDouble() > 0.0
                                ? "Charging · " + (int) (j.get("charge").getAsDouble() * 100.0) + "%"
                                : ability.endsWith(".jump") ? "Hold X · Charge"
                                : ability.endsWith(".flight") ? "X · Toggle flight" : "X · Use ability";
                    } else if (j.get("trait").getAsString().equals("FUSE") && j.has("fuseTicks"))
                        status = j.get("spent").getAsBoolean() ? "Finishing…"
                                : "Fuse · " + Math.max(0, (j.get("fuseTicks").getAsInt() + 19) / 20) + "s";
                    else if (j.get("trait").getAsString().equals("MOMENTUM") && j.has("bank"))
                        status = j.get("spent").getAsBoolean() ? "Finishing…"
                                : j.get("burstTicks").getAsInt() > 0
                                ? "Burst · " + ((j.get("burstTicks").getAsInt() + 19) / 20) + "s"
                                : "Bank · " + Math.min(100, (int) (j.get("bank").getAsDouble()
                                / Math.max(.1, PowerSettings.d("theft.momentum.bank_capacity")) * 100)) + "%";
                    else status = j.get("spent").getAsBoolean() ? "Finishing…" : j.get("recipient").getAsString().isEmpty()
                            && (!j.get("recipientBlock").isJsonPrimitive()
                            || !j.get("recipientBlock").getAsJsonPrimitive().isNumber())
                            ? "Stored · X gives" : "→ " + j.get("recipientName").getAsString();
                }
                graphics.fill(x, yy, x + width, yy + 30, active ? 0xdf152b39 : 0xbb101923);
                graphics.fill(x, yy, x + 3, yy + 30, active ? color : 0xff43566a);
                graphics.text(mc.font, (i + 1) + "  " + mc.font.plainSubstrByWidth(title, width - 22), x + 7, yy + 5, color, false);
                // Text starting with an arrow holds a name and is drawn as is. Other status text
                // goes through `ControlHints.text`.
                graphics.text(mc.font, mc.font.plainSubstrByWidth(status.startsWith("→ ") ? status : ControlHints.text(status), width - 14),
                        x + 7, yy + 18, 0xffbbcbd4, false);
            }
        }
        // The pending notice and its 100 px progress bar show in both modes.
        if (state.get("pending").getAsBoolean())
            graphics.text(mc.font, "Borrowing… keep your aim", Math.max(5, graphics.guiWidth() / 2 - 76),
                    graphics.guiHeight() / 2 + 18, 0xffffd896, true);
        if (state.get("pending").getAsBoolean() && state.has("pendingProgress")) {
            int bx = graphics.guiWidth() / 2 - 50;
            int yy = graphics.guiHeight() / 2 + 31;
            graphics.fill(bx, yy, bx + 100, yy + 3, 0xbb283c4c);
            graphics.fill(bx, yy, bx + (int) (100 * state.get("pendingProgress").getAsDouble()), yy + 3, 0xffffd896);
        }

        if (inspecting()) {
            JsonArray choices = state.getAsJsonArray("choices");
            if (choices.size() == 0) {
                graphics.text(mc.font, "No available property", graphics.guiWidth() / 2 + 12,
                        graphics.guiHeight() / 2, 0xffcbd5df, true);
                return;
            }
            // Wraps the selection in case the list shrank since the last scroll.
            choice = Math.floorMod(choice, choices.size());
            // The box sits right of centre but stays at least 214 px from the right edge.
            int bx = Math.min(graphics.guiWidth() - 214, graphics.guiWidth() / 2 + 16);
            int by = Math.max(16, graphics.guiHeight() / 2 - 65);
            graphics.fill(bx - 5, by - 17, bx + 210, by + (selfInspect ? 139 : 128), 0xee111f2b);
            graphics.text(mc.font, selfInspect ? "BORROW FROM SELF · Scroll" : "BORROW · Scroll to choose",
                    bx, by - 12, 0xffffd18d, false);
            // Shows a five-row window that keeps the selection third where possible. Size 10 with
            // choice 7 gives rows 5–9, and choice 1 gives rows 0–4. Lists shorter than five start
            // at 0.
            int first = Math.max(0, Math.min(choice - 2, choices.size() - 5));
            for (int i = first; i < Math.min(choices.size(), first + 5); i++) {
                int yy = by + (i - first) * 16;
                if (i == choice) graphics.fill(bx - 2, yy - 1, bx + 205, yy + 12, 0xff344e62);
                graphics.text(mc.font, mc.font.plainSubstrByWidth(choices.get(i).getAsString(), 200), bx + 2, yy,
                        i == choice ? 0xffffd896 : 0xffbdced8, false);
            }
            // Details are read by the same index as `choices` and are skipped when that array is
            // shorter.
            if (state.has("choiceDetails") && choice < state.getAsJsonArray("choiceDetails").size()) {
                JsonObject detail = state.getAsJsonArray("choiceDetails").get(choice).getAsJsonObject();
                List<FormattedCharSequence> lines = mc.font.split(Component.literal(detail.get("effect").getAsString()), 200);
                for (int i = 0; i < Math.min(2, lines.size()); i++)
                    graphics.text(mc.font, lines.get(i), bx, by + 82 + i * 10, 0xffd3dee5, false);
                int life = detail.get("duration").getAsInt();
                // Cost and upkeep round up. A duration of 0 shows "No limit", and other durations
                // round up to seconds.
                String meta = "Cost " + (int) Math.ceil(detail.get("cost").getAsDouble()) + " · "
                        + (int) Math.ceil(detail.get("upkeep").getAsDouble()) + "/s · "
                        + (life == 0 ? "No limit" : ((life + 19) / 20) + "s");
                graphics.text(mc.font, meta, bx, by + 105,
                        detail.get("ready").getAsBoolean() ? 0xffffd18d : 0xffff9387, false);
                // Self mode adds a recipients line, which is why its box is 11 px taller and its
                // footer moves down.
                if (selfInspect)graphics.text(mc.font, mc.font.plainSubstrByWidth(
                                ControlHints.text(detail.get("recipients").getAsString()), 200),
                                bx, by + 118, 0xffbbcbd4, false);
            }
            graphics.text(mc.font, (choice + 1) + " / " + choices.size()
                    + "  ·  " + ControlHints.text("Release Z to borrow"), bx, by + (selfInspect ? 129 : 118), 0xffaabcc8, false);
        }
    }

    public static List<JsonObject> worldTraits() {
        // The snapshot is read once, so a concurrent `receive` cannot mix two snapshots in one
        // result.
        JsonObject snapshot = state;
        JsonArray world = snapshot.getAsJsonArray("world");
        if (!valid() || world == null) return List.of();
        ArrayList<JsonObject> result = new ArrayList<>();
        // Non-object entries are dropped, and the caller gets a fresh list.
        for (JsonElement entry : world) if (entry.isJsonObject()) result.add(entry.getAsJsonObject());
        return result;
    }

    public static Vec3 visualPosition(JsonObject j, boolean source) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        // The source side has no position when it is retired, when it is the same entity as the
        // recipient, or when its block equals the recipient block.
        if (source && (j.has("sourceRetired") && j.get("sourceRetired").getAsBoolean()
                || !j.get("source").getAsString().isEmpty() && j.get("source").equals(j.get("recipient"))
                || j.get("sourceBlock").isJsonPrimitive() && j.get("sourceBlock").getAsJsonPrimitive().isNumber()
                && j.get("sourceBlock").equals(j.get("recipientBlock")))) return null;
        String key = source ? "sourceBlock" : "recipientBlock";
        JsonElement block = j.get(key);
        // A numeric block position takes precedence over an entity.
        if (block != null && block.isJsonPrimitive() && block.getAsJsonPrimitive().isNumber())
            return Vec3.atCenterOf(BlockPos.of(block.getAsLong()));
        String uuid = j.get(source ? "source" : "recipient").getAsString();
        int id = j.has(source ? "sourceId" : "recipientId") ? j.get(source ? "sourceId" : "recipientId").getAsInt() : -1;
        Entity entity = mc.level.getEntity(id);
        // The entity is found by network id and accepted only if its UUID matches, so an id now
        // held by another entity yields null.
        return entity != null && entity.getUUID().toString().equals(uuid) ? entity.position() : null;
    }

    public static Vec3 direction(BlockPos pos) {
        for (JsonObject j : worldTraits()) if (j.get("trait").getAsString().equals("ONE_WAY")
                && j.get("recipientBlock").isJsonPrimitive() && j.get("recipientBlock").getAsJsonPrimitive().isNumber()
                && j.get("recipientBlock").getAsLong() == pos.asLong() && j.has("dx"))
            return new Vec3(j.get("dx").getAsDouble(), j.get("dy").getAsDouble(), j.get("dz").getAsDouble());
        // Without a ONE_WAY entry carrying `dx` at this block, the direction defaults to +Z.
        return new Vec3(0, 0, 1);
    }

    public static void refreshEmissions() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) { emissions = Map.of(); return; }
        HashMap<BlockPos, Integer> next = new HashMap<>();
        // Active LIGHT sources are darkened; each visible recipient emits its light level.
        for (JsonObject j : worldTraits()) {
            String trait = j.get("trait").getAsString();
            if (!Set.of("LIGHT", "SUN", "MOON").contains(trait)) continue;
            if (trait.equals("LIGHT") && (!j.has("sourceRetired") || !j.get("sourceRetired").getAsBoolean())) {
                JsonElement source = j.get("sourceBlock");
                // `putIfAbsent` with 0 never lowers an existing value. A recipient at the same
                // block later raises it through `merge` with max.
                if (source.isJsonPrimitive() && source.getAsJsonPrimitive().isNumber())
                    next.putIfAbsent(BlockPos.of(source.getAsLong()), 0);
            }
            Vec3 at = visualPosition(j, false);
            // Recipients of LIGHT, SUN and MOON all emit, at `lightLevel` or 15 when it is absent.
            // Several at one block keep the highest.
            if (at != null) next.merge(BlockPos.containing(at),
                    j.has("lightLevel") ? j.get("lightLevel").getAsInt() : 15, Math::max);
        }
        Map<BlockPos, Integer> before = emissions;
        // The new map is published before the rechecks, so lookups made during them see the new
        // levels.
        emissions = Map.copyOf(next);
        TheftLighting.virtualSections(mc.level, before, next);
        HashSet<BlockPos> keys = new HashSet<>(before.keySet());
        keys.addAll(next.keySet());
        // Both old and new positions are checked, so a block that had 12 and now has no entry is
        // relit too.
        for (BlockPos pos : keys) if (!Objects.equals(before.get(pos), next.get(pos)))
            mc.level.getLightEngine().checkBlock(pos);
    }

    /**
     * An override of 0 darkens a block that would normally emit light.
     */
    public static int emission(BlockPos pos, int normal) { return emissions.getOrDefault(pos, normal); }

    public static int localLight(BlockPos pos) { return emissions.getOrDefault(pos, 0); }

    public static JsonObject appearance(UUID id, TheftTrait trait, boolean source) {
        // Returns the first matching entry. On the source side, self-transfers are skipped.
        for (JsonObject j : worldTraits()) if (j.get("trait").getAsString().equals(trait.name())
                && j.get(source ? "source" : "recipient").getAsString().equals(id.toString())
                && (!source || !j.get("source").equals(j.get("recipient")))) return j;
        return null;
    }
    public static int tint(UUID id, int original) {
        JsonObject color = appearance(id, TheftTrait.COLOR, false);
        // Colours are ARGB. A given colour replaces the RGB part, and the original alpha is
        // handled separately.
        int rgb = color == null ? original & 0xffffff : color.get("color").getAsInt() & 0xffffff;
        // An entity whose colour was taken is shown grey.
        if (appearance(id, TheftTrait.COLOR, true) != null) rgb = 0xb5b5b5;
        // Transparency sets alpha to 70 out of 255. Original 0xff336699 becomes 0x46336699.
        int alpha = appearance(id, TheftTrait.TRANSPARENT, false) != null ? 70 : original >>> 24;
        return alpha << 24 | rgb;
    }
    public static String pattern(UUID id) {
        JsonObject j = appearance(id, TheftTrait.PATTERN, false);
        // Returns the received pattern, or an empty string in every other case.
        return j != null ? j.get("pattern").getAsString()
                : appearance(id, TheftTrait.PATTERN, true) != null ? ""
                : "";
    }
    public static boolean translucent(UUID id) { return appearance(id, TheftTrait.TRANSPARENT, false) != null; }

    public static boolean acousticActive() {
        // Requires the environment audio setting, the give soundscape, and at least one
        // SOUND_ABSORB, LAST_SOUND or RESONANCE entry.
        return valid() && PowerSettings.b("global.audio.environment_enabled")
                && PowerSoundscape.enabled("theft.give")
                && worldTraits().stream().anyMatch(j -> Set.of("SOUND_ABSORB", "LAST_SOUND", "RESONANCE")
                .contains(j.get("trait").getAsString()));
    }

    public static float acousticGain(String sound, Vec3 origin) {
        if (!acousticActive()) return 1f;
        Minecraft mc = Minecraft.getInstance();
        float gain = 1f;
        for (JsonObject j : worldTraits()) {
            String trait = j.get("trait").getAsString();
            Vec3 to = visualPosition(j, false);
            Vec3 from = visualPosition(j, true);
            if (trait.equals("SOUND_ABSORB")) {
                // A recipient muffles by 0.22 when it is within 3 blocks of the sound (9 is 3
                // squared) or when its 1.2×2×1.2 box crosses the line from the sound to the
                // player's eyes. Two such recipients give 0.0484.
                if (to != null && (to.distanceToSqr(origin) < 9.0
                        || new AABB(to.add(-.6, 0, -.6), to.add(.6, 2, .6)).clip(origin, mc.player.getEyePosition()).isPresent()))
                    gain *= 0.22f;
                // A donor within 2 blocks amplifies by 1.5. Two donors would give 2.25, which the
                // final clamp cuts to 1.7.
                if (from != null && from.distanceToSqr(origin) < 4.0) gain *= 1.50f;
            }
            // A LAST_SOUND donor within 3 blocks silences that exact sound id. The gain stays 0
            // because later factors only multiply it.
            if (trait.equals("LAST_SOUND") && from != null && from.distanceToSqr(origin) < 9.0
                    && j.has("sound") && sound.equals(j.get("sound").getAsString())) gain = 0.0f;
        }
        return Math.max(0f, Math.min(1.7f, gain));
    }
}
