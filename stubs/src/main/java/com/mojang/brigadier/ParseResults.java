// Stand-in for the host (Brigadier), written from the mod's calls; not the real library.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** The outcome of parsing one input: the context reached, the reader where it stopped, and the error if none matched whole. */
public class ParseResults<S> {
    private final CommandContext<S> context;
    private final StringReader reader;
    private final CommandSyntaxException exception;

    public ParseResults(CommandContext<S> context, StringReader reader, CommandSyntaxException exception) {
        this.context = context;
        this.reader = reader;
        this.exception = exception;
    }

    public CommandContext<S> getContext() { return context; }
    public StringReader getReader() { return reader; }
    public CommandSyntaxException getException() { return exception; }
}
