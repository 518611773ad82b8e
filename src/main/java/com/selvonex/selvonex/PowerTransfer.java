/*
 * Moves powers between a player's ownership flags and the matching artifact items. Inserting an
 * artifact is two calls: prepare checks it and captures the currently owned powers in a Plan, and
 * complete strips them, grants the new power and hands their artifacts back. Extraction uses
 * canExtract and extract to turn every owned power into an item. Both paths go through strip,
 * which clears runtime state and every ownership flag, and through setOwned, which maps each power
 * name to where its flag is stored.
 */
package com.selvonex.selvonex;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Moves powers between players and their artifact items. */
public final class PowerTransfer {
    /**
     * The order here is the order owned() returns. It decides which previous artifact complete
     * returns as its result and whose cue extract plays. Owning space and earth gives [space,
     * earth], so the space artifact is the result.
     */
    public static final List<String> POWERS = List.of(
        "time", "space", "spider", "punch", "status", "reality",
        "frostfire", "earth", "theft", "judge", "explosion", "assembly");

    private PowerTransfer() {}

    /** Power being inserted and the powers owned before the insertion. */
    public record Plan(String next, List<String> previous) {}

    /** Returns the artifact item for a power. */
    public static Item artifact(String p) {
        // This switch must list the same names as POWERS. Any other name throws, so callers check
        // POWERS.contains first, as prepare does.
        return switch (p) {
            case "time" -> ExampleMod.TIME_ARTIFACT.get();
            case "space" -> ExampleMod.SPACE_ARTIFACT.get();
            case "spider" -> ExampleMod.SPIDER_ARTIFACT.get();
            case "punch" -> ExampleMod.PUNCH_ARTIFACT.get();
            case "status" -> ExampleMod.STATUS_ARTIFACT.get();
            case "reality" -> ExampleMod.REALITY_ARTIFACT.get();
            case "frostfire" -> ExampleMod.FROSTFIRE_ARTIFACT.get();
            case "earth" -> ExampleMod.EARTH_ARTIFACT.get();
            case "theft" -> ExampleMod.THEFT_ARTIFACT.get();
            case "judge" -> ExampleMod.JUDGE_ARTIFACT.get();
            case "explosion" -> ExampleMod.EXPLOSION_ARTIFACT.get();
            case "assembly" -> ExampleMod.ASSEMBLY_ARTIFACT.get();
            default -> throw new IllegalArgumentException("Unknown power: " + p);
        };
    }

    /** Collects owned information. */
    public static List<String> owned(ServerPlayer p) {
        // Theft ownership is read from TheftPlatform. Every other power is checked through
        // PowerActivity.owns with the key "<name>.general".
        return POWERS.stream().filter(x -> x.equals("theft")
            ? TheftPlatform.hasPower(p) : PowerActivity.owns(p, x + ".general")).toList();
    }

    /** Checks the ready condition. */
    private static boolean ready(ServerPlayer p) {
        // A spectator passes only while SpaceAbilityHandler.isPhasing reports true. Dead players
        // and players that TimeAbilityHandler reports as frozen never pass.
        return p.isAlive() && !TimeAbilityHandler.isPlayerFrozen(p)
            && (!p.isSpectator() || SpaceAbilityHandler.isPhasing(p));
    }

    /** Counts empty slots in the 36 main inventory slots. */
    private static int emptySlots(ServerPlayer p) {
        int n = 0;
        // Indices 0 to 35 are the hotbar and main inventory, so armor and offhand slots are not
        // counted.
        for (int i = 0; i < 36; i++) if (p.getInventory().getItem(i).isEmpty()) n++;
        return n;
    }

    /** Sends a status message. */
    private static void message(ServerPlayer p, String key) {
        // The key is prefixed with "message.selvonex.", and the text is shown as an overlay rather
        // than in chat.
        p.sendOverlayMessage(Component.translatable("message.selvonex." + key));
    }

