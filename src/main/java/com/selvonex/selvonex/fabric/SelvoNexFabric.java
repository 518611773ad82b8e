/*
 * Bridges Fabric server callbacks to NeoForge-style event objects, so the shared mod classes get
 * the same events they would get on NeoForge. onInitialize hands a fixed set of classes to
 * FabricEvents.register, then registers one Fabric callback per hook, and each callback builds an
 * event and sends it through FabricEvents.post. Cancelable hooks read isCanceled on the posted
 * event and turn it into the Fabric return value: FAIL or PASS, or false to block damage.
 * PacketDistributor.PowersServer.server holds the running server from SERVER_STARTING until
 * SERVER_STOPPED.
 */
package com.selvonex.selvonex.fabric;

import com.selvonex.selvonex.AssemblyRuntime;
import com.selvonex.selvonex.CataclysmGrounding;
import com.selvonex.selvonex.EarthAbilityHandler;
import com.selvonex.selvonex.ExampleMod;
import com.selvonex.selvonex.Exhaustion;
import com.selvonex.selvonex.FrostfireAbilityHandler;
import com.selvonex.selvonex.JudgeRuntime;
import com.selvonex.selvonex.ModEvents;
import com.selvonex.selvonex.PowerEffects;
import com.selvonex.selvonex.PowerExplosions;
import com.selvonex.selvonex.PowerSettingsNetwork;
import com.selvonex.selvonex.PowerWorldData;
import com.selvonex.selvonex.PunchAbilityHandler;
import com.selvonex.selvonex.RealityAbilityHandler;
import com.selvonex.selvonex.SpaceAbilityHandler;
import com.selvonex.selvonex.SpiderAbilityHandler;
import com.selvonex.selvonex.StatusAbilityHandler;
import com.selvonex.selvonex.StatusAfflictionPresentation;
import com.selvonex.selvonex.StatusLevitationPresentation;
import com.selvonex.selvonex.SuperJumpController;
import com.selvonex.selvonex.TheftProjectileEvents;
import com.selvonex.selvonex.TimeAbilityHandler;
import com.selvonex.selvonex.fabric.compat.neoforge.event.RegisterCommandsEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.entity.EntityJoinLevelEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.entity.EntityLeaveLevelEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.entity.living.LivingIncomingDamageEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.entity.player.AttackEntityEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.entity.player.PlayerEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.entity.player.PlayerInteractEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.server.ServerAboutToStartEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.server.ServerStartedEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.server.ServerStartingEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.server.ServerStoppedEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.server.ServerStoppingEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.tick.ServerTickEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;

