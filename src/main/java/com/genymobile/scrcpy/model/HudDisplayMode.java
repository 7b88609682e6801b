/*
 * The kind of display a glasses model has, as the server names it: the monochrome green HUD of the
 * Rokid glasses, or a full-colour panel for any other model.
 */
package com.genymobile.scrcpy.model;

public enum HudDisplayMode {
    SINGLE_GREEN,
    FULL_COLOR;

    public static HudDisplayMode fromModel(String model) {
        String name = model == null ? "" : model.trim().toLowerCase(java.util.Locale.ROOT);
        return name.startsWith("rg-") || name.contains("rokid glasses") ? SINGLE_GREEN : FULL_COLOR;
    }
}
