// Stand-in for the host (Brigadier), written from the mod's calls; not the real library.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    public String getLiteral() { return literal; }

    @Override public String getName() { return literal; }
    @Override public String getUsageText() { return literal; }

    @Override
    public void parse(StringReader reader, CommandContext<S> context) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead(literal.length())
                && reader.getString().startsWith(literal, start)
                && (start + literal.length() == reader.getTotalLength()
                    || reader.getString().charAt(start + literal.length()) == ' ')) {
            reader.setCursor(start + literal.length());
            context.withNode(this);
            return;
        }
        // A mismatch gives the generic incorrect-argument message in this stub; the real node
        // throws a message that names the literal it expected.
        throw BuiltInExceptions.UNKNOWN_ARGUMENT.createWithContext(reader);
    }

    @Override
    public ArgumentBuilder<S, ?> createBuilder() {
        LiteralArgumentBuilder<S> builder = LiteralArgumentBuilder.<S>literal(literal).requires(getRequirement());
        if (getCommand() != null) builder.executes(getCommand());
        return builder;
    }

    @Override protected int sortOrder() { return 0; }
}
