// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.language.LanguageManager (Minecraft can't be had here).
package net.minecraft.client.resources.language;

/** The selected language code, e.g. "en_us". */
public class LanguageManager {
    private String selected;

    public LanguageManager(String selected) {
        this.selected = selected;
    }

    public String getSelected() {
        return this.selected;
    }

    public String m_264236_() {
        return getSelected();
    }

    public void setSelected(String code) {
        this.selected = code;
    }
}
