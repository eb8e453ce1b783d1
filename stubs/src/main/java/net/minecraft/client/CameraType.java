// Stand-in for Minecraft 1.20.1's net.minecraft.client.CameraType (Minecraft can't be had here).
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON(true),
    THIRD_PERSON_BACK(false),
    THIRD_PERSON_FRONT(false);

    private final boolean firstPerson;

    CameraType(boolean firstPerson) {
        this.firstPerson = firstPerson;
    }

    public boolean isFirstPerson() {
        return this.firstPerson;
    }

    public boolean m_90612_() {
        return isFirstPerson();
    }
}
