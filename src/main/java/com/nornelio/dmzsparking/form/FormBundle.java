package com.nornelio.dmzsparking.form;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

/**
 * Reads the form files shipped in our mod jar, and the fingerprint over them.
 */
final class FormBundle {

    static final String ROOT = "/dmzsparking/dmzconfig/";

    /** The files the fingerprint hashes, relative to {@link #ROOT}. */
    static final java.util.List<String> FILES = java.util.List.of(
            "forms/frostgodforms.json", "forms/ultraego.json", "forms/ultrainstinct.json",
            "forms/friezabiodata.json", "forms/piccolobiodata.json",
            "races/saiyan/forms/beastforms.json", "races/saiyan/forms/godforms.json",
            "races/saiyan/forms/evildivineforms.json", "races/namekian/forms/divineforms.json",
            "races/bioandroid/forms/cellmax.json", "races/bioandroid/forms/biogodforms.json",
            "forms/godkienhancement.json",
            "races/human/forms/majuubstyle.json",
            "races/saiyan/forms/dmzsparking_af.json",
            "races/human/forms/godclass.json",
            "races/majin/forms/shapeup.json", "races/majin/forms/supremekai.json",
            "races/glind/forms/kaioshinforms.json",
            "forms/mimicry.json", "forms/overclock.json", "races/human/forms/hellfusion.json",
            "races/human/forms/majincells.json");

    private FormBundle() {
    }

    /** The delivered bytes - the jar is the one source of what we deliver. */
    static byte[] bytes(ClassLoader loader, String relative) throws IOException {
        // ClassLoader resource names take no leading slash. So "forms/ultraego.json" is read as
        // dmzsparking/dmzconfig/forms/ultraego.json.
        String path = ROOT.substring(1) + relative;
        try (InputStream in = loader.getResourceAsStream(path)) {
            // A missing file is an error, never read as empty data.
            if (in == null) throw new IOException("missing from the jar: " + path);
            return in.readAllBytes();
        }
    }

    /** The delivered form data as JSON. */
    static JsonObject json(ClassLoader loader, String relative) throws IOException {
        try {
            return JsonParser.parseString(new String(bytes(loader, relative), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException broken) {
            // Parse errors and a top level that is not an object both surface as IOException.
            // Callers then handle a single failure type.
            throw new IOException("unreadable in the jar: " + relative, broken);
        }
    }

    /** The fingerprint over all delivered files - empty when the hashing is unavailable. */
    static String fingerprint(ClassLoader loader) {
        try {
            var digest = java.security.MessageDigest.getInstance("SHA-256");
            // Hashes the files back to back in list order. Reordering or adding entries changes
            // the fingerprint. Any missing file ends in the empty result.
            for (String rel : FILES) digest.update(bytes(loader, rel));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) hex.append(String.format("%02x", b));
            // A SHA-256 digest gives 64 hex characters, and only the first 16 are kept.
            return hex.substring(0, 16);
        } catch (Exception unavailable) {
            DMZSparking.LOGGER.warn("[Forms] Fingerprint of our form files unavailable: {}", unavailable.toString());
            // An empty fingerprint is never taken as a changed delivery by the installer.
            return "";
        }
    }

    /** The forms the classic profile ships with, or none when there is no such profile. */
    static Set<String> ownForms(ClassLoader loader) throws IOException {
        Map<String, JsonObject> classic = FormProfileMigration.profile(loader, "classic");
        return classic == null ? Set.of() : classic.keySet();
    }
}
