// Stand-in for the host (Brigadier), written from the mod's calls; not the real library.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/** A command failed to parse or to run; carries the message and, when known, where in the input. */
public class CommandSyntaxException extends Exception {
    private final CommandExceptionType type;
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, Message message) {
        this(type, message, null, -1);
    }

    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.type = type;
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public CommandExceptionType getType() { return type; }
    public Message getRawMessage() { return message; }
    public String getInput() { return input; }
    public int getCursor() { return cursor; }

    @Override
    public String getMessage() {
        String text = message.getString();
        if (input != null && cursor >= 0) {
            int at = Math.min(input.length(), cursor);
            text += " at position " + at + ": " + (at > 10 ? "..." : "") + input.substring(Math.max(0, at - 10), at) + "<--[HERE]";
        }
        return text;
    }
}
