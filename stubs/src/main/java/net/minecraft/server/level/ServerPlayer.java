// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.GameType;

/** A player on the server: its connection, game mode, client settings and permissions. */
public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    private ClientInformation clientInformation;
    private int spawnInvulnerableTime = 60;
    private boolean disconnected;
    private double walkedDistance;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInformation) {
        super(level, profile);
        this.server = server;
        this.clientInformation = clientInformation;
        this.gameMode = new ServerPlayerGameMode(this);
        ServerLevel.RespawnData spawn = level.getRespawnData();
        snapTo(spawn.globalPos().pos().getX() + 0.5, spawn.globalPos().pos().getY(), spawn.globalPos().pos().getZ() + 0.5,
                spawn.yaw(), spawn.pitch());
    }

    @Override
    public ServerLevel level() { return (ServerLevel) super.level(); }

    public MinecraftServer getServer() { return server; }

    public NameAndId nameAndId() { return new NameAndId(getGameProfile()); }

    public ClientInformation clientInformation() { return clientInformation; }

    public void updateOptions(ClientInformation information) { this.clientInformation = information; }

    public PermissionSet permissions() { return server.getProfilePermissions(nameAndId()); }

    // ---- game mode ------------------------------------------------------------------------

    public boolean setGameMode(GameType gameType) { return gameMode.changeGameModeForPlayer(gameType); }

    /** Called by the game mode after a change; abilities follow the mode. */
    protected void onGameModeChanged(GameType gameType) {
        getAbilities().mayfly = gameType == GameType.CREATIVE || gameType == GameType.SPECTATOR;
        getAbilities().instabuild = gameType == GameType.CREATIVE;
        getAbilities().invulnerable = gameType == GameType.CREATIVE || gameType == GameType.SPECTATOR;
        if (!getAbilities().mayfly) getAbilities().flying = false;
        if (gameType == GameType.SPECTATOR) getAbilities().flying = true;
        onUpdateAbilities();
    }

    /** The client learns the abilities whenever they change. */
    @Override
    public void onUpdateAbilities() {
        if (connection != null) connection.send(new net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket(getAbilities()));
    }

    @Override
    public boolean isSpectator() { return gameMode != null && gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    @Override
    public boolean isCreative() { return gameMode != null ? gameMode.getGameModeForPlayer() == GameType.CREATIVE : super.isCreative(); }

    /** Whether this player may hurt the other player (both must allow PvP; here: always, unless the same). */
    public boolean canHarmPlayer(Player other) {
        return other != this;
    }

    /** Whether a client controls this player's movement. */
    public boolean isClientAuthoritative() { return connection != null; }

    /**
     * Throws the selected item (one, or the whole stack) forward from the eyes; false if the hand
     * is empty.
     */
    public boolean drop(boolean all) {
        Inventory inventory = getInventory();
        ItemStack selected = inventory.getSelectedItem();
        if (selected.isEmpty()) return false;
        ItemStack removed = inventory.removeItem(inventory.getSelectedSlot(), all ? selected.getCount() : 1);
        if (removed.isEmpty()) return false;
        Vec3 look = getLookAngle();
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), removed,
                look.x * 0.3, look.y * 0.3 + 0.1, look.z * 0.3);
        item.setPickUpDelay(40);
        level().addFreshEntity(item);
        return true;
    }

    // ---- messages -------------------------------------------------------------------------

    /** A chat message, or with overlay an action-bar message (both recorded by Player). */
    public void sendSystemMessage(Component message, boolean overlay) {
        if (overlay) sendOverlayMessage(message); else sendSystemMessage(message);
    }

    // ---- commands -------------------------------------------------------------------------

    /** Where this player's command feedback goes: its chat. */
    public CommandSource commandSource() {
        ServerPlayer self = this;
        return new CommandSource() {
            @Override public void sendSystemMessage(Component message) { self.sendSystemMessage(message); }
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            @Override public boolean shouldInformAdmins() { return true; }
        };
    }

    /** A command source for commands this player types: at its position, with its permissions. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(commandSource(), position(), level(), permissions(), getName().getString(),
                getDisplayName(), server, this);
    }

    // ---- server state ---------------------------------------------------------------------

    public ServerStatsCounter getStats() { return server.getPlayerList().getPlayerStats(this); }

    public PlayerAdvancements getAdvancements() { return server.getPlayerList().getPlayerAdvancements(this); }

    public boolean hasDisconnected() { return disconnected; }

    public void disconnect() { disconnected = true; }

    public boolean isInvulnerableDuringSpawn() { return spawnInvulnerableTime > 0; }

    /** The server's part of the player tick; movement and living updates run in doTick. */
    @Override
    public void tick() {
        if (spawnInvulnerableTime > 0) spawnInvulnerableTime--;
        gameMode.tick();
    }

    /** A player whose client moves it is moved by its client's move packets, not by the server. */
    @Override
    public void travel(net.minecraft.world.phys.Vec3 input) {
        if (!isClientAuthoritative()) super.travel(input);
    }

    /** The fall of a move its client made, as the entity's own move checks it. */
    public void doCheckFallDamage(double dy, boolean onGround) {
        checkFall(dy, onGround);
    }

    /** The player's entity update (movement, effects, health), driven by its connection each tick. */
    public void doTick() {
        if (isRemoved()) return;
        double x = getX(), y = getY(), z = getZ();
        super.tick();
        checkMovementStatistics(getX() - x, getY() - y, getZ() - z);
    }

    /** Adds the distance moved to the walked-distance total. */
    public void checkMovementStatistics(double dx, double dy, double dz) {
        walkedDistance += Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public double walkedDistance() { return walkedDistance; }
}
