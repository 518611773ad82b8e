/*
 * Registers the mod's blocks, items, creative tab and network payload handlers, and sends each
 * server-side ability key press to the power the player holds. The static fields register their
 * blocks and items while the class is being initialized, and each helper hands back a supplier
 * that only returns the object it already registered. initialize() then registers a creative tab
 * that lists the items, sets up attachments and entities, and binds every client-bound and
 * server-bound payload to its handler. Most payload handlers defer their work with enqueueWork.
 * dispatchAbility checks the player's powers in a fixed priority order, and the first one that
 * matches consumes the key press.
 */
package com.selvonex.selvonex;

import com.mojang.logging.LogUtils;
import com.selvonex.selvonex.client.AfflictionVisuals;
import com.selvonex.selvonex.client.AssemblyClient;
import com.selvonex.selvonex.client.CataclysmVisuals;
import com.selvonex.selvonex.client.CleanseVisuals;
import com.selvonex.selvonex.client.CloneArrivalVisuals;
import com.selvonex.selvonex.client.CosmicInvocationVisuals;
import com.selvonex.selvonex.client.EarthSlamVisuals;
import com.selvonex.selvonex.client.EmberVisuals;
import com.selvonex.selvonex.client.EnemyHud;
import com.selvonex.selvonex.client.EntropyVisuals;
import com.selvonex.selvonex.client.ExplosionVisuals;
import com.selvonex.selvonex.client.GroundShockwaveVisuals;
import com.selvonex.selvonex.client.IceCometVisuals;
import com.selvonex.selvonex.client.IcicleBarrageVisuals;
import com.selvonex.selvonex.client.LevitationVisuals;
import com.selvonex.selvonex.client.LithicVisuals;
import com.selvonex.selvonex.client.MeteorVisuals;
import com.selvonex.selvonex.client.MousetrapVisuals;
import com.selvonex.selvonex.client.PhysicalCastVisuals;
import com.selvonex.selvonex.client.PowerAudioClient;
import com.selvonex.selvonex.client.PowerBoostVisuals;
import com.selvonex.selvonex.client.RealitySwapVisuals;
import com.selvonex.selvonex.client.SenseVisuals;
import com.selvonex.selvonex.client.SeriousPunchVisuals;
import com.selvonex.selvonex.client.SingularityVisuals;
import com.selvonex.selvonex.client.SpatialMantleVisuals;
import com.selvonex.selvonex.client.StatusBuffVisuals;
import com.selvonex.selvonex.client.StrataVisuals;
import com.selvonex.selvonex.client.TheftClient;
import com.selvonex.selvonex.client.TimeFreezeVisuals;
import com.selvonex.selvonex.client.TimeSpeedVisuals;
import com.selvonex.selvonex.client.TimelineAnchorVisuals;
import com.selvonex.selvonex.client.VectorWeaveVisuals;
import com.selvonex.selvonex.client.VolleyVisuals;
import com.selvonex.selvonex.fabric.compat.neoforge.network.registration.PayloadRegistrar;

import java.util.function.Function;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

import org.slf4j.Logger;

/**
 * Only static members; no instance is ever built. Calling any static member, initialize()
 * included, first runs every field initializer below in textual order, so all blocks and items are
 * registered before that member's body runs.
 */
public final class ExampleMod {
    /**
     * Namespace used by id() for every block, item and tab registered here.
     */
    public static final String MODID = "selvonex";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Prefixes a path with the mod namespace, for example "time_artifact" becomes
     * selvonex:time_artifact. The block and item helpers call it twice per entry, and both calls
     * produce equal identifiers.
     */
    private static Identifier id(final String name) {
        return Identifier.fromNamespaceAndPath(MODID, name);
    }

    /**
     * Registers a block as soon as it is called, not lazily. The resource key is set on the
     * properties before the factory runs, so the block is built already carrying the same key it
     * is registered under.
     */
    private static Supplier<Block> block(
        final String name,
        final Function<BlockBehaviour.Properties, Block> factory,
        final BlockBehaviour.Properties properties) {
        final Block value = Registry.register(
            BuiltInRegistries.BLOCK,
            id(name),
            factory.apply(properties.setId(ResourceKey.create(Registries.BLOCK, id(name)))));
        // The lambda captures the instance that was already registered, so every get() returns
        // that same object and never registers again.
        return () -> value;
    }

