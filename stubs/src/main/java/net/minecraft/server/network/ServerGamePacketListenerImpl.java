// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerLoadedPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/** The server end of a player's connection during play. */
public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl implements ServerGamePacketListener {
    public ServerPlayer player;
    private boolean playerLoaded;
    private int awaitingTeleport;
    private int tickCount;
    private ServerboundContainerClickPacket lastContainerClick;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        super(server, connection, cookie);
        this.player = player;
        player.connection = this;
        connection.setListener(this);
    }

    @Override
    protected GameProfile playerProfile() { return player.getGameProfile(); }

    public ServerPlayer getPlayer() { return player; }

    public boolean hasClientLoaded() { return playerLoaded; }

    public int awaitingTeleports() { return awaitingTeleport; }

    /** Each server tick the connection drives its player's entity update. */
    public void tick() {
        tickCount++;
        player.doTick();
    }

    public ServerboundContainerClickPacket lastContainerClick() { return lastContainerClick; }

    /** Moves the player on the server and tells the client where it is now. */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        awaitingTeleport++;
        player.snapTo(x, y, z, yRot, xRot);
        clientPlace = null;
    }

    /** Where the client last put the player or was told it is (position, then rotation); null while a teleport is on its way. */
    private double[] clientPlace;

    private double[] place() {
        return new double[] {player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot()};
    }

    /** Whether the client knows where the player is: the server has not moved it since. */
    private boolean placeKnown() {
        return clientPlace != null && java.util.Arrays.equals(clientPlace, place());
    }

    /**
     * Whether the server moved the player (a teleport, or any change of place not from the client)
     * since the client last moved it or was told; the client is told now, so it is taken as known.
     */
    public boolean takeServerMove() {
        if (placeKnown()) return false;
        clientPlace = place();
        return true;
    }

    /**
     * The client moved its player: the server puts it where the client says and checks the fall
     * (landing, fall damage). A move that was sent before the client learned of a server move is
     * dropped.
     */
    @Override
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, player.level());
        if (!placeKnown()) return;
        double x = packet.getX(player.getX());
        double y = packet.getY(player.getY());
        double z = packet.getZ(player.getZ());
        float yRot = packet.getYRot(player.getYRot());
        float xRot = packet.getXRot(player.getXRot());
        net.minecraft.world.phys.Vec3 moved = new net.minecraft.world.phys.Vec3(x - player.getX(), y - player.getY(), z - player.getZ());
        player.snapTo(x, y, z, yRot, xRot);
        player.setYHeadRot(yRot);
        player.setDeltaMovement(moved);
        player.checkMovementStatistics(moved.x, moved.y, moved.z);
        player.doCheckFallDamage(moved.y, packet.isOnGround());
        player.setOnGround(packet.isOnGround());
        clientPlace = place();
    }

    @Override
    public void handlePlayerAction(ServerboundPlayerActionPacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, player.level());
        switch (packet.getAction()) {
            case DROP_ITEM -> player.drop(false);
            case DROP_ALL_ITEMS -> player.drop(true);
            case SWAP_ITEM_WITH_OFFHAND -> {
                ItemStack off = player.getItemInHand(InteractionHand.OFF_HAND);
                player.setItemInHand(InteractionHand.OFF_HAND, player.getItemInHand(InteractionHand.MAIN_HAND));
                player.setItemInHand(InteractionHand.MAIN_HAND, off);
            }
            case START_DESTROY_BLOCK, STOP_DESTROY_BLOCK -> player.gameMode.destroyBlock(packet.getPos());
            case RELEASE_USE_ITEM -> player.releaseUsingItem();
            default -> {}
        }
    }

    @Override
    public void handleSetCarriedItem(ServerboundSetCarriedItemPacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, player.level());
        if (packet.slot() >= 0 && packet.slot() < 9) player.getInventory().setSelectedSlot(packet.slot());
    }

    /** The server player sneaks while the client holds the sneak key. */
    @Override
    public void handlePlayerInput(ServerboundPlayerInputPacket packet) { player.setShiftKeyDown(packet.shift()); }

    /** The client's flying follows a double tap of jump; the server allows it only while the player may fly. */
    @Override
    public void handlePlayerAbilities(net.minecraft.network.protocol.game.ServerboundPlayerAbilitiesPacket packet) {
        player.getAbilities().flying = packet.flying() && player.getAbilities().mayfly;
    }

    @Override
    public void handleContainerClick(ServerboundContainerClickPacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, player.level());
        lastContainerClick = packet;
        // The click itself is not simulated; the menu is resent so the client matches the server.
        player.containerMenu.sendAllDataToRemote();
    }

    @Override
    public void handleAcceptPlayerLoad(ServerboundPlayerLoadedPacket packet) { playerLoaded = true; }

    @Override
    public void onDisconnect(Component reason) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, server);
        player.disconnect();
        server.getPlayerList().remove(player);
    }
}
