// Stand-in for Mojang Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException (Brigadier can't be had here).
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/** A command that could not be read or run, with the place in the input where it went wrong. */
public class CommandSyntaxException extends Exception {
    public static final int CONTEXT_AMOUNT = 10;
    public static BuiltInExceptionProvider BUILT_IN_EXCEPTIONS = new BuiltInExceptions();

    private final CommandExceptionType type;
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, Message message) {
        super(message.getString(), null, false, false);
        this.type = type;
        this.message = message;
        this.input = null;
        this.cursor = -1;
    }

    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.type = type;
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message, followed by where in the input it happened, e.g. "Unknown command at position 4: /tp <--[HERE]". */
    @Override
    public String getMessage() {
        String text = message.getString();
        String context = getContext();
        if (context != null) {
            text += " at position " + cursor + ": " + context;
        }
        return text;
    }

    public Message getRawMessage() {
        return message;
    }

    /** Up to ten characters of input before the cursor, then "<--[HERE]". */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        StringBuilder out = new StringBuilder();
        int at = Math.min(input.length(), cursor);
        if (at > CONTEXT_AMOUNT) out.append("...");
        out.append(input, Math.max(0, at - CONTEXT_AMOUNT), at);
        out.append("<--[HERE]");
        return out.toString();
    }

    public CommandExceptionType getType() {
        return type;
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }
}
