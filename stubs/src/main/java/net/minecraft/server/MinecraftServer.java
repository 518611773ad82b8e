// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

/**
 * The game server: its levels, player list and commands, a task queue run on the server thread,
 * and the tick that advances everything. The host's Fabric events (lifecycle, ticks) fire here.
 */
public class MinecraftServer implements Executor, CommandSource, AutoCloseable {
    private final Path worldPath;
    private final RegistryAccess registryAccess;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private Commands commands;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Map<UUID, PermissionLevel> operators = new HashMap<>();
    private final List<Component> consoleMessages = Collections.synchronizedList(new ArrayList<>());
    private volatile Thread serverThread;
    private volatile boolean running;
    private volatile boolean stopped;
    private int tickCount;
    private NameAndId singleplayerProfile;

    /**
     * The real server builds its levels from the dimension registry while loading the world; this
     * constructor instead adds the overworld, nether, end and each
     * data/<namespace>/dimension/<path>.json found on the class path.
     */
    public MinecraftServer(Path worldPath) {
        this.worldPath = worldPath;
        this.registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        this.serverThread = Thread.currentThread();
        this.playerList = new PlayerList(this);
        addLevel(new ServerLevel(this, Level.OVERWORLD));
        addLevel(new ServerLevel(this, Level.NETHER));
        addLevel(new ServerLevel(this, Level.END));
        for (ResourceKey<Level> dimension : dataDimensions()) addLevel(dimension);
    }

    // ---- levels -------------------------------------------------------------------------

