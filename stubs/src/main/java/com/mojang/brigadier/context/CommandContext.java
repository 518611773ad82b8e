// Stand-in for the host (Brigadier), written from the mod's calls; not the real library.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What one parse found: the source, the input, the nodes walked, the arguments read and the command to run. */
public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
    private final List<CommandNode<S>> nodes = new ArrayList<>();
    private Command<S> command;

    public CommandContext(S source, String input) { this.source = source; this.input = input; }

    private CommandContext(CommandContext<S> other) {
        this(other.source, other.input);
        arguments.putAll(other.arguments);
        nodes.addAll(other.nodes);
        command = other.command;
    }

    public CommandContext<S> copy() { return new CommandContext<>(this); }

    public S getSource() { return source; }
    public String getInput() { return input; }
    public Command<S> getCommand() { return command; }
    public List<CommandNode<S>> getNodes() { return Collections.unmodifiableList(nodes); }
    public Map<String, ParsedArgument<S, ?>> getArguments() { return Collections.unmodifiableMap(arguments); }
    public boolean hasNodes() { return !nodes.isEmpty(); }

    public CommandContext<S> withNode(CommandNode<S> node) { nodes.add(node); return this; }
    public CommandContext<S> withArgument(String name, ParsedArgument<S, ?> argument) { arguments.put(name, argument); return this; }
    public CommandContext<S> withCommand(Command<S> command) { this.command = command; return this; }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        ParsedArgument<S, ?> argument = arguments.get(name);
        if (argument == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        Object result = argument.getResult();
        if (clazz.isInstance(result)) return (V) result;
        // For a primitive class, this stub returns any non-null result without checking its type,
        // so a mismatch fails later with a cast error; the real getArgument maps the primitive to
        // its wrapper and throws IllegalArgumentException when they do not match.
        if (clazz.isPrimitive() && result != null) return (V) result;
        throw new IllegalArgumentException("Argument '" + name + "' is defined as " + (result == null ? "null" : result.getClass().getSimpleName()) + ", not " + clazz);
    }
}
