package com.nornelio.dmzsparking.living;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

/**
 * Die Kleidung der Stadtbewohner: Armour-String zerlegen, Outfit-Namen pruefen und die
 * Textur eines Kleidungsstuecks finden.
 */
public final class CitizenClothes {
    private CitizenClothes() {}

    /** Das Ruestungsset der Stadtkleidung. */
    public static final String SET = "dmzsparking:citizen_clothes";

    /** NBT-Schluessel des Outfit-Namens am Stack. */
    public static final String TAG = "Kleidung";

    // Zwischenspeicher der Texturpfade je Outfit-Name und Schicht.
    private static final Map<String, ResourceLocation> TEXTURES = new ConcurrentHashMap<>();

    /**
     * Zerlegt den Armour-String am ersten {@code '#'} in Set und Outfit; ohne {@code '#'}
     * ist das Outfit leer.
     */
    public static String[] split(String armor) {
        // A null string splits like one without '#', so neither part is ever null.
        int hash = armor == null ? -1 : armor.indexOf('#');
        // Only the first '#' splits. Any later '#' stays in the outfit part.
        return hash < 0 ? new String[]{armor == null ? "" : armor, ""}
                : new String[]{armor.substring(0, hash), armor.substring(hash + 1)};
    }

    /**
     * Nur ASCII-Buchstaben, Ziffern und {@code '_'}, hoechstens 32 Zeichen - der Name
     * landet in einem Dateipfad.
     */
    public static boolean valid(String name) {
        // c < 128 limits letters and digits to ASCII. '/', '.', ':' and '-' all fail, so the name
        // cannot add path segments or a namespace.
        return name != null && !name.isEmpty() && name.length() <= 32
                && name.chars().allMatch(c -> c == '_' || Character.isLetterOrDigit(c) && c < 128);
    }

    /**
     * Die Bilddatei eines Kleidungsstuecks - {@code null}, wenn der Stack keins ist oder
     * sein Name nicht {@link #valid} ist. Hosen nutzen {@code _layer2}, alles andere
     * {@code _layer1}.
     */
    public static ResourceLocation texture(ItemStack stack) {
        if (stack == null || !(stack.m_41720_() instanceof ArmorItem armour) || stack.m_41783_() == null) return null;
        String name = stack.m_41783_().m_128461_(CitizenClothes.TAG);
        if (!valid(name)) return null;
        // Leggings draw from the second armour layer, as vanilla armour textures do.
        String layer = armour.m_266204_() == ArmorItem.Type.LEGGINGS ? "_layer2" : "_layer1";
        // The cache key keeps the name's case while the path is lower-cased, since resource paths
        // must be. Names that differ only in case get separate entries with equal locations.
        return TEXTURES.computeIfAbsent(name + layer,
                n -> new ResourceLocation("dmzsparking",
                        "textures/armor/citizen/" + name.toLowerCase(Locale.ROOT) + layer + ".png"));
    }

    /** Prueft {@link #split} und {@link #valid}. */
    public static List<String> selfTest() {
        List<String> wrong = new ArrayList<>();
        String[] withOutfit = split(SET + '#' + "m_17");
        String[] bare = split("raditz_armor");
        if (!withOutfit[0].equals(SET) || !withOutfit[1].equals("m_17")
                || !bare[0].equals("raditz_armor") || !bare[1].isEmpty()) {
            wrong.add("citizen clothes: an armour string does not split into set and outfit");
        }
        // The non-ASCII letter tests the c < 128 limit, which isLetterOrDigit alone would let
        // through.
        if (!valid("polizei_3") || valid("../x") || valid("") || valid("a:b") || valid("\u00e4")) {
            wrong.add("citizen clothes: an outfit name outside the generator's alphabet is taken");
        }
        return wrong;
    }
}