    /**
     * Every item built here starts with a stack size of one. The factory receives properties that
     * already have their id and stack limit set, and it may change them further, as the assembly
     * artifact does by calling stacksTo(1) again.
     */
    private static Supplier<Item> item(final String name, final Function<Item.Properties, Item> factory) {
        final Item value = Registry.register(
            BuiltInRegistries.ITEM,
            id(name),
            factory.apply(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id(name)))
                .stacksTo(1)));
        return () -> value;
    }

    /**
     * Must stay above EXAMPLE_BLOCK_ITEM. Static initializers run in order, and the item's factory
     * calls EXAMPLE_BLOCK.get() while it is being constructed, so declaring this field later would
     * leave it null at that moment and throw.
     */
    public static final Supplier<Block> EXAMPLE_BLOCK = block(
        "example_block",
        Block::new,
        BlockBehaviour.Properties.of().mapColor(MapColor.STONE));
    /**
     * Reuses the path "example_block", but this entry goes into the item registry while the block
     * goes into the block registry, so the two identifiers do not collide.
     */
    public static final Supplier<Item> EXAMPLE_BLOCK_ITEM = item(
        "example_block",
        p -> new BlockItem(EXAMPLE_BLOCK.get(), p));

    // Invisible Bedrock Block
    public static final Supplier<Block> INVISIBLE_BEDROCK = block(
        "invisible_bedrock",
        InvisibleBedrockBlock::new,
        BlockBehaviour.Properties.of()
            .mapColor(MapColor.NONE)
            .strength(-1.0F, 3600000.0F)
            .noOcclusion()
            .isSuffocating((s, g, p) -> false)
            .isViewBlocking((s, g, p, b) -> false));

    /**
     * Each artifact below is registered through a constructor reference that receives the preset
     * single-stack properties.
     */
    public static final Supplier<Item> TIME_ARTIFACT = item("time_artifact", TimeArtifactItem::new);
    public static final Supplier<Item> SPACE_ARTIFACT = item("space_artifact", SpaceArtifactItem::new);
    public static final Supplier<Item> SPIDER_ARTIFACT = item("spider_artifact", SpiderArtifactItem::new);
    public static final Supplier<Item> PUNCH_ARTIFACT = item("punch_artifact", PunchArtifactItem::new);
    public static final Supplier<Item> STATUS_ARTIFACT = item("status_artifact", StatusArtifactItem::new);
    public static final Supplier<Item> REALITY_ARTIFACT = item("reality_artifact", RealityArtifactItem::new);
    public static final Supplier<Item> FROSTFIRE_ARTIFACT = item("frostfire_artifact", FrostfireArtifactItem::new);
    public static final Supplier<Item> EARTH_ARTIFACT = item("earth_artifact", EarthArtifactItem::new);
    public static final Supplier<Item> JUDGE_ARTIFACT = item("judge_artifact", JudgeArtifactItem::new);
    /**
     * An anonymous subclass of PowerArtifactItem with the key "assembly", so this artifact needs
     * no class of its own. Only onUnlocked is overridden, to send the assembly control hint to the
     * player.
     */
    public static final Supplier<Item> ASSEMBLY_ARTIFACT = item("assembly_artifact", properties -> new PowerArtifactItem(properties.stacksTo(1), "assembly") {
        @Override
        protected void onUnlocked(final ServerPlayer player) {
            // This hint text is the only description of the assembly key layout in this file. The
            // keys themselves reach AssemblyRuntime through AbilityPacket and
            // AssemblyPacket.Input.
            player.sendSystemMessage(ControlHints.component("Assembly: Z Wings, Shift+Z Wheels, X Fists, Shift+X Legs, C Blades, Shift+C Cannons, V Shields, Shift+V disperse all. Left-click uses the left hand, right-click uses the right hand. Jump uses Wings or Legs."));
        }
    });
    public static final Supplier<Item> EXPLOSION_ARTIFACT = item("explosion_artifact", ExplosionArtifactItem::new);
    public static final Supplier<Item> THEFT_ARTIFACT = item("theft_artifact", TheftArtifactItem::new);
    /**
     * The handbook and the extractor are ordinary items here. They are placed last in the creative
     * tab below.
     */
    public static final Supplier<Item> AWAKENERS_HANDBOOK = item("awakeners_handbook", AwakenersHandbookItem::new);
    public static final Supplier<Item> POWER_EXTRACTOR = item("power_extractor", PowerExtractorItem::new);

    /**
     * Because the items are fields of this class, entering this method guarantees they all exist
     * before the tab lambdas can reference them. The order afterwards is tab, then attachments,
     * then entities, then payload handlers.
     */
    public static void initialize() {
        // Registering through the creative-tab registry with the tab builder. The title is a
        // translation key, so the visible name comes from language files.
        Registry.register(
            BuiltInRegistries.CREATIVE_MODE_TAB,
            id("example_tab"),
            FabricCreativeModeTab.builder()
                .title(Component.translatable("itemGroup.examplemod"))
                .icon(() -> SPACE_ARTIFACT.get().getDefaultInstance())
                .displayItems((p, output) -> {
                    output.accept(TIME_ARTIFACT.get());
                    output.accept(SPACE_ARTIFACT.get());
                    output.accept(SPIDER_ARTIFACT.get());
                    output.accept(PUNCH_ARTIFACT.get());
                    output.accept(STATUS_ARTIFACT.get());
                    output.accept(REALITY_ARTIFACT.get());
                    output.accept(FROSTFIRE_ARTIFACT.get());
                    output.accept(EARTH_ARTIFACT.get());
                    output.accept(THEFT_ARTIFACT.get());
                    output.accept(JUDGE_ARTIFACT.get());
                    output.accept(EXPLOSION_ARTIFACT.get());
                    output.accept(ASSEMBLY_ARTIFACT.get());
                    output.accept(POWER_EXTRACTOR.get());
                    output.accept(AWAKENERS_HANDBOOK.get());
                })
                .build());
        ModAttachments.initialize();       // Set up data attachments
        ModEntities.initialize();          // Register custom entities
        // Payloads are registered last, after attachments and entities, and a fresh registrar is
        // passed down for the helper network classes to share.
        registerPayloads(new PayloadRegistrar());
    }

    /**
     * Each server-bound handler first checks that context.player() is a ServerPlayer, and it
     * silently drops the packet when it is not. It then queues the real work through enqueueWork
     * instead of running it inline. Several client-bound state handlers below call their setters
     * directly without enqueueWork: gravity, spider, spider sense, punch, time freeze, freeze
     * zones, reverse, frostfire, flipped gravity, spider swing and fire jet sync.
     */
    private static void registerPayloads(final PayloadRegistrar registrar) {
        // Assembly uses a dedicated input packet in addition to the shared AbilityPacket keys,
        // which reach AssemblyRuntime.key through dispatchAbility.
        registrar.playToServer(AssemblyPacket.Input.TYPE, AssemblyPacket.Input.CODEC, (packet, context) -> {
            final Player candidate = context.player();
            if (candidate instanceof final ServerPlayer player) {
                context.enqueueWork(() -> AssemblyRuntime.input(player, packet));
            }
        });
        // The matching server-to-client assembly state goes to AssemblyClient once it is queued on
        // the client.
        registrar.playToClient(AssemblyPacket.State.TYPE, AssemblyPacket.State.CODEC, (packet, context) ->
            context.enqueueWork(() -> AssemblyClient.receive(packet)));
        // The power settings and judge payloads register themselves on this same registrar, so
        // their handlers are bound here as well.
        PowerSettingsNetwork.register(registrar);
        JudgeNetwork.register(registrar);
        // Theft requests bypass dispatchAbility entirely. They go straight to PropertyTheft with
        // the player and the packet.
        registrar.playToServer(TheftRequest.TYPE, TheftRequest.CODEC, (p, c) -> {
            final Player candidate = c.player();
            if (candidate instanceof ServerPlayer player) {
                c.enqueueWork(() -> PropertyTheft.request(player, p));
            }
        });
        registrar.playToClient(TheftState.TYPE, TheftState.CODEC, (p, c) ->
            c.enqueueWork(() -> TheftClient.receive(p)));
        // Enemy state updates feed the client enemy HUD.
        registrar.playToClient(EnemyStatePacket.TYPE, EnemyStatePacket.CODEC, (p, c) ->
            c.enqueueWork(() -> EnemyHud.receive(p)));
        // Flight visuals and flight authority both go to ClientFrostfireState. This one passes the
        // whole packet, while the handler at 188 passes only the flying flag.
        registrar.playToClient(FlightVisualPacket.TYPE, FlightVisualPacket.CODEC, (p, c) ->
            c.enqueueWork(() -> ClientFrostfireState.receiveVisual(p)));
        registrar.playToClient(CataclysmVisualPacket.TYPE, CataclysmVisualPacket.CODEC, (payload, context) ->
            context.enqueueWork(() -> CataclysmVisuals.receive(payload)));
        registrar.playToClient(PowerAudioPacket.TYPE, PowerAudioPacket.CODEC, (p, c) ->
            c.enqueueWork(() -> PowerAudioClient.receive(p)));
        registrar.playToClient(ExplosionVisualPacket.TYPE, ExplosionVisualPacket.CODEC, (p, c) ->
            c.enqueueWork(() -> ExplosionVisuals.receive(p)));
        registrar.playToClient(PhysicalCastPacket.TYPE, PhysicalCastPacket.CODEC, (p, c) ->
            c.enqueueWork(() -> PhysicalCastVisuals.receive(p)));
        registrar.playToClient(FlightAuthorityPacket.TYPE, FlightAuthorityPacket.CODEC, (p, c) ->
            c.enqueueWork(() -> ClientFrostfireState.acceptFlight(p.flying())));

        // ===== C -> S: keybind =====
        registrar.playToServer(
            AbilityPacket.TYPE,
            AbilityPacket.STREAM_CODEC,
            (payload, context) -> {
                final Player candidate = context.player();
                if (candidate instanceof ServerPlayer serverPlayer) {
                    // dispatchAbility runs inside the queued task, so all its attachment reads and
                    // power handlers happen there rather than on the thread that received the
                    // packet.
                    context.enqueueWork(() -> dispatchAbility(payload, serverPlayer));
                }
            });

        registrar.playToServer(
            SuperJumpPacket.TYPE,
            SuperJumpPacket.STREAM_CODEC,
            (payload, context) -> {
                final Player candidate = context.player();
                if (candidate instanceof ServerPlayer serverPlayer) {
                    // Super jumps go to SuperJumpController together with the full payload.
                    context.enqueueWork(() -> SuperJumpController.jump(serverPlayer, payload));
                }
            });

        registrar.playToServer(
            FrostfireFlightPacket.TYPE,
            FrostfireFlightPacket.STREAM_CODEC,
            (payload, context) -> {
                final Player candidate = context.player();
                if (candidate instanceof ServerPlayer serverPlayer) {
                    // The flight toggle passes only two fields, flying and roll, to the frostfire
                    // handler.
                    context.enqueueWork(() -> FrostfireAbilityHandler.flightInput(serverPlayer, payload.flying(), payload.roll()));
                }
            });

        // ===== S -> C: gravity state =====
        registrar.playToClient(
            GravityStatePacket.TYPE,
            GravityStatePacket.STREAM_CODEC,
            (payload, context) -> {
                // Runs without enqueueWork and replaces all three gravity values at once: target
                // roll, normal controls and the can-fly flag.
                ClientGravityState.setState(
                    payload.targetRoll(),
                    payload.normalControls(),
                    payload.canFly());
            });

        // ===== S -> C: spider ability state =====
        registrar.playToClient(
            SpiderStatePacket.TYPE,
            SpiderStatePacket.STREAM_CODEC,
            (payload, context) -> {
                // A boolean flag only. Sense duration and swing state arrive in the separate
                // packets below.
                ClientSpiderState.setSpiderPower(payload.hasSpiderPower());
            });

        // ===== S -> C: spider sense state =====
        registrar.playToClient(
            SpiderSensePacket.TYPE,
            SpiderSensePacket.STREAM_CODEC,
            (payload, context) -> {
                // The sense duration is given in ticks, as the name of the payload field shows.
                ClientSpiderState.setSpiderSenseDuration(payload.durationTicks());
            });

        // ===== S -> C: punch ability state =====
        registrar.playToClient(
            PunchStatePacket.TYPE,
            PunchStatePacket.STREAM_CODEC,
            (payload, context) -> {
                // Sets the client-side punch power flag directly from the payload.
                ClientPunchState.setPunchPower(payload.hasPunchPower());
            });

        // ===== S -> C: time freeze state =====
        registrar.playToClient(
            TimeFreezePacket.TYPE,
            TimeFreezePacket.STREAM_CODEC,
            (payload, context) -> {
                // Sets only the frozen flag. The zone list arrives separately in
                // FreezeZonesSyncPacket.
                ClientTimeState.setFrozen(payload.isFrozen());
            });

        // ===== S -> C: active freeze zones =====
        registrar.playToClient(
            FreezeZonesSyncPacket.TYPE,
            FreezeZonesSyncPacket.STREAM_CODEC,
            (payload, context) -> ClientTimeState.setActiveZones(payload.zones()));

        // ===== S -> C: reality reverse state =====
        registrar.playToClient(
            ReverseStatePacket.TYPE,
            ReverseStatePacket.STREAM_CODEC,
            (payload, context) -> {
                // Sets the client-side reverse flag directly from the payload.
                ClientRealityState.setReverseActive(payload.reversed());
            });

        // ===== S -> C: frostfire ability state =====
        registrar.playToClient(
            FrostfireStatePacket.TYPE,
            FrostfireStatePacket.STREAM_CODEC,
            (payload, context) -> {
                // Sets the client-side frostfire power flag directly from the payload.
                ClientFrostfireState.setFrostfirePower(payload.hasFrostfirePower());
            });

        // ===== S -> C: flipped gravity data =====
        registrar.playToClient(
            FlippedGravityPacket.TYPE,
            FlippedGravityPacket.STREAM_CODEC,
            (payload, context) -> {
                // Four fields are passed together: the world-wide flip, the players who are
                // personally flipped, the exempt players and the sources.
                ClientGravityState.setFlippedData(
                    payload.worldGravityFlipped(),
                    payload.personallyFlippedPlayers(),
                    payload.exemptPlayers(),
                    payload.sources());
            });

        // ===== S -> C: spider swing state =====
        registrar.playToClient(
            SpiderSwingStatePacket.TYPE,
            SpiderSwingStatePacket.STREAM_CODEC,
            (payload, context) -> {
                // The anchor and rope length travel together with the swinging flag, so the client
                // replaces all three in one call.
                ClientSpiderState.setSwinging(payload.swinging(), payload.anchor(), payload.ropeLength());
            });

        // ===== S -> C: Spatial Mantle visual =====
        registrar.playToClient(
            SpatialMantlePacket.TYPE,
            SpatialMantlePacket.STREAM_CODEC,
            (payload, context) -> {
                // Unlike the state handlers above, this visual handler is queued. So are all the
                // visual handlers that follow.
                context.enqueueWork(() -> SpatialMantleVisuals.receive(payload));
            });

        registrar.playToClient(VolleyVisualPacket.TYPE, VolleyVisualPacket.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> VolleyVisuals.receive(payload)));
        registrar.playToClient(StrataVisualPacket.TYPE, StrataVisualPacket.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> StrataVisuals.receive(payload)));
        registrar.playToClient(EntropyVisualPacket.TYPE, EntropyVisualPacket.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> EntropyVisuals.receive(payload)));
        registrar.playToClient(LithicVisualPacket.TYPE, LithicVisualPacket.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> LithicVisuals.receive(payload)));
        registrar.playToClient(EmberVisualPacket.TYPE, EmberVisualPacket.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> EmberVisuals.receive(payload)));
        registrar.playToClient(AfflictionVisualPacket.TYPE, AfflictionVisualPacket.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> AfflictionVisuals.receive(payload)));

        registrar.playToClient(VectorWeavePacket.TYPE, VectorWeavePacket.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> VectorWeaveVisuals.receive(payload)));
        // Two packets share VectorWeaveVisuals: the cast goes to receive and the impact goes to
        // hit.
        registrar.playToClient(VectorWeaveHitPacket.TYPE, VectorWeaveHitPacket.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> VectorWeaveVisuals.hit(payload)));
        registrar.playToClient(CosmicInvocationPacket.TYPE, CosmicInvocationPacket.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> CosmicInvocationVisuals.receive(payload)));
        registrar.playToClient(StatusBuffVisualPacket.TYPE, StatusBuffVisualPacket.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> StatusBuffVisuals.receive(payload)));
        registrar.playToClient(IcicleBarrageVisualPacket.TYPE, IcicleBarrageVisualPacket.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> IcicleBarrageVisuals.receive(payload)));
        registrar.playToClient(RealitySwapVisualPacket.TYPE, RealitySwapVisualPacket.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> RealitySwapVisuals.receive(payload)));
        registrar.playToClient(GroundShockwaveVisualPacket.TYPE, GroundShockwaveVisualPacket.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> GroundShockwaveVisuals.receive(payload)));
        registrar.playToClient(TimeSpeedVisualPacket.TYPE, TimeSpeedVisualPacket.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> TimeSpeedVisuals.receive(payload)));
        registrar.playToClient(SenseVisualPacket.TYPE, SenseVisualPacket.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> SenseVisuals.receive(payload)));
        registrar.playToClient(CleanseVisualPacket.TYPE, CleanseVisualPacket.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> CleanseVisuals.receive(payload)));
        registrar.playToClient(TimelineAnchorVisualPacket.TYPE, TimelineAnchorVisualPacket.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> TimelineAnchorVisuals.receive(payload)));
        registrar.playToClient(CloneArrivalPacket.TYPE, CloneArrivalPacket.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> CloneArrivalVisuals.receive(payload)));
        registrar.playToClient(PowerBoostVisualPacket.TYPE, PowerBoostVisualPacket.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> PowerBoostVisuals.receive(payload)));
        registrar.playToClient(IceCometVisualPacket.TYPE, IceCometVisualPacket.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> IceCometVisuals.receive(payload)));
        registrar.playToClient(MousetrapVisualPacket.TYPE, MousetrapVisualPacket.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> MousetrapVisuals.receive(payload)));
        registrar.playToClient(LevitationVisualPacket.TYPE, LevitationVisualPacket.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> LevitationVisuals.receive(payload)));
        registrar.playToClient(MeteorVisualPacket.TYPE, MeteorVisualPacket.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> MeteorVisuals.receive(payload)));
        registrar.playToClient(TimeFreezeVisualPacket.TYPE, TimeFreezeVisualPacket.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> TimeFreezeVisuals.receive(payload)));
        registrar.playToClient(EarthSlamVisualPacket.TYPE, EarthSlamVisualPacket.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> EarthSlamVisuals.receive(payload)));
        // Only the collapse center is passed on; the rest of the payload is not read here.
        registrar.playToClient(SingularityCollapsePacket.TYPE, SingularityCollapsePacket.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> SingularityVisuals.collapse(payload.center())));
        registrar.playToClient(SeriousPunchVisualPacket.TYPE, SeriousPunchVisualPacket.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> SeriousPunchVisuals.receive(payload)));

        // ===== C -> S: Fire jet channel =====
        registrar.playToServer(
            FrostfireJetPacket.TYPE,
            FrostfireJetPacket.STREAM_CODEC,
            (payload, context) -> {
                final Player candidate = context.player();
                if (candidate instanceof ServerPlayer player) {
                    // Passes only the channeling flag, so a held fire jet needs a start packet and
                    // a stop packet from the client.
                    context.enqueueWork(() -> FrostfireAbilityHandler.handleFireJetChannel(player, payload.channeling()));
                }
            });

        // ===== S -> C: Fire jet sync =====
        registrar.playToClient(
            FireJetSyncPacket.TYPE,
            FireJetSyncPacket.STREAM_CODEC,
            (payload, context) -> {
                // Runs directly and hands over the whole sync payload to update a beam drawn on
                // this client.
                ClientFireJetState.updateRemoteBeam(payload);
            });
    }

    /**
     * Decides at most one handler for each key press. First the explosion hold states 6 and 7 are
     * handled. Then ability types outside 1 to 5 are discarded, followed by assembly, judge, the
     * alive, spectator and freeze checks, explosion, theft, and finally the first true flag among
     * eight attachment flags. For example, type 3 from a player holding both time and space flags
     * reaches only the time handler.
     */
    private static void dispatchAbility(final AbilityPacket payload, final ServerPlayer player) {
        // Types 6 and 7 report the held state of the explosion key
        if (payload.abilityType() == 6 || payload.abilityType() == 7) {
            // Non-owners are ignored, but the return below still runs, so types 6 and 7 never
            // reach any other handler. Type 6 passes true and type 7 passes false.
            if (ExplosionPlatform.owns(player)) {
                ExplosionRuntime.held(player, payload.abilityType() == 6);
            }
            return;
        }
        // Allowed range is 1 to 5 inclusive. Zero, negative values and 8 or higher are dropped
        // without any message.
        if (payload.abilityType() < 1 || payload.abilityType() > 5) return;

        // Assembly owners are checked before the alive, spectator and freeze checks, so none of
        // those conditions apply to them.
        if (AssemblyRuntime.owns(player)) {
            AssemblyRuntime.key(player, payload);
            return;
        }

        // Judge owners get only their own alive and non-spectator check. They skip the freeze
        // check and the phasing exception, and their key press is consumed even when it is
        // ignored.
        if (JudgePlatform.owns(player)) {
            if (player.isAlive() && !player.isSpectator()) {
                JudgeRuntime.key(player, payload);
            }
            return;
        }

        // Check if player is alive and not in spectator mode (except for Space Ability phasing)
        if (!player.isAlive()) return;
        // Spectators continue only while space phasing is active. Every other spectator returns
        // here.
        if (player.isSpectator() && !SpaceAbilityHandler.isPhasing(player)) return;

        // Freeze enforcement - prevent frozen players from using abilities
        if (TimeAbilityHandler.isPlayerFrozen(player)) return;

        // Explosion owners pass the freeze check first. Unlike 6 and 7, key types 1 to 5 go to
        // ExplosionRuntime.key.
        if (ExplosionPlatform.owns(player)) {
            ExplosionRuntime.key(player, payload);
            return;
        }

        // Theft power holders end here, so no power handler below receives their key press.
        if (TheftPlatform.hasPower(player)) return;

        // All eight flags are read up front, even though the chain below uses only the first one
        // that is true.
        final boolean hasTime = ModAttachments.get(player, ModAttachments.HAS_TIME_POWER.get());
        final boolean hasSpace = ModAttachments.get(player, ModAttachments.HAS_SPACE_POWER.get());
        final boolean hasSpider = ModAttachments.get(player, ModAttachments.HAS_SPIDER_POWER.get());
        final boolean hasPunch = ModAttachments.get(player, ModAttachments.HAS_PUNCH_POWER.get());
        final boolean hasStatus = ModAttachments.get(player, ModAttachments.HAS_STATUS_POWER.get());
        final boolean hasReality = ModAttachments.get(player, ModAttachments.HAS_REALITY_POWER.get());
        final boolean hasFrostfire = ModAttachments.get(player, ModAttachments.HAS_FROSTFIRE_POWER.get());
        final boolean hasEarth = ModAttachments.get(player, ModAttachments.HAS_EARTH_POWER.get());

        // Priority order is time, space, spider, punch, status, reality, frostfire, earth, so
        // holding several powers routes keys to the earliest one only.
        if (hasTime) {
            TimeAbilityHandler.handlePacket(payload, player);
        } else if (hasSpace) {
            SpaceAbilityHandler.handlePacket(payload, player);
        } else if (hasSpider) {
            SpiderAbilityHandler.handlePacket(payload, player);
        } else if (hasPunch) {
            PunchAbilityHandler.handlePacket(payload, player);
        } else if (hasStatus) {
            StatusAbilityHandler.handlePacket(payload, player);
        } else if (hasReality) {
            RealityAbilityHandler.handlePacket(payload, player);
        } else if (hasFrostfire) {
            FrostfireAbilityHandler.handlePacket(payload, player);
        } else if (hasEarth) {
            EarthAbilityHandler.handlePacket(payload, player);
        } else {
            // Reached only when all eight flags are false. The section sign followed by c is the
            // chat formatting code that colors the message red.
            player.sendSystemMessage(Component.literal("\u00a7cConsume an Artifact to gain powers!"));
        }
    }
}