    public ServerLevel addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
        return level;
    }

    /** Adds a level for a (data-defined) dimension if it is not there yet. */
    public ServerLevel addLevel(ResourceKey<Level> dimension) {
        ServerLevel existing = levels.get(dimension);
        return existing != null ? existing : addLevel(new ServerLevel(this, dimension));
    }

    /** The dimensions the data on the class path declares: data/<namespace>/dimension/<path>.json. */
    private static List<ResourceKey<Level>> dataDimensions() {
        java.util.Set<String> ids = new java.util.TreeSet<>();
        try {
            java.util.Enumeration<java.net.URL> roots = MinecraftServer.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                java.net.URL root = roots.nextElement();
                if (root.getProtocol().equals("file")) {
                    Path data = Path.of(root.toURI());
                    try (java.util.stream.Stream<Path> files = java.nio.file.Files.walk(data, 3)) {
                        files.map(f -> data.relativize(f).toString().replace('\\', '/')).forEach(name -> collectDimension(name, ids));
                    }
                } else if (root.openConnection() instanceof java.net.JarURLConnection jar) {
                    jar.getJarFile().stream().forEach(entry -> {
                        if (entry.getName().startsWith("data/")) collectDimension(entry.getName().substring(5), ids);
                    });
                }
            }
        } catch (java.io.IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Cannot list the data on the class path", e);
        }
        List<ResourceKey<Level>> out = new ArrayList<>();
        for (String id : ids) out.add(ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, net.minecraft.resources.Identifier.parse(id)));
        return out;
    }

    /** "namespace/dimension/path.json" names the dimension namespace:path. */
    private static void collectDimension(String name, java.util.Set<String> ids) {
        String[] parts = name.split("/");
        if (parts.length == 3 && parts[1].equals("dimension") && parts[2].endsWith(".json")) {
            ids.add(parts[0] + ":" + parts[2].substring(0, parts[2].length() - ".json".length()));
        }
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }

    public Iterable<ServerLevel> getAllLevels() { return List.copyOf(levels.values()); }

    public Set<ResourceKey<Level>> levelKeys() { return Collections.unmodifiableSet(levels.keySet()); }

    public RegistryAccess registryAccess() { return registryAccess; }

    public Path getWorldPath(LevelResource resource) { return worldPath.resolve(resource.getId()).normalize(); }

    /**
     * Returns the world folder, whereas the real server returns its run directory.
     */
    public Path getServerDirectory() { return worldPath; }

    // ---- players and commands -------------------------------------------------------------

    public PlayerList getPlayerList() { return playerList; }

    public int getPlayerCount() { return playerList.getPlayerCount(); }

    public Commands getCommands() {
        if (commands == null) commands = new Commands(Commands.CommandSelection.INTEGRATED, net.minecraft.commands.CommandBuildContext.simple(registryAccess));
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        return new CommandSourceStack(this, level == null ? Vec3.ZERO : Vec3.atBottomCenterOf(level.getRespawnData().globalPos().pos()), level,
                LevelBasedPermissionSet.OWNER, "Server", Component.literal("Server"), this, null);
    }

    /** The owner of an integrated (single player) game. */
    public void setSingleplayerProfile(GameProfile profile) { this.singleplayerProfile = profile == null ? null : new NameAndId(profile); }

    public boolean isSingleplayer() { return singleplayerProfile != null; }

    public boolean isSingleplayerOwner(NameAndId player) { return singleplayerProfile != null && singleplayerProfile.equals(player); }

    /**
     * Fixed at false here; in the real game the dedicated or integrated server subclass decides.
     */
    public boolean isDedicatedServer() { return false; }

    public void setOperator(UUID player, PermissionLevel level) {
        if (level == null || level == PermissionLevel.ALL) operators.remove(player); else operators.put(player, level);
    }

    /** Operators get their level; the single player owner gets the owner level; everyone else none. */
    public PermissionSet getProfilePermissions(NameAndId player) {
        PermissionLevel level = operators.get(player.id());
        if (level != null) return LevelBasedPermissionSet.forLevel(level);
        if (isSingleplayerOwner(player)) return LevelBasedPermissionSet.OWNER;
        return LevelBasedPermissionSet.ALL;
    }

    // ---- command source (the console) ------------------------------------------------------

    @Override public void sendSystemMessage(Component message) { consoleMessages.add(message); }
    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
    @Override public boolean shouldInformAdmins() { return true; }

    /**
     * Console output is kept in this list instead of being logged as the real server does.
     */
    public List<Component> consoleMessages() { return consoleMessages; }

    // ---- threads and tasks ----------------------------------------------------------------

    public void setServerThread(Thread thread) { this.serverThread = thread; }

    public Thread getRunningThread() { return serverThread; }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Runs the task now when already on the server thread, else queues it for the next tick. */
    @Override
    public void execute(Runnable task) {
        // Runs at once on the server thread even while a queued task is running, where the real
        // event loop would queue it.
        if (isSameThread()) task.run(); else tasks.add(task);
    }

    public CompletableFuture<Void> submit(Runnable task) {
        // Always queues, even on the server thread, unlike the real submit; the future completes
        // only when a later runAllTasks reaches it.
        CompletableFuture<Void> future = new CompletableFuture<>();
        tasks.add(() -> {
            try {
                task.run();
                future.complete(null);
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    public void tell(Runnable task) { tasks.add(task); }

    public int getPendingTasksCount() { return tasks.size(); }

    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    // ---- lifecycle and ticks --------------------------------------------------------------

    /** Starts the server on the calling thread (which becomes the server thread). */
    public void start() {
        // Fires both events back to back, with no world loading or tick loop between them.
        serverThread = Thread.currentThread();
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        getCommands();
        running = true;
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    public boolean isRunning() { return running; }

    public boolean isStopped() { return stopped; }

    public int getTickCount() { return tickCount; }

    /** One server tick: queued tasks, then every level, then the players' connections. */
    public void tickServer() {
        // Takes no time budget and drains the task queue inside the tick, before the levels and
        // after the players, not between ticks as the real server does.
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        tickCount++;
        runAllTasks();
        for (ServerLevel level : getAllLevels()) {
            ServerTickEvents.START_LEVEL_TICK.invoker().onStartTick(level);
            level.tick();
            ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(level);
        }
        playerList.tick();
        runAllTasks();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /**
     * Ignores wait; the real method also joins the server thread when it is true.
     */
    public void halt(boolean wait) { running = false; }

    /** Saves the players and every level's saved data. */
    public void saveEverything() {
        // Writes no chunks and takes none of the real method's flags.
        playerList.saveAll();
        for (ServerLevel level : getAllLevels()) level.getDataStorage().saveAndJoin();
    }

    public void stopServer() {
        if (stopped) return;
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        running = false;
        playerList.removeAll();
        runAllTasks();
        saveEverything();
        stopped = true;
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    @Override
    public void close() { stopServer(); }
}
