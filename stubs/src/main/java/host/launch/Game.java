// Stand-in for the host (the loader's start of the integrated game, one player); not the real game.
package host.launch;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.impl.attachment.AttachmentStorage;
import net.fabricmc.fabric.impl.networking.NetworkingImpl;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import com.mojang.blaze3d.platform.InputConstants;
import com.terraformersmc.modmenu.api.ModMenuApi;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.TranslationTable;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.syncher.SynchedEntityData.DataValue;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.glfw.GLFW;

/**
 * One integrated game with one player, driven by the launcher's verbs. The mod's entrypoints run
 * once per process, as the loader runs them; each {@link #start} then makes a server (on its own
 * thread) and a client (on the calling thread), connects the player through the configuration
 * phase and into play. {@link #run(String)} takes one verb line and returns what the game showed
 * the player meanwhile.
 */
public final class Game implements AutoCloseable {
    /** What the connecting client has installed. */
    public enum ClientMods { WITH_MOD, WITHOUT_MOD }

    private static final Map<String, List<Object>> ENTRYPOINTS = new LinkedHashMap<>();
    private static final List<String> LOAD_REPORT = new ArrayList<>();
    private static boolean loaded;

    private final ExecutorService serverThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "Server thread"));
    private final MinecraftServer server;
    private final Minecraft client;
    private final Link clientEnd = new Link(PacketFlow.CLIENTBOUND);
    private final Link serverEnd = new Link(PacketFlow.SERVERBOUND);
    private final GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player");
    private ServerConfigurationPacketListenerImpl configuration;
    private ClientConfiguration clientConfiguration;
    private volatile ServerPlayer player;
    private final Path gameDir;
    private int chatSeen;
    /** The number of the last action-bar setting already printed. */
    private int overlaySeen;
    /** The HUD frame the last tick drew, or null before the first one in a world. */
    private GuiGraphicsExtractor hudFrame;
    private Component disconnectSeen;
    private String screenSeen;
    private int systemForwarded;
    private int overlayForwarded;
    /** Server thread: the ids of the entities the client has copies of, and the level they are in. */
    private final Set<Integer> tracked = new HashSet<>();
    private ResourceKey<Level> trackedDimension;
    private int trackedPlayerId;

    /** What the client learns of one tracked entity in a tick: where it is, and its changed synced data (a player's profile too). */
    private record Seen(int id, UUID uuid, EntityType<?> type, double x, double y, double z, float yRot, float xRot,
                        float yHeadRot, Vec3 motion, List<DataValue<?>> data, GameProfile profile) {
    }

    private Game(Path gameDir, ClientMods mods) {
        // The loader runs the entrypoints while the client is being built, so Minecraft.getInstance()
        // is already there for them.
        this.gameDir = gameDir;
        client = new Minecraft(854, 480);
        client.setRunningThread(Thread.currentThread());
        ComponentContents.Keybind.nameResolver = Game::boundKeyName;
        load(gameDir);
        server = onThread(() -> {
            MinecraftServer s = new MinecraftServer(gameDir.resolve("world"));
            s.setSingleplayerProfile(profile);
            s.start();
            return s;
        });
        NetworkingImpl.setTransport(new Wire(this));
        connect(mods);
    }

    /** Starts a game whose client has the mod, in a fresh game directory under the temp dir. */
    public static Game start() {
        return start(ClientMods.WITH_MOD);
    }

    public static Game start(ClientMods mods) {
        try {
            return new Game(Files.createTempDirectory("selvonex-game"), mods);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    // ---- the loader's part ------------------------------------------------------------------

    /** Reads fabric.mod.json and runs its entrypoints (main, then client) once per process. */
    private static synchronized void load(Path gameDir) {
        FabricLoaderImpl.INSTANCE.setGameDir(gameDir);
        if (loaded) return;
        loaded = true;
        JsonObject mod;
        try (InputStream in = Game.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) throw new IllegalStateException("fabric.mod.json is not on the class path");
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        FabricLoaderImpl.INSTANCE.addMod(mod.get("id").getAsString(),
                mod.has("name") ? mod.get("name").getAsString() : null, mod.get("version").getAsString());
        // The game's language holds every loaded mod's strings (its key mapping names too).
        TranslationTable.load(mod.get("id").getAsString());
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (String kind : List.of("main", "client", "modmenu")) {
            if (entrypoints == null || !entrypoints.has(kind)) continue;
            for (JsonElement name : entrypoints.getAsJsonArray(kind)) {
                if (kind.equals("client") && LOAD_REPORT.stream().anyMatch(line -> line.startsWith("entrypoint main "))) {
                    // The client side registers against what the main side registered (payload types).
                    report("entrypoint client " + name.getAsString() + " not run: the main entrypoint is not loaded");
                    continue;
                }
                Object instance = create(kind, name.getAsString());
                if (instance == null) continue;
                ENTRYPOINTS.computeIfAbsent(kind, k -> new ArrayList<>()).add(instance);
                if (instance instanceof ModInitializer main && kind.equals("main")) main.onInitialize();
                if (instance instanceof ClientModInitializer c && kind.equals("client")) c.onInitializeClient();
            }
        }
    }

    private static Object create(String kind, String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            report("entrypoint " + kind + " " + className + " is not compiled (" + e.getMessage() + "); skipped");
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create entrypoint " + kind + " " + className, e);
        }
    }

    private static void report(String line) {
        LOAD_REPORT.add(line);
        System.err.println("[launch] " + line);
    }

    /** The entrypoint instances of a kind that were loaded ("main", "client", "modmenu"). */
    public static List<Object> entrypoints(String kind) {
        return List.copyOf(ENTRYPOINTS.getOrDefault(kind, List.of()));
    }

    /** The entrypoints that could not be loaded, one line each. */
    public static List<String> loadReport() {
        return List.copyOf(LOAD_REPORT);
    }

    // ---- connecting -------------------------------------------------------------------------

    /** Configuration, then play: the client announces its channels and the server runs its tasks. */
    private void connect(ClientMods mods) {
        Link.link(clientEnd, serverEnd);
        clientEnd.game = this;
        serverEnd.game = this;
        clientEnd.owner = client;
        serverEnd.owner = server::execute;
        NetworkingImpl.setServerChannels(ServerPlayNetworking.getGlobalReceivers(), ServerConfigurationNetworking.getGlobalReceivers());
        clientConfiguration = new ClientConfiguration(this, client, clientEnd, profile);
        clientEnd.setListener(clientConfiguration);
        ClientConfigurationConnectionEvents.START.invoker().onConfigurationStart(clientConfiguration, client);
        Set<CustomPacketPayload.Type<?>> channels = mods == ClientMods.WITH_MOD ? ClientConfigurationNetworking.getGlobalReceivers() : Set.of();
        clientEnd.modded = mods == ClientMods.WITH_MOD;
        onThread(() -> {
            configuration = new ServerConfigurationPacketListenerImpl(server, serverEnd,
                    CommonListenerCookie.createInitial(profile, false));
            NetworkingImpl.setClientConfigurationChannels(configuration, channels);
            configuration.startConfiguration();
            return null;
        });
        for (int i = 0; i < 100 && (client.player == null || player == null) && client.getDisconnectReason() == null; i++) tickOnce();
        // One more tick, so the client has what the server gave the player on joining.
        if (player != null) tickOnce();
    }

    /** The client finished configuration: its level and player, its play channels, the join event. */
    void joined() {
        ClientLevel level = new ClientLevel(client.getConnection(), Level.OVERWORLD);
        client.setLevel(level);
        client.player = new LocalPlayer(client, level, client.getConnection());
        level.addEntity(client.player);
        if (clientEnd.modded) NetworkingImpl.setClientPlayChannels(profile.id(), ClientPlayNetworking.getGlobalReceivers());
        ClientPlayConnectionEvents.INIT.invoker().onPlayInit(client.getConnection(), client);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(client.getConnection(),
                NetworkingImpl.sender(NetworkingImpl.Route.SERVERBOUND_PLAY, ClientPlayNetworking::send, clientEnd::disconnect), client);
    }

    /** The client's connection ended (in configuration or in play). */
    void left(boolean inPlay) {
        if (inPlay && client.getConnection() != null) ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.getConnection(), client);
        if (!inPlay) ClientConfigurationConnectionEvents.DISCONNECT.invoker().onConfigurationDisconnect(clientConfiguration, client);
    }

    // ---- threads and ticks ------------------------------------------------------------------

    private <T> T onThread(Callable<T> work) {
        try {
            return serverThread.submit(() -> {
                if (server != null) server.setServerThread(Thread.currentThread());
                return work.call();
            }).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error r) throw r;
            throw new IllegalStateException(e.getCause());
        }
    }

    /** Runs work on the server thread and waits for it. */
    public <T> T onServer(Callable<T> work) {
        return onThread(work);
    }

    /** One server tick (then what the server told the player goes to the client), then one client tick. */
    private void tickOnce() {
        onThread(() -> {
            server.tickServer();
            if (player == null) player = server.getPlayerList().getPlayer(profile.id());
            forwardMessages();
            trackEntities();
            return null;
        });
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(client);
        client.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        if (client.player != null) {
            // The HUD frame: the game's own layers, then the elements mods added.
            GuiGraphicsExtractor frame = client.gui.extractRenderState(client.getDeltaTracker(), 0, 0);
            if (!client.gui.hud.isHidden()) HudElementRegistry.renderAll(frame, client.getDeltaTracker());
            hudFrame = frame;
        }
    }

    /** Server-side chat and action-bar lines reach the client's HUD, and the client player learns what the server changed of it. */
    private void forwardMessages() {
        ServerPlayer sp = player;
        if (sp == null) return;
        List<Component> chat = List.copyOf(sp.systemMessages().subList(systemForwarded, sp.systemMessages().size()));
        List<Component> bar = List.copyOf(sp.overlayMessages().subList(overlayForwarded, sp.overlayMessages().size()));
        systemForwarded += chat.size();
        overlayForwarded += bar.size();
        double x = sp.getX(), y = sp.getY(), z = sp.getZ();
        float yRot = sp.getYRot(), xRot = sp.getXRot(), health = sp.getHealth();
        // The client moves its own player; it is put onto the server's place only when the server
        // moved the player, and takes the motion the server gave it (knockback, launches).
        boolean serverMoved = sp.connection.takeServerMove();
        Vec3 motion = sp.needsSync || sp.syncVelocity ? sp.getDeltaMovement() : null;
        sp.needsSync = false;
        sp.syncVelocity = false;
        // Changed attributes (gravity, speed) reach the client's player, which moves by them.
        List<AttributeInstance> attributes = new ArrayList<>();
        for (AttributeInstance changed : sp.getAttributes().getAttributesToSync()) {
            AttributeInstance copy = new AttributeInstance(changed.getAttribute(), ignored -> { });
            copy.replaceFrom(changed);
            attributes.add(copy);
        }
        sp.getAttributes().getAttributesToSync().clear();
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < sp.getInventory().getContainerSize(); i++) items.add(sp.getInventory().getItem(i).copy());
        int selected = sp.getInventory().getSelectedSlot();
        client.execute(() -> {
            for (Component line : chat) client.gui.hud.addMessage(line);
            for (Component line : bar) client.gui.hud.setOverlayMessage(line);
            LocalPlayer local = client.player;
            if (local == null) return;
            if (serverMoved) {
                local.snapTo(x, y, z, yRot, xRot);
                local.setDeltaMovement(Vec3.ZERO);
            }
            if (motion != null) local.setDeltaMovement(motion);
            for (AttributeInstance changed : attributes) {
                AttributeInstance mine = local.getAttributes().getInstance(changed.getAttribute());
                if (mine != null) mine.replaceFrom(changed);
            }
            local.setHealth(health);
            for (int i = 0; i < items.size(); i++) local.getInventory().setItem(i, items.get(i));
            local.getInventory().setSelectedSlot(selected);
        });
    }

    /**
     * On the server thread: the entities the server tracks for the player (those of its level within
     * their type's tracking range) go to the client, which keeps copies under the same ids: new ones
     * with all their synced data, known ones with what changed, and the ones gone are removed. The
     * client's own player takes the server player's id and synced data.
     */
    private void trackEntities() {
        ServerPlayer sp = player;
        if (sp == null) return;
        ServerLevel level = sp.level();
        Map<BlockPos, BlockState> blocks = level.takeBlockChanges();
        if (!level.dimension().equals(trackedDimension)) {
            tracked.clear();
            trackedDimension = level.dimension();
            // A level the client has not seen: all of its changed blocks (the host sends its chunks).
            blocks = level.changedBlocks();
        }
        List<Seen> seen = new ArrayList<>();
        Set<Integer> now = new HashSet<>();
        for (Entity entity : level.getAllEntities()) {
            if (entity == sp) continue;
            double range = entity.getType().clientTrackingRange() * 16.0;
            if (Math.abs(entity.getX() - sp.getX()) > range || Math.abs(entity.getZ() - sp.getZ()) > range) continue;
            now.add(entity.getId());
            List<DataValue<?>> changed = entity.getEntityData().packDirty();
            List<DataValue<?>> data = tracked.contains(entity.getId()) ? changed : entity.getEntityData().getNonDefaultValues();
            seen.add(new Seen(entity.getId(), entity.getUUID(), entity.getType(), entity.getX(), entity.getY(), entity.getZ(),
                    entity.getYRot(), entity.getXRot(), entity.getYHeadRot(), entity.getDeltaMovement(), data,
                    entity instanceof Player other ? other.getGameProfile() : null));
        }
        Set<Integer> gone = new HashSet<>(tracked);
        gone.removeAll(now);
        tracked.clear();
        tracked.addAll(now);
        List<DataValue<?>> changed = sp.getEntityData().packDirty();
        List<DataValue<?>> own = trackedPlayerId == sp.getId() ? changed : sp.getEntityData().getNonDefaultValues();
        trackedPlayerId = sp.getId();
        int playerId = sp.getId();
        ResourceKey<Level> dimension = level.dimension();
        Map<BlockPos, BlockState> changedBlocks = blocks;
        client.execute(() -> {
            copyEntities(dimension, playerId, own, seen, gone);
            // The changed block states of the player's level, as the host's block update packets.
            if (client.level != null && client.level.dimension().equals(dimension)) changedBlocks.forEach((pos, state) -> client.level.setBlock(pos, state, 0));
        });
    }

    /** On the client thread: the client level (of the player's dimension) takes the tracked entities' state. */
    private void copyEntities(ResourceKey<Level> dimension, int playerId, List<DataValue<?>> own, List<Seen> seen, Set<Integer> gone) {
        LocalPlayer local = client.player;
        if (local == null || client.level == null) return;
        if (!client.level.dimension().equals(dimension)) {
            // The player changed dimension: a new client level, without the old one's copies.
            for (Entity copy : client.level.getAllEntities()) if (copy != local) copy.discard();
            client.level.removeEntityFromWorld(local);
            ClientLevel level = new ClientLevel(client.getConnection(), dimension);
            client.setLevel(level);
            local.setLevel(level);
            level.addEntity(local);
        }
        ClientLevel level = client.level;
        local.setId(playerId);
        if (own != null && !own.isEmpty()) local.getEntityData().assignValues(own);
        for (int id : gone) {
            Entity copy = level.getEntity(id);
            if (copy == null || copy == local) continue;
            level.removeEntity(id);
            copy.discard();
        }
        for (Seen entity : seen) {
            Entity copy = level.getEntity(entity.id());
            if (copy == null) {
                // Another player (an awakened enemy) has no type factory: the client makes a remote player.
                copy = entity.profile() != null ? new RemotePlayer(level, entity.profile()) : entity.type().create(level, EntitySpawnReason.LOAD);
                if (copy == null) continue;
                copy.setId(entity.id());
                copy.setUUID(entity.uuid());
                copy.snapTo(entity.x(), entity.y(), entity.z(), entity.yRot(), entity.xRot());
                level.addEntity(copy);
            } else {
                copy.setPos(entity.x(), entity.y(), entity.z());
                copy.setRot(entity.yRot(), entity.xRot());
            }
            copy.setYHeadRot(entity.yHeadRot());
            copy.setDeltaMovement(entity.motion());
            if (entity.data() != null && !entity.data().isEmpty()) copy.getEntityData().assignValues(entity.data());
        }
    }

    /**
     * Between ticks, what a verb set going reaches the screen: the server handles what the client
     * sent (and tells the client), the client handles what came back, until neither has more.
     */
    private void settle() {
        if (serverThread.isShutdown()) return;
        client.runAllTasks();
        for (int round = 0; round < 10 && server.getPendingTasksCount() > 0; round++) {
            onThread(() -> {
                server.runAllTasks();
                forwardMessages();
                trackEntities();
                return null;
            });
            client.runAllTasks();
        }
    }

    /** The name of the key bound to a key mapping ("Z", "Left Shift"), else the mapping's own name. */
    private static String boundKeyName(String mapping) {
        for (KeyMapping key : KeyMapping.all()) if (key.getName().equals(mapping)) return keyName(key.getKey());
        return TranslationTable.get(mapping, mapping);
    }

    /** A key as the controls show it: the GLFW name in words ("LEFT_SHIFT" is "Left Shift"), mouse buttons by side. */
    private static String keyName(InputConstants.Key key) {
        if (key.getType() == InputConstants.Type.MOUSE) return switch (key.getValue()) {
            case GLFW.GLFW_MOUSE_BUTTON_LEFT -> "Left Button";
            case GLFW.GLFW_MOUSE_BUTTON_RIGHT -> "Right Button";
            case GLFW.GLFW_MOUSE_BUTTON_MIDDLE -> "Middle Button";
            default -> "Button " + (key.getValue() + 1);
        };
        for (Map.Entry<String, Integer> code : keyCodes().entrySet()) {
            if (code.getValue() != key.getValue() || code.getKey().equals("GLFW_KEY_LAST")) continue;
            StringBuilder name = new StringBuilder();
            for (String word : code.getKey().substring("GLFW_KEY_".length()).split("_")) {
                if (!name.isEmpty()) name.append(' ');
                name.append(word.charAt(0)).append(word.substring(1).toLowerCase(Locale.ROOT));
            }
            return name.toString();
        }
        return key.getName();
    }

    // ---- verbs ------------------------------------------------------------------------------

    /** Runs one verb line and returns what the game showed the player meanwhile (one line each). */
    public String run(String line) {
        String text = line.strip();
        List<String> out = new ArrayList<>();
        try {
            String verb = text.isEmpty() ? "" : text.split("\\s+")[0].toLowerCase(Locale.ROOT);
            if (player == null && !List.of("", "tick", "screen", "hud", "status", "quit").contains(verb)) throw new IllegalArgumentException("[not in the game]");
            String[] a = text.substring(verb.length()).strip().isEmpty() ? new String[0] : text.substring(verb.length()).strip().split("\\s+");
            if (text.startsWith("/")) command(text.substring(1));
            else switch (verb) {
                case "give" -> give(a[0], a.length > 1 ? Integer.parseInt(a[1]) : 1);
                case "use" -> use(a.length > 0 ? Integer.parseInt(a[0]) : 1);
                case "click" -> click(a[0], a.length > 1 ? Integer.parseInt(a[1]) : 1);
                case "key" -> key(a[0], a.length > 1 ? Integer.parseInt(a[1]) : 1);
                case "hold" -> hold(a[0]);
                case "release" -> release(a[0]);
                case "slot" -> slot(Integer.parseInt(a[0]));
                case "tick" -> tick(a.length > 0 ? Integer.parseInt(a[0]) : 1);
                case "spawn" -> out.add(spawn(a[0], Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3])));
                case "look" -> look(Float.parseFloat(a[0]), Float.parseFloat(a[1]));
                case "tp" -> tp(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]));
                case "screen" -> {
                    screenSeen = null;
                    if (client.gui.screen() == null) out.add("[screen] none");
                }
                case "hud" -> out.add(hud());
                case "modmenu" -> modmenu();
                case "tab" -> out.add(tab(a[0]));
                case "press" -> press(text.substring(verb.length()).strip());
                case "type" -> type(text.substring(verb.length()).strip());
                case "scroll" -> scroll(Double.parseDouble(a[0]));
                case "esc" -> esc();
                case "status" -> out.add(status());
                case "quit" -> close();
                case "" -> { }
                default -> out.add("unknown verb: " + verb + " (give, use, click, key, hold, release, slot, tick, spawn, look, tp, /command, screen, hud, modmenu, tab, press, type, scroll, esc, status, quit)");
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            out.add("bad arguments: " + text);
        } catch (IllegalArgumentException e) {
            out.add(e.getMessage());
        }
        settle();
        out.addAll(0, shown());
        return String.join("\n", out);
    }

    /** What changed on the player's screen since the last look: chat, action bar, disconnect, open screen. */
    private List<String> shown() {
        client.runAllTasks();
        List<String> out = new ArrayList<>();
        List<Component> chat = client.gui.hud.chat();
        for (int i = chatSeen; i < chat.size(); i++) out.add("[chat] " + plain(chat.get(i)));
        chatSeen = chat.size();
        // Every action-bar message set since the last look, in order (one still being set again shows again).
        List<Hud.OverlayShown> bars = client.gui.hud.overlayHistory();
        int from = bars.size();
        while (from > 0 && bars.get(from - 1).lastSet() > overlaySeen) from--;
        for (Hud.OverlayShown bar : bars.subList(from, bars.size())) out.add("[action bar] " + plain(bar.message()));
        if (!bars.isEmpty()) overlaySeen = bars.getLast().lastSet();
        Component reason = client.getDisconnectReason();
        if (reason != null && reason != disconnectSeen) out.add("[disconnected] " + plain(reason));
        disconnectSeen = reason;
        String screen = screenText();
        if (screen != null && !screen.equals(screenSeen)) out.add(screen);
        screenSeen = screen;
        return out;
    }

    /** A message's text as shown: the section-sign formatting codes colour it and are not printed. */
    private static String plain(Component message) {
        return message.getString().replaceAll("\u00a7.", "");
    }

    /** The open screen as text (title, then its frame's lines), or null when none is open. */
    public String screenText() {
        Screen screen = client.gui.screen();
        if (screen == null) return null;
        GuiGraphicsExtractor frame = new GuiGraphicsExtractor(client.getWindow().getGuiScaledWidth(), client.getWindow().getGuiScaledHeight());
        screen.extractBackground(frame, 0, 0, 0.0F);
        screen.extractRenderState(frame, 0, 0, 0.0F);
        StringBuilder text = new StringBuilder("[screen] " + screen.getTitle().getString());
        for (String row : frame.lines()) text.append("\n  ").append(row);
        return text.toString();
    }

    /** The text of the HUD frame the last tick drew (the game's layers, then the mods' elements). */
    public String hud() {
        if (hudFrame == null || client.player == null) return "[hud] none";
        StringBuilder text = new StringBuilder("[hud]");
        for (String row : hudFrame.lines()) text.append("\n  ").append(row.replaceAll("\u00a7.", ""));
        return text.toString();
    }

    /**
     * Opens the mod's configuration screen through its "modmenu" entrypoint's factory, as Mod Menu's
     * config button does, with the open screen as the parent.
     */
    public void modmenu() {
        for (Object entry : entrypoints("modmenu")) {
            if (!(entry instanceof ModMenuApi api)) continue;
            Screen screen = api.getModConfigScreenFactory().create(client.gui.screen());
            if (screen == null) throw new IllegalArgumentException("the mod has no configuration screen");
            client.gui.setScreen(screen);
            tick(1);
            return;
        }
        throw new IllegalArgumentException("no modmenu entrypoint is loaded");
    }

    /** A creative tab's items in the order the creative inventory shows them (without the operator items). */
    public String tab(String tabId) {
        Identifier id = Identifier.parse(tabId);
        if (!BuiltInRegistries.CREATIVE_MODE_TAB.containsKey(id)) throw new IllegalArgumentException("unknown creative tab: " + tabId);
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(id);
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false));
        StringBuilder text = new StringBuilder("[tab] " + tab.getDisplayName().getString());
        for (ItemStack stack : tab.getDisplayItems()) {
            text.append("\n  ").append(BuiltInRegistries.ITEM.getKey(stack.getItem())).append("  ").append(stack.getHoverName().getString());
        }
        return text.toString();
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) tickOnce();
    }

    /**
     * Puts n of the item into the player's hand: the selected hotbar slot if it is free, else the
     * first free hotbar slot, which becomes the selected one (else anywhere in the inventory).
     */
    public void give(String itemId, int count) {
        Identifier id = Identifier.parse(itemId);
        if (!BuiltInRegistries.ITEM.containsKey(id)) throw new IllegalArgumentException("unknown item: " + itemId);
        Item item = BuiltInRegistries.ITEM.getValue(id);
        onThread(() -> {
            net.minecraft.world.entity.player.Inventory inventory = player.getInventory();
            ItemStack stack = new ItemStack(item, count);
            int slot = inventory.getSelectedItem().isEmpty() ? inventory.getSelectedSlot() : -1;
            for (int i = 0; slot < 0 && i < net.minecraft.world.entity.player.Inventory.SELECTION_SIZE; i++) {
                if (inventory.getItem(i).isEmpty()) slot = i;
            }
            if (slot < 0) {
                inventory.add(stack);
            } else {
                inventory.setItem(slot, stack);
                inventory.setSelectedSlot(slot);
            }
            return null;
        });
        tick(1);
    }

    /**
     * Holds right-click for the given ticks. At a looked-at block the block's use comes first (the
     * callback, then the game mode's use on it, which places a held block); only when that passes
     * does the item's own use start, run while held, and get released.
     */
    public void use(int ticks) {
        client.mouseButton(GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_PRESS, 0, 0);
        client.useItemAction = () -> onThread(() -> {
            if (pick() instanceof BlockHitResult block && block.getType() == HitResult.Type.BLOCK) {
                InteractionResult onBlock = UseBlockCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND, block);
                if (onBlock == InteractionResult.PASS) {
                    onBlock = player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND, block);
                }
                if (onBlock.shouldSwing()) player.swing(InteractionHand.MAIN_HAND);
                if (onBlock != InteractionResult.PASS && onBlock != InteractionResult.TRY_WITH_EMPTY_HAND) return null;
            }
            InteractionResult result = UseItemCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND);
            if (result == InteractionResult.PASS) {
                ItemStack stack = player.getMainHandItem();
                player.gameMode.useItem(player, player.level(), stack, InteractionHand.MAIN_HAND);
            }
            return null;
        });
        client.startUseItem();
        tick(ticks);
        client.mouseButton(GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_RELEASE, 0, 0);
        onThread(() -> {
            if (player.isUsingItem()) player.releaseUsingItem();
            return null;
        });
    }

    /** A left click attacks what the player looks at; a right click is a use. Held for the given ticks. */
    public void click(String button, int ticks) {
        if (button.equalsIgnoreCase("right")) {
            use(ticks);
            return;
        }
        if (!button.equalsIgnoreCase("left")) throw new IllegalArgumentException("click left|right [ticks]");
        client.mouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0, 0);
        if (client.startAttack()) onThread(() -> {
            HitResult hit = pick();
            if (hit instanceof net.minecraft.world.phys.EntityHitResult target) {
                if (AttackEntityCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND,
                        target.getEntity(), target) == InteractionResult.PASS) player.attack(target.getEntity());
            } else if (hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK) {
                if (AttackBlockCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND,
                        block.getBlockPos(), block.getDirection()) == InteractionResult.PASS) player.gameMode.destroyBlock(block.getBlockPos());
            }
            player.swing(InteractionHand.MAIN_HAND);
            return null;
        });
        tick(ticks);
        client.mouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE, 0, 0);
    }

    /** What the server player looks at within reach: the nearest entity before the block, else the block. */
    private HitResult pick() {
        Vec3 eye = player.getEyePosition(1.0F);
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(Minecraft.PICK_RANGE));
        HitResult block = player.level().clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        double reach = block.getType() == HitResult.Type.MISS ? Minecraft.PICK_RANGE * Minecraft.PICK_RANGE : block.getLocation().distanceToSqr(eye);
        HitResult best = block;
        AABB sweep = player.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0);
        for (Entity entity : player.level().getEntities(player, sweep, e -> !e.isSpectator() && e.isPickable())) {
            Vec3 at = entity.getBoundingBox().inflate(entity.getPickRadius()).clip(eye, end).orElse(null);
            if (at != null && at.distanceToSqr(eye) < reach) {
                reach = at.distanceToSqr(eye);
                best = new net.minecraft.world.phys.EntityHitResult(entity, at);
            }
        }
        return best;
    }

    /** Holds keys by GLFW name ("Z", "SPACE", "LEFT_SHIFT"; "shift+Z" holds both) for the given ticks. */
    public void key(String keys, int ticks) {
        pressKeys(keys);
        tick(ticks);
        releaseKeys(keys);
    }

    /** Presses keys as {@link #key} does and keeps them down across verbs until {@link #release}; one tick. */
    public void hold(String keys) {
        pressKeys(keys);
        tick(1);
    }

    /** Lets go of keys held by {@link #hold}; one tick. */
    public void release(String keys) {
        releaseKeys(keys);
        tick(1);
    }

    /** Presses the keys of "Z", "shift+Z" and the like, with the Shift modifier when Shift is one of them. */
    private void pressKeys(String keys) {
        List<Integer> codes = new ArrayList<>();
        for (String name : keys.split("\\+")) codes.add(keyCode(name));
        int modifiers = codes.contains(GLFW.GLFW_KEY_LEFT_SHIFT) ? GLFW.GLFW_MOD_SHIFT : 0;
        for (int code : codes) client.keyPress(code, GLFW.GLFW_PRESS, modifiers);
    }

    private void releaseKeys(String keys) {
        for (String name : keys.split("\\+")) client.keyPress(keyCode(name), GLFW.GLFW_RELEASE, 0);
    }

    /** Selects hotbar slot n (1 to 9), as the number keys do. */
    public void slot(int n) {
        if (n < 1 || n > net.minecraft.world.entity.player.Inventory.SELECTION_SIZE) throw new IllegalArgumentException("slot 1-9");
        onThread(() -> {
            player.getInventory().setSelectedSlot(n - 1);
            return null;
        });
        tick(1);
    }

    private static int keyCode(String name) {
        String upper = name.toUpperCase(Locale.ROOT);
        if (upper.equals("SHIFT")) upper = "LEFT_SHIFT";
        if (upper.equals("CTRL") || upper.equals("CONTROL")) upper = "LEFT_CONTROL";
        if (upper.equals("ALT")) upper = "LEFT_ALT";
        Integer code = keyCodes().get("GLFW_KEY_" + upper);
        if (code == null) throw new IllegalArgumentException("unknown key: " + name);
        return code;
    }

    private static Map<String, Integer> keyCodes;

    /** The GLFW key constants by name, read from the class file (loading GLFW would load its native library). */
    private static synchronized Map<String, Integer> keyCodes() {
        if (keyCodes != null) return keyCodes;
        Map<String, Integer> codes = new java.util.HashMap<>();
        try (InputStream in = Game.class.getClassLoader().getResourceAsStream("org/lwjgl/glfw/GLFW.class")) {
            new org.objectweb.asm.ClassReader(in).accept(new org.objectweb.asm.ClassVisitor(org.objectweb.asm.Opcodes.ASM9) {
                @Override
                public org.objectweb.asm.FieldVisitor visitField(int access, String field, String descriptor, String signature, Object value) {
                    if (field.startsWith("GLFW_KEY_") && value instanceof Integer code) codes.put(field, code);
                    return null;
                }
            }, org.objectweb.asm.ClassReader.SKIP_CODE);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return keyCodes = codes;
    }

    /** Spawns an entity at an offset from the player; returns a line naming it. */
    public String spawn(String entityId, double dx, double dy, double dz) {
        Identifier id = Identifier.parse(entityId);
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id)) throw new IllegalArgumentException("unknown entity: " + entityId);
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
        String line = onThread(() -> {
            Entity entity = type.create(player.level());
            if (entity == null) return "cannot spawn " + entityId;
            entity.snapTo(player.getX() + dx, player.getY() + dy, player.getZ() + dz, 0.0F, 0.0F);
            player.level().addFreshEntity(entity);
            return "spawned " + id + " #" + entity.getId() + String.format(Locale.ROOT, " at %.1f %.1f %.1f", entity.getX(), entity.getY(), entity.getZ());
        });
        tick(1);
        return line;
    }

    public void look(float yaw, float pitch) {
        onThread(() -> {
            player.setYRot(yaw);
            player.setXRot(pitch);
            player.setYHeadRot(yaw);
            return null;
        });
        tick(1);
    }

    public void tp(double x, double y, double z) {
        onThread(() -> {
            player.connection.teleport(x, y, z, player.getYRot(), player.getXRot());
            return null;
        });
        tick(1);
    }

    /** Runs a command as the player types it (without the slash). */
    public void command(String command) {
        onThread(() -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command));
        tick(1);
    }

    /** Clicks the widget of the open screen whose label is given. */
    public void press(String label) {
        Screen screen = client.gui.screen();
        if (screen == null) throw new IllegalArgumentException("no screen is open");
        for (AbstractWidget widget : screen.widgets()) {
            if (widget.visible && widget.getMessage() != null && widget.getMessage().getString().strip().equalsIgnoreCase(label)) {
                double x = widget.getX() + widget.getWidth() / 2.0, y = widget.getY() + widget.getHeight() / 2.0;
                client.mouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, x, y);
                client.mouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE, x, y);
                tick(1);
                return;
            }
        }
        List<String> labels = new ArrayList<>();
        for (AbstractWidget widget : screen.widgets()) if (widget.getMessage() != null) labels.add(widget.getMessage().getString());
        throw new IllegalArgumentException("no widget labelled \"" + label + "\" (there are: " + String.join(", ", labels) + ")");
    }

    public void type(String text) {
        for (char c : text.toCharArray()) client.charTyped(c, 0);
        tick(1);
    }

    public void scroll(double dy) {
        client.mouseScroll(client.getWindow().getGuiScaledWidth() / 2.0, client.getWindow().getGuiScaledHeight() / 2.0, 0, dy);
        tick(1);
    }

    public void esc() {
        client.keyPress(GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_PRESS, 0);
        client.keyPress(GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_RELEASE, 0);
        tick(1);
    }

    /** The player's state as the server has it. */
    public String status() {
        if (player == null) return "[status] not in the game";
        return onThread(() -> {
            StringBuilder out = new StringBuilder("[status]");
            out.append(String.format(Locale.ROOT, "\n  position %.2f %.2f %.2f in %s, looking %.0f %.0f, day time %d", player.getX(), player.getY(), player.getZ(),
                    player.level().dimension().identifier(), player.getYRot(), player.getXRot(), player.level().getDayTime()));
            out.append(String.format(Locale.ROOT, "\n  health %.1f/%.1f, food %d, game mode %s", player.getHealth(), player.getMaxHealth(),
                    player.getFoodData().getFoodLevel(), player.gameMode.getGameModeForPlayer().getName()));
            List<String> effects = new ArrayList<>();
            for (MobEffectInstance effect : player.getActiveEffects()) {
                String name = effect.getEffect().value().getDisplayName().getString();
                if (name.equals(effect.getEffect().value().getDescriptionId())) name = effect.getEffect().getRegisteredName();
                effects.add(name + " " + (effect.getAmplifier() + 1) + " (" + (effect.getDuration() < 0 ? "infinite" : effect.getDuration() + " ticks") + ")");
            }
            out.append("\n  effects ").append(effects.isEmpty() ? "none" : String.join(", ", effects));
            out.append("\n  held ").append(describe(player.getMainHandItem()));
            List<String> items = new ArrayList<>();
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (!stack.isEmpty()) items.add(i + ": " + describe(stack));
            }
            out.append("\n  inventory ").append(items.isEmpty() ? "empty" : String.join(", ", items));
            List<String> attached = new ArrayList<>();
            for (Map.Entry<net.fabricmc.fabric.api.attachment.v1.AttachmentType<?>, Object> entry : AttachmentStorage.entries(player).entrySet()) {
                if (!worthShowing(entry.getValue())) continue;
                String value = String.valueOf(entry.getValue());
                attached.add(entry.getKey().identifier() + " = " + (value.length() > 120 ? value.substring(0, 100) + "... (" + value.length() + " chars)" : value));
            }
            out.append("\n  attachments ").append(attached.isEmpty() ? "none set" : String.join("\n    ", attached));
            return out.toString();
        });
    }

    /** Attachments at their plain defaults (false, zero, empty) are left out of the status. */
    private static boolean worthShowing(Object value) {
        if (value == null || Boolean.FALSE.equals(value)) return false;
        if (value instanceof Number number) return number.doubleValue() != 0.0;
        if (value instanceof java.util.Collection<?> c) return !c.isEmpty();
        if (value instanceof Map<?, ?> m) return !m.isEmpty();
        return !(value instanceof CharSequence text) || !text.isEmpty();
    }

    private static String describe(ItemStack stack) {
        if (stack.isEmpty()) return "nothing";
        return stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    // ---- access for tests -------------------------------------------------------------------

    public MinecraftServer server() { return server; }

    Link clientEnd() { return clientEnd; }

    public Minecraft client() { return client; }

    /** The player on the server, or null when it never got into play. */
    public ServerPlayer player() { return player; }

    public ServerLevel level() { return player == null ? server.overworld() : player.level(); }

    /** Why the client's connection ended, or null while it is connected. */
    public String disconnectReason() {
        Component reason = client.getDisconnectReason();
        return reason == null ? null : reason.getString();
    }

    /** Stops the server and the client's connection; the game cannot be used afterwards. */
    @Override
    public void close() {
        if (serverThread.isShutdown()) return;
        if (!clientEnd.isDisconnected()) clientEnd.disconnect(Component.literal("Quit"));
        onThread(() -> {
            server.runAllTasks();
            server.stopServer();
            return null;
        });
        client.runAllTasks();
        serverThread.shutdown();
        NetworkingImpl.setTransport(null);
        // The game's folder (its world and config) goes with it.
        try (java.util.stream.Stream<Path> files = Files.exists(gameDir) ? Files.walk(gameDir) : java.util.stream.Stream.empty()) {
            for (Path file : files.sorted(java.util.Comparator.reverseOrder()).toList()) Files.delete(file);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
