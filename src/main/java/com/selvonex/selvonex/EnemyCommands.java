/*
 * Registers the gamemaster-only /powers enemy command tree: spawn creates one enemy near the
 * command source, with a named power or a random one, and clear removes every powered enemy
 * through EnemyManager and reports the count it returns.
 */
package com.selvonex.selvonex;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.phys.Vec3;

/** Operator controls for manual enemy generation and population cleanup. */
public final class EnemyCommands {
    private EnemyCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> spawn = Commands.literal("spawn").executes(context ->
                spawn(context.getSource(), null));
        // Both bare spawn and spawn random pass null, which leaves the choice to EnemyManager's
        // random pick among the allowed powers.
        spawn.then(Commands.literal("random").executes(context -> spawn(context.getSource(), null)));
        // One literal subcommand is built for each power name, so the tree follows the contents of
        // POWERS at registration time.
        for (String power : PowerTransfer.POWERS) {
            spawn.then(Commands.literal(power).executes(context -> spawn(context.getSource(), power)));
        }
        dispatcher.register(Commands.literal("powers").then(Commands.literal("enemy")
                .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                .then(spawn)
                .then(Commands.literal("clear").executes(context -> {
                    int count = EnemyManager.clear(context.getSource().getServer());
                    context.getSource().sendSuccess(() -> Component.literal("Removed " + count + " powered enemies."), true);
                    return count;
                }))));
    }

    private static int spawn(CommandSourceStack source, String power) {
        ServerPlayer player = source.getPlayer();
        // A player gets the enemy five blocks along their horizontal look; facing straight along
        // +x gives an offset of (5, 0, 0), and looking up or down shortens it because the vertical
        // part is zeroed. Non-player sources use a fixed 3-block offset on x.
        Vec3 at = source.getPosition().add(player == null ? new Vec3(3, 0, 0)
                : player.getLookAngle().multiply(5, 0, 5));
        PoweredEnemy enemy = EnemyManager.spawn(source.getLevel(), at, power);
        if (enemy == null) {
            source.sendFailure(Component.literal("Could not spawn: check the enemy limit and enabled power pool."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Spawned Awakened " + enemy.power +
                ". Same ability stats and exhaustion rules as players."), true);
        return 1;
    }
}
