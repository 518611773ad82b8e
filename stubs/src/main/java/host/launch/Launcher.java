// Stand-in for the host (the launcher that starts the integrated game); not the real game.
package host.launch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Starts the game (see {@link Game}) and reads one verb a line from standard input, printing what
 * the game shows the player after each. Ends on "quit" or at the end of the input. The argument
 * "--without-mod" starts the client without the mod.
 */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws IOException {
        Game.ClientMods mods = Game.ClientMods.WITH_MOD;
        for (String arg : args) {
            if (!arg.equals("--without-mod")) {
                System.err.println("unknown argument: " + arg + " (--without-mod starts the client without the mod)");
                System.exit(2);
            }
            mods = Game.ClientMods.WITHOUT_MOD;
        }
        Game game = Game.start(mods);
        System.out.println(game.player() == null ? "[not in the game]" : "[joined as " + game.player().getGameProfile().name() + "]");
        print(game.run("tick 0"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank()) continue;
            System.out.println("> " + line.strip());
            print(game.run(line));
            if (line.strip().equalsIgnoreCase("quit")) break;
        }
        game.close();
        System.out.flush();
        System.exit(0);
    }

    private static void print(String text) {
        if (!text.isEmpty()) System.out.println(text);
    }
}
