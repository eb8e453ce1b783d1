// Stand-in for Minecraft 1.20.1's net.minecraft.commands.SharedSuggestionProvider (Minecraft can't be had here).
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

/** Command sources that can offer suggestions; the helpers suggest what starts with the typed text. */
public interface SharedSuggestionProvider {
    /** The registries commands can name entries of. */
    net.minecraft.core.RegistryAccess m_5894_();

    /**
     * In this stub a match may also start just after ':', '/' or '.'; the game's check for plain
     * strings tries only the start and the places just after '_'.
     */
    private static boolean matches(String typed, String candidate) {
        String c = candidate.toLowerCase(Locale.ROOT);
        if (c.startsWith(typed)) return true;
        for (int i = 0; i < c.length(); i++) {
            char ch = c.charAt(i);
            if ((ch == '_' || ch == ':' || ch == '/' || ch == '.') && c.startsWith(typed, i + 1)) return true;
        }
        return false;
    }

    static CompletableFuture<Suggestions> m_82970_(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String c : candidates) {
            if (matches(typed, c)) builder.suggest(c);
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> m_82981_(Stream<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        candidates.filter(c -> matches(typed, c)).forEach(builder::suggest);
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> candidates, SuggestionsBuilder builder) {
        return m_82981_(candidates, builder);
    }

    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        return m_82970_(candidates, builder);
    }

    static CompletableFuture<Suggestions> m_82967_(String[] candidates, SuggestionsBuilder builder) {
        return m_82970_(java.util.Arrays.asList(candidates), builder);
    }
}
