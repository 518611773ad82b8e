// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec2;

/**
 * The player this client controls. Each tick its walking impulses, jump, sneak and sprint come
 * from {@link #input}, which the client updates from the keys before the level ticks.
 */
public class LocalPlayer extends AbstractClientPlayer {
    /** Sneaking walks at this fraction of normal speed. */
    public static final float SNEAK_SPEED = 0.3F;

    protected final Minecraft minecraft;
    public final ClientPacketListener connection;
    public ClientInput input;
    /** Whether jump was held on the last tick, and the ticks left for a second press to toggle flying. */
    private boolean wasJumping;
    private int jumpTriggerTime;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level, connection.getLocalGameProfile());
        this.minecraft = minecraft;
        this.connection = connection;
        this.input = new KeyboardInput(minecraft.options);
    }

    @Override
    public void aiStep() {
        Vec2 move = input.getMoveVector();
        boolean sneaking = input.keyPresses.shift();
        float scale = sneaking ? SNEAK_SPEED : 1.0F;
        xxa = move.x * scale;
        zza = move.y * scale;
        jumping = input.keyPresses.jump();
        // A player who may fly starts or stops flying with two presses of jump within 7 ticks.
        if (jumpTriggerTime > 0) jumpTriggerTime--;
        if (getAbilities().mayfly && jumping && !wasJumping) {
            if (jumpTriggerTime == 0) {
                jumpTriggerTime = 7;
            } else {
                getAbilities().flying = !getAbilities().flying;
                onUpdateAbilities();
                jumpTriggerTime = 0;
            }
        }
        wasJumping = jumping;
        // The server learns of a change in the sneak key, as it acts on sneaking too.
        if (sneaking != isShiftKeyDown()) connection.send(new net.minecraft.network.protocol.game.ServerboundPlayerInputPacket(sneaking));
        setShiftKeyDown(sneaking);
        setSprinting(input.keyPresses.sprint() && move.y > 0 && !sneaking);
        super.aiStep();
    }

    /** After each tick the server learns where this client moved its player. */
    @Override
    public void tick() {
        super.tick();
        connection.send(new net.minecraft.network.protocol.game.ServerboundMovePlayerPacket.PosRot(getX(), getY(), getZ(),
                getYRot(), getXRot(), onGround(), horizontalCollision));
    }

    /** The server learns when this client starts or stops flying. */
    @Override
    public void onUpdateAbilities() {
        connection.send(new net.minecraft.network.protocol.game.ServerboundPlayerAbilitiesPacket(getAbilities().flying));
    }

    @Override
    public boolean isLocalPlayer() {
        return true;
    }

    /** Also adds the message to this client's chat. */
    @Override
    public void sendSystemMessage(Component message) {
        super.sendSystemMessage(message);
        minecraft.gui.hud.addMessage(message);
    }

    /** Also shows the message on the action bar of this client's HUD. */
    @Override
    public void sendOverlayMessage(Component message) {
        super.sendOverlayMessage(message);
        minecraft.gui.hud.setOverlayMessage(message);
    }
}
