package com.nornelio.dmzsparking.form.preview;

import com.dragonminez.common.config.FormConfig;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one proposed cut laid over a form's {@link FormConfig.FormData},
 * together with the means to undo it.
 */
public final class FormLookHold {

    private String key = "";
    private String cut = "";
    private FormConfig.FormData data;
    private Runnable undo;

    public boolean active() { return undo != null; }

    public String key() { return key; }

    public String cut() { return cut; }

    public FormConfig.FormData data() { return data; }

    /**
     * Lay a cut over the data; an earlier cut is cleared first. If the
     * cut throws, the hold stays empty.
     */
    public void put(String key, String cut, FormConfig.FormData data, JsonObject set) {
        // Clearing first runs the earlier cut's undo before the new cut touches the data.
        clear();
        // If layOver throws, clear() has already emptied every field, so the hold stays inactive.
        undo = FormLookProposals.layOver(data, set);
        this.key = key;
        this.cut = cut;
        this.data = data;
    }

    /**
     * Put the data back in the state from before the cut.
     * Idempotent: an empty hold stays untouched.
     */
    public void clear() {
        // Every field is reset before the undo runs, so the hold reads empty even if the undo
        // throws.
        Runnable was = undo;
        undo = null;
        data = null;
        key = "";
        cut = "";
        if (was != null) was.run();
    }

    /**
     * Take the cut off for one drawing if {@code drawn} is the held data;
     * the returned runnable lays it on again. For any other data nothing
     * happens.
     */
    public Runnable liftFor(FormConfig.FormData drawn, JsonObject set) {
        // This compares identity, so only the very instance that is held gets lifted.
        if (undo == null || drawn != data) return () -> {};
        undo.run();
        // Relaying stores a fresh undo, so a later clear() removes the relaid cut.
        return () -> undo = FormLookProposals.layOver(data, set);
    }

    /** Self-check: two cuts after each other, a broken cut, a clean lift. Empty means ok. */
    static List<String> check() {
        List<String> wrong = new ArrayList<>();
        Gson gson = new Gson();
        FormConfig.FormData data = new FormConfig.FormData();
        String before = gson.toJson(data);
        FormLookHold hold = new FormLookHold();

        hold.put("a.b", "one", data, JsonParser.parseString("{\"auraType3D\":\"god\"}").getAsJsonObject());
        hold.put("a.b", "two", data, JsonParser.parseString("{\"extraAuraType3D\":\"smooth\"}").getAsJsonObject());
        // The first cut's auraType3D must be gone once the second cut is on.
        if (!"smooth".equals(data.getExtraAuraType3D()) || "god".equals(data.getAuraType3D()) || !"two".equals(hold.cut()))
            wrong.add("a second cut does not replace the first");
        hold.clear();
        // The second clear() checks that clearing is idempotent.
        hold.clear();
        if (hold.active() || !gson.toJson(data).equals(before)) wrong.add("clearing the comparison leaves a trace");

        // A broken cut must fail during the put.
        JsonObject broken = JsonParser.parseString("{\"auraType3D\":\"god\",\"aura3DStyle\":\"not a style\"}").getAsJsonObject();
        try {
            hold.put("a.b", "broken", data, broken);
            wrong.add("a broken cut was accepted");
        } catch (IllegalStateException expected) {
            // Expected.
        }
        // After a failed put, the data must still serialise exactly like the untouched baseline.
        if (hold.active() || !gson.toJson(data).equals(before)) wrong.add("a broken cut leaves a trace");

        // Lifting for one drawing and putting back must be exact.
        JsonObject set = JsonParser.parseString("{\"auraType3D\":\"god\"}").getAsJsonObject();
        hold.put("a.b", "one", data, set);
        Runnable again = hold.liftFor(data, set);
        boolean lifted = gson.toJson(data).equals(before);
        again.run();
        if (!lifted || !"god".equals(data.getAuraType3D()))
            wrong.add("lifting the cut for one drawing does not put it back");
        hold.clear();
        if (!gson.toJson(data).equals(before)) wrong.add("clearing after a lift leaves a trace");
        return wrong;
    }
}