public final class SelvoNexFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        // PowerProtocol.initializeServer runs before ExampleMod.initialize and before any class is
        // registered with FabricEvents.
        PowerProtocol.initializeServer();
        ExampleMod.initialize();
        // A class missing from this array is never passed to FabricEvents.register; all of them
        // are registered here, before any server callback below can post.
        for (Class<?> type: new Class<?>[]{AssemblyRuntime.class, ModEvents.class, TimeAbilityHandler.class,
                SpaceAbilityHandler.class, SpiderAbilityHandler.class, PunchAbilityHandler.class,
                StatusAbilityHandler.class, RealityAbilityHandler.class, FrostfireAbilityHandler.class,
                EarthAbilityHandler.class, Exhaustion.class, PowerWorldData.class, PowerEffects.class,
                PowerExplosions.class, SuperJumpController.class, CataclysmGrounding.class,
                PowerSettingsNetwork.class, StatusLevitationPresentation.class,
                StatusAfflictionPresentation.class, TheftProjectileEvents.class}) {
            FabricEvents.register(type);
        }
        // Only the command dispatcher is wrapped; the registry access and environment selection go
        // unused.
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, selection) ->
                FabricEvents.post(new RegisterCommandsEvent(dispatcher)));

        // The server is stored before either start event is posted, so handlers of both events can
        // already read it; the about-to-start event always comes before the starting event, and
        // both come from this single Fabric hook.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            PacketDistributor.PowersServer.server = server;
            FabricEvents.post(new ServerAboutToStartEvent(server));
            FabricEvents.post(new ServerStartingEvent(server));
        });
        ServerLifecycleEvents.SERVER_STARTED.register(server -> FabricEvents.post(new ServerStartedEvent(server)));
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> FabricEvents.post(new ServerStoppingEvent(server)));
        // The server is cleared only after the stopped event is posted, so handlers of that event
        // still see it.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            FabricEvents.post(new ServerStoppedEvent(server));
            PacketDistributor.PowersServer.server = null;
        });
        // Only the end-of-tick hook is bridged, so handlers get ServerTickEvent.Post and never a
        // pre-tick event.
        ServerTickEvents.END_SERVER_TICK.register(server -> FabricEvents.post(new ServerTickEvent.Post(server)));

        // Login and logout both take the player from the connection's packet handler.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                FabricEvents.post(new PlayerEvent.PlayerLoggedInEvent(handler.player)));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                FabricEvents.post(new PlayerEvent.PlayerLoggedOutEvent(handler.player)));
        // The new player is passed before the old one, and Fabric's alive flag is negated: a copy
        // after death (alive false) gives the Clone event true, while a copy on returning alive
        // from the End gives false.
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) ->
                FabricEvents.post(new PlayerEvent.Clone(newPlayer, oldPlayer, !alive)));
        // Only the new player instance reaches the respawn event; the old one and the alive flag
        // are dropped.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) ->
                FabricEvents.post(new PlayerEvent.PlayerRespawnEvent(newPlayer)));
        // The source and target levels are dropped; handlers get only the player.
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, from, to) ->
                FabricEvents.post(new PlayerEvent.PlayerChangedDimensionEvent(player)));
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) ->
                FabricEvents.post(new EntityJoinLevelEvent(entity, level)));
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, level) ->
                FabricEvents.post(new EntityLeaveLevelEvent(entity, level)));
        // Fabric blocks the damage when this returns false, so a canceled event cancels the hit,
        // and the amount is passed through unchanged.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) ->
                !FabricEvents.post(new LivingIncomingDamageEvent(entity, source, amount)).isCanceled());

        // Fabric stops at the first use-block callback that returns something other than PASS, so
        // the container check registered next runs only if this event was not canceled.
        UseBlockCallback.EVENT.register((player, level, hand, hit) ->
                FabricEvents.post(new PlayerInteractEvent.RightClickBlock(player)).isCanceled()
                        ? InteractionResult.FAIL : InteractionResult.PASS);
        // Law 73 keeps players out of containers: a right-click on a block whose block entity is a
        // container fails.
        UseBlockCallback.EVENT.register((player, level, hand, hit) ->
                JudgeRuntime.has(player, 73) && level.getBlockEntity(hit.getBlockPos()) instanceof Container
                        ? InteractionResult.FAIL : InteractionResult.PASS);
        // The hand and level are not passed on, so handlers of the item event see only the player.
        UseItemCallback.EVENT.register((player, level, hand) ->
                FabricEvents.post(new PlayerInteractEvent.RightClickItem(player)).isCanceled()
                        ? InteractionResult.FAIL : InteractionResult.PASS);
        // A false result from JudgeRuntime.canBreak cancels the break before it happens; no event
        // is posted for this hook.
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) ->
                JudgeRuntime.canBreak(player, pos));
        // The hand, position and face are dropped; the event carries only the player, and
        // canceling it fails the left click.
        AttackBlockCallback.EVENT.register((player, level, hand, pos, face) ->
                FabricEvents.post(new PlayerInteractEvent.LeftClickBlock(player)).isCanceled()
                        ? InteractionResult.FAIL : InteractionResult.PASS);
        // The attacked entity and hit result are not passed on, so cancellation can depend only on
        // the player.
        AttackEntityCallback.EVENT.register((player, level, hand, entity, hit) ->
                FabricEvents.post(new AttackEntityEvent(player)).isCanceled()
                        ? InteractionResult.FAIL : InteractionResult.PASS);
    }
}
