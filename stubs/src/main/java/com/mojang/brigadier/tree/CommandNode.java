// Stand-in for the host (Brigadier), written from the mod's calls; not the real library.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/** One node of the command tree: a name, an optional command, a requirement and named children. */
public abstract class CommandNode<S> implements Comparable<CommandNode<S>> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;
    private final Predicate<S> requirement;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement == null ? s -> true : requirement;
    }

    public Command<S> getCommand() { return command; }
    public Predicate<S> getRequirement() { return requirement; }
    public Collection<CommandNode<S>> getChildren() { return children.values(); }
    public CommandNode<S> getChild(String name) { return children.get(name); }
    public boolean canUse(S source) { return requirement.test(source); }

    /** Adds a child; a child with the same name is merged into the existing one (its command and children). */
    public void addChild(CommandNode<S> node) {
        if (node instanceof RootCommandNode) throw new IllegalArgumentException("Cannot add a root node as a child");
        CommandNode<S> existing = children.get(node.getName());
        if (existing != null) {
            if (node.getCommand() != null) existing.command = node.getCommand();
            for (CommandNode<S> child : node.getChildren()) existing.addChild(child);
        } else {
            children.put(node.getName(), node);
        }
    }

    public abstract String getName();

    public abstract String getUsageText();

    /** Reads this node's part of the input; on success records what it read into the context. */
    public abstract void parse(StringReader reader, CommandContext<S> context) throws CommandSyntaxException;

    public abstract ArgumentBuilder<S, ?> createBuilder();

    /** Literals are tried before arguments. */
    protected abstract int sortOrder();

    @Override
    public int compareTo(CommandNode<S> other) { return Integer.compare(sortOrder(), other.sortOrder()); }

    @Override
    public String toString() { return getClass().getSimpleName() + "<" + getName() + ">"; }
}
