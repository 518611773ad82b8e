// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/** A server player's game mode and its item use and block breaking. */
public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    protected ServerLevel level;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    private GameType previousGameModeForPlayer;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
        this.level = player.level();
    }

    public void setLevel(ServerLevel level) { this.level = level; }

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }

    public GameType getPreviousGameModeForPlayer() { return previousGameModeForPlayer; }

    /** Returns false when the player already is in that mode. */
    public boolean changeGameModeForPlayer(GameType gameType) {
        if (gameType == gameModeForPlayer) return false;
        previousGameModeForPlayer = gameModeForPlayer;
        gameModeForPlayer = gameType;
        player.onGameModeChanged(gameType);
        return true;
    }

    public boolean isSurvival() { return gameModeForPlayer.isSurvival(); }

    public boolean isCreative() { return gameModeForPlayer.isCreative(); }

    /** Right-click with an item in the air. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR || stack.isEmpty()) return InteractionResult.PASS;
        if (player.getCooldowns().isOnCooldown(stack)) return InteractionResult.PASS;
        return stack.use(level, player, hand);
    }

    /** Right-click with an item on a block. */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        if (gameModeForPlayer == GameType.SPECTATOR || stack.isEmpty()) return InteractionResult.PASS;
        if (gameModeForPlayer == GameType.ADVENTURE) return InteractionResult.PASS;
        return stack.useOn(new UseOnContext(player, hand, hit));
    }

    /** Breaks a block as this player would; creative and survival both break it, survival drops it. */
    public boolean destroyBlock(BlockPos pos) {
        if (gameModeForPlayer.isBlockPlacingRestricted()) return false;
        if (level.getBlockState(pos).isAir()) return false;
        // Mining time is not modelled: survival breaks any block that mining makes progress on.
        if (!isCreative() && level.getBlockState(pos).getDestroyProgress(player, level, pos) <= 0.0F) return false;
        return level.destroyBlock(pos, !isCreative(), player);
    }

    public void tick() {}
}