    // Checks an artifact insertion and refuses anything that would leave no room for the artifacts
    // of the powers it replaces. One previous artifact takes the place of the inserted one.
    public static Plan prepare(ServerPlayer player, String next, ItemStack stored) {
        // These refusals send no message: the player is not ready, the name is not a power, the
        // stack count is not exactly 1, or the item is not that power's artifact. The contains
        // check runs before artifact(next), so an unknown name never reaches its exception.
        if (!ready(player) || !POWERS.contains(next) || stored.getCount() != 1 || !stored.is(artifact(next))) return null;
        List<String> previous = owned(player);
        if (previous.contains(next)) { message(player, "already_owned"); return null; }
        // One slot fewer than the owned count is needed, because the first previous artifact
        // leaves as the returned stack. With 3 owned powers, 2 empty slots are needed. Math.max
        // keeps the requirement at 0 when nothing is owned.
        if (emptySlots(player) < Math.max(0, previous.size() - 1)) { message(player, "make_room"); return null; }
        // The plan is a snapshot; complete does not check ownership or room again.
        return new Plan(next, previous);
    }

    // Removes the previous powers, grants the planned one and applies its passives, then hands back
    // the previous artifacts: the first one as the result, the rest into the inventory.
    public static ItemStack complete(ServerPlayer player, Plan plan) {
        // Stripping must come first, because strip clears every flag and would otherwise also
        // remove the power granted on the next line.
        strip(player);
        setOwned(player, plan.next(), true);
        // Status, reality, judge and explosion take the default branch and get no passive refresh
        // here.
        switch (plan.next()) {
            case "time" -> TimeAbilityHandler.applyPermanentTimeBuffs(player);
            case "space" -> SpaceAbilityHandler.refreshGravityFor(player);
            case "spider" -> SpiderAbilityHandler.applyPermanentSpiderBuffs(player);
            case "punch" -> PunchAbilityHandler.applyPermanentPunchBuffs(player);
            case "theft" -> TheftPlatform.refreshResistance(player);
            case "frostfire" -> { FrostfireAbilityHandler.applyPermanentFrostfireBuffs(player); FrostfireAbilityHandler.syncFrostfireState(player); }
            case "assembly" -> PowerPassives.refreshAssembly(player);
            case "earth" -> EarthAbilityHandler.applyPermanentEarthBuffs(player);
            default -> {}
        }
        // Starts at index 1 because index 0 is handed back as the return value.
        for (int i = 1; i < plan.previous().size(); i++) player.getInventory().add(new ItemStack(artifact(plan.previous().get(i))));
        int cooldownTicks = PowerSettings.i("global.artifacts.cooldown_ticks");
        // A value of zero or below skips this. Otherwise every artifact item gets the cooldown,
        // not just the one inserted.
        if (cooldownTicks > 0) for (String p : POWERS) player.getCooldowns().addCooldown(new ItemStack(artifact(p)), cooldownTicks);
        player.getInventory().setChanged();
        Exhaustion.sync(player);
        player.containerMenu.broadcastChanges();
        // An empty stack is returned when the player owned nothing before the insertion.
        return plan.previous().isEmpty() ? ItemStack.EMPTY : new ItemStack(artifact(plan.previous().get(0)));
    }

    /** Checks whether the player's powers can be extracted into free inventory slots. */
    public static boolean canExtract(ServerPlayer player) {
        // A disabled extractor setting and a player who is not ready both refuse without a
        // message.
        if (!PowerSettings.b("global.artifacts.extractor_enabled") || !ready(player)) return false;
        List<String> originals = owned(player);
        if (originals.isEmpty()) { message(player, "no_power"); return false; }
        // Unlike prepare, one free slot is needed per owned power, since nothing leaves as a
        // returned stack.
        if (emptySlots(player) < originals.size()) { message(player, "make_room"); return false; }
        return true;
    }

