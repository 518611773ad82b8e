// Stand-in for the host (Brigadier), written from the mod's calls; not the real library.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Holds the command tree, parses an input line against it and runs the command found. */
public class CommandDispatcher<S> {
    public static final String ARGUMENT_SEPARATOR = " ";
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    private final RootCommandNode<S> root;

    public CommandDispatcher() { this(new RootCommandNode<>()); }

    public CommandDispatcher(RootCommandNode<S> root) { this.root = root; }

    public RootCommandNode<S> getRoot() { return root; }

    /** Registers a literal tree; a second registration of the same literal merges into the first. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        // Brigadier's own register returns the node just built, but this stub returns the node
        // left in the tree, which after a merge is the earlier one.
        return (LiteralCommandNode<S>) root.getChild(built.getLiteral());
    }

    public ParseResults<S> parse(String command, S source) { return parse(new StringReader(command), source); }

    public ParseResults<S> parse(StringReader command, S source) {
        CommandContext<S> context = new CommandContext<>(source, command.getString());
        Attempt<S> attempt = parseNodes(root, command, context);
        return new ParseResults<>(attempt.context, attempt.reader, attempt.error);
    }

    private record Attempt<S>(CommandContext<S> context, StringReader reader, CommandSyntaxException error) {}

    /** Depth-first: literals before arguments; the first child whose whole subtree parses wins. */
    private Attempt<S> parseNodes(CommandNode<S> node, StringReader original, CommandContext<S> context) {
        // Brigadier tries only the literal matching the next word (otherwise the argument
        // children), keeps every candidate and picks the one that read furthest without errors,
        // while this stub takes the first child in sorted order whose subtree parses.
        List<CommandNode<S>> children = new ArrayList<>(node.getChildren());
        children.sort(null);
        Attempt<S> firstFailure = null;
        for (CommandNode<S> child : children) {
            if (!child.canUse(context.getSource())) continue;
            StringReader reader = new StringReader(original);
            CommandContext<S> attemptContext = context.copy();
            try {
                child.parse(reader, attemptContext);
                if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw BuiltInExceptions.EXPECTED_SEPARATOR.createWithContext(reader);
                }
            } catch (CommandSyntaxException ex) {
                if (node == root && ex.getType() == BuiltInExceptions.UNKNOWN_ARGUMENT) {
                    ex = BuiltInExceptions.UNKNOWN_COMMAND.createWithContext(original);
                }
                if (firstFailure == null) firstFailure = new Attempt<>(context, reader, ex);
                continue;
            }
            attemptContext.withCommand(child.getCommand());
            if (reader.canRead(2)) {
                reader.skip();
                Attempt<S> deeper = parseNodes(child, reader, attemptContext);
                if (deeper.error == null) return deeper;
                if (firstFailure == null || firstFailure.error.getType() == BuiltInExceptions.UNKNOWN_ARGUMENT) firstFailure = deeper;
                continue;
            }
            // Brigadier leaves a lone trailing space unread, so its execute rejects the input, but
            // this stub skips the space and accepts the input.
            if (reader.canRead()) reader.skip();
            return new Attempt<>(attemptContext, reader, null);
        }
        if (firstFailure != null) return firstFailure;
        CommandSyntaxException unknown = (node == root ? BuiltInExceptions.UNKNOWN_COMMAND : BuiltInExceptions.UNKNOWN_ARGUMENT)
                .createWithContext(original);
        return new Attempt<>(context, original, unknown);
    }

    public int execute(String input, S source) throws CommandSyntaxException { return execute(parse(input, source)); }

    public int execute(StringReader input, S source) throws CommandSyntaxException { return execute(parse(input, source)); }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        // Brigadier throws a parse error here only when input is left unread, but this stub throws
        // any stored error first.
        if (parse.getException() != null) throw parse.getException();
        if (parse.getReader().canRead()) throw BuiltInExceptions.UNKNOWN_ARGUMENT.createWithContext(parse.getReader());
        CommandContext<S> context = parse.getContext();
        if (context.getCommand() == null) throw BuiltInExceptions.UNKNOWN_COMMAND.createWithContext(parse.getReader());
        return context.getCommand().run(context);
    }

    /** Usage lines of a node's subtree that the source may run ("a b", "a c <n>"). */
    public String[] getAllUsage(CommandNode<S> node, S source, boolean restricted) {
        List<String> result = new ArrayList<>();
        collectUsage(node, source, result, "", restricted);
        return result.toArray(new String[0]);
    }

    private void collectUsage(CommandNode<S> node, S source, List<String> result, String prefix, boolean restricted) {
        if (restricted && !node.canUse(source)) return;
        if (node.getCommand() != null && !prefix.isEmpty()) result.add(prefix);
        for (CommandNode<S> child : node.getChildren()) {
            collectUsage(child, source, result, prefix.isEmpty() ? child.getUsageText() : prefix + ARGUMENT_SEPARATOR + child.getUsageText(), restricted);
        }
    }

    public CommandNode<S> findNode(Collection<String> path) {
        CommandNode<S> node = root;
        for (String name : path) {
            node = node.getChild(name);
            if (node == null) return null;
        }
        return node;
    }
}
