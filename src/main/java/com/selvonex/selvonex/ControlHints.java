/*
 * Turns instruction strings into chat components in which control names become keybind components,
 * so players see their own bound keys. A regex finds each control token, text between matches is
 * copied as literals, and each token is swapped for one keybind, or two joined by "/".
 */
package com.selvonex.selvonex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class ControlHints {
    /**
     * A token must stand alone, not inside a word, or directly follow a formatting code. For
     * example, the Z in "§7Z:" matches but the Z in "Zone" does not. Jump and Space match only in
     * the listed phrases, or as "Space" before a colon.
     */
    private static final Pattern CONTROL = Pattern.compile(
            "(?:(?<=§[0-9a-fk-or])|(?<![\\p{L}\\p{N}_]))(?:Shift|Sneak|Crouch|Sprint|W/S|A/D|Z|X|C|V|O)(?![\\p{L}\\p{N}_])"
                    + "|(?<=Double-tap )(?:Jump|Space)\\b|(?<=hold )Jump\\b|(?<=\\+ )Jump\\b|Space(?=:)");

    private ControlHints() {}

    public static MutableComponent component(String instruction) {
        MutableComponent result = Component.empty();
        Matcher matches = CONTROL.matcher(instruction);
        int end = 0;
        while (matches.find()) {
            result.append(Component.literal(instruction.substring(end, matches.start())));
            // W/S and A/D become two keybinds joined by "/". Every other token maps to one, and
            // the inner default sends Jump and Space to key.jump.
            switch (matches.group()) {
                case "W/S" -> result.append(Component.keybind("key.forward")).append("/").append(Component.keybind("key.back"));
                case "A/D" -> result.append(Component.keybind("key.left")).append("/").append(Component.keybind("key.right"));
                default -> result.append(Component.keybind(switch (matches.group()) {
                    case "Z" -> "key.examplemod.ability_z";
                    case "X" -> "key.examplemod.ability_x";
                    case "C" -> "key.examplemod.ability_c";
                    case "V" -> "key.examplemod.ability_v";
                    case "O" -> "key.selvonex.settings";
                    case "Shift", "Sneak", "Crouch" -> "key.sneak";
                    case "Sprint" -> "key.sprint";
                    default -> "key.jump";
                }));
            }
            end = matches.end();
        }
        // Appends the text after the last match. With no matches the whole string becomes one
        // literal.
        return result.append(Component.literal(instruction.substring(end)));
    }

    public static String text(String instruction) {
        return component(instruction).getString();
    }

    public static Component description(String description) {
        // Descriptions containing "Source:" skip key substitution and are shown verbatim.
        return description.contains("Source:") ? Component.literal(description) : component(description);
    }
}