    public static boolean extract(ServerPlayer player) {
        // The checks run again here, so extract can be called on its own and still sends the
        // refusal messages.
        if (!canExtract(player)) return false;
        // The list is captured before strip, because strip clears the flags that owned() reads.
        List<String> originals = owned(player);
        strip(player);
        // Artifacts are added in POWERS order, so originals.get(0) is the first owned power in
        // that order.
        originals.forEach(p -> player.getInventory().add(new ItemStack(artifact(p))));
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        Exhaustion.sync(player);
        message(player, "extracted");
        // Plays the cue of the first extracted power.
        PowerAudio.sound(originals.get(0) + ".cue", 3, player.level(), player.getX(),
            player.getY() + 1, player.getZ(), 1f, 1f);
        return true;
    }

    /** Removes power. */
    public static void strip(ServerPlayer player) {
        // The previous ownership is kept so the revoke calls below run only for powers the player
        // actually had.
        List<String> old = owned(player);
        // These runtime clears run for every player, whatever they owned.
        AssemblyRuntime.clear(player);
        ExplosionRuntime.clear(player);
        JudgeRuntime.clear(player);
        PropertyTheft.sourceChanged(player);
        Exhaustion.stopForTransfer(player);
        SuperJumpController.forget(player.getUUID());
        PowerAudio.logout(player);
        // Every flag is cleared, including the three that go through platform grant calls.
        for (String p : POWERS) setOwned(player, p, false);
        // Only these eight powers have revoke calls; theft, judge, explosion and assembly rely on
        // their flag clearing and the refreshes below.
        if (old.contains("time")) TimeAbilityHandler.revokeTimePower(player);
        if (old.contains("space")) SpaceAbilityHandler.revokeSpacePower(player);
        if (old.contains("spider")) SpiderAbilityHandler.revokeSpiderPower(player);
        if (old.contains("punch")) PunchAbilityHandler.revokePunchPower(player);
        if (old.contains("status")) StatusAbilityHandler.revokeStatusPower(player);
        if (old.contains("reality")) RealityAbilityHandler.revokeRealityPower(player);
        if (old.contains("frostfire")) FrostfireAbilityHandler.revokeFrostfirePower(player);
        if (old.contains("earth")) EarthAbilityHandler.revokeEarthPower(player);
        // These refreshes run after all flags are cleared, so they recompute as if no power were
        // owned.
        PowerPassives.refreshAssembly(player);
        TheftPlatform.refreshResistance(player);
        SpaceAbilityHandler.refreshGravityFor(player);
        player.resetFallDistance();
    }

    /** Updates owned. */
    private static void setOwned(ServerPlayer p, String power, boolean value) {
        // Most flags live in ModAttachments, while theft, judge and explosion go through their
        // platform grant methods. An unknown name throws.
        switch (power) {
            case "time" -> ModAttachments.set(p, ModAttachments.HAS_TIME_POWER.get(), value);
            case "space" -> ModAttachments.set(p, ModAttachments.HAS_SPACE_POWER.get(), value);
            case "spider" -> ModAttachments.set(p, ModAttachments.HAS_SPIDER_POWER.get(), value);
            case "punch" -> ModAttachments.set(p, ModAttachments.HAS_PUNCH_POWER.get(), value);
            case "status" -> ModAttachments.set(p, ModAttachments.HAS_STATUS_POWER.get(), value);
            case "reality" -> ModAttachments.set(p, ModAttachments.HAS_REALITY_POWER.get(), value);
            case "frostfire" -> ModAttachments.set(p, ModAttachments.HAS_FROSTFIRE_POWER.get(), value);
            case "earth" -> ModAttachments.set(p, ModAttachments.HAS_EARTH_POWER.get(), value);
            case "theft" -> TheftPlatform.grant(p, value);
            case "judge" -> JudgePlatform.grant(p, value);
            case "explosion" -> ExplosionPlatform.grant(p, value);
            case "assembly" -> ModAttachments.set(p, ModAttachments.HAS_ASSEMBLY_POWER.get(), value);
            default -> throw new IllegalArgumentException(power);
        }
    }
}
