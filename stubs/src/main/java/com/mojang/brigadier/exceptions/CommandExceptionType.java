// Stand-in for Mojang Brigadier's com.mojang.brigadier.exceptions.CommandExceptionType (Brigadier can't be had here).
package com.mojang.brigadier.exceptions;

/** Marks a kind of command error. */
public interface CommandExceptionType {
}
