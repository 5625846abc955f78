package com.velnorel.ijkvideoview.extra.particle_effects_choose_popupwindows;

/** Stand-in for the video library's particle effect entry: a name, its effect file and texture. */
public class ParticleEffectsBean {

    private final String name;
    private final String plistFile;
    private final int textureResourceID;

    public ParticleEffectsBean(String name, String plistFile, int textureResourceID) {
        this.name = name;
        this.plistFile = plistFile;
        this.textureResourceID = textureResourceID;
    }

    public String getName() {
        return name;
    }

    public String getPlistFile() {
        return plistFile;
    }

    public int getTextureResourceID() {
        return textureResourceID;
    }
}
