// Stand-in for the host (Brigadier), written from the mod's calls; not the real library.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

/** The dispatcher's own failures. */
public final class BuiltInExceptions {
    /**
     * Brigadier itself words this "Unknown command" and offers these types through methods on
     * CommandSyntaxException.BUILT_IN_EXCEPTIONS, whereas this stub uses static fields and its own
     * text.
     */
    public static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command"));
    public static final SimpleCommandExceptionType UNKNOWN_ARGUMENT =
            new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    public static final SimpleCommandExceptionType EXPECTED_SEPARATOR =
            new SimpleCommandExceptionType(new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));
    public static final Dynamic2CommandExceptionType INTEGER_TOO_LOW =
            new Dynamic2CommandExceptionType((found, min) -> new LiteralMessage("Integer must not be less than " + min + ", found " + found));
    public static final Dynamic2CommandExceptionType INTEGER_TOO_HIGH =
            new Dynamic2CommandExceptionType((found, max) -> new LiteralMessage("Integer must not be more than " + max + ", found " + found));
    public static final Dynamic2CommandExceptionType DOUBLE_TOO_LOW =
            new Dynamic2CommandExceptionType((found, min) -> new LiteralMessage("Double must not be less than " + min + ", found " + found));
    public static final Dynamic2CommandExceptionType DOUBLE_TOO_HIGH =
            new Dynamic2CommandExceptionType((found, max) -> new LiteralMessage("Double must not be more than " + max + ", found " + found));

    private BuiltInExceptions() {}
}
