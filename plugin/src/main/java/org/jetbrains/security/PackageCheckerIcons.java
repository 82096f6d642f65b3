/*
 * Exposes the plugin's icons as static constants, each loaded once from an SVG resource through
 * the platform IconManager when its holding class is initialized. The nested classes group the
 * severity icons by resource folder. The JVM initializes each nested class separately, on first
 * use of one of its fields.
 */
package org.jetbrains.security;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public final class PackageCheckerIcons {
    @NotNull
    private static Icon load(@NotNull String path, int cacheKey, int flags) {
        return IconManager.getInstance().loadRasterizedIcon(path, PackageCheckerIcons.class.getClassLoader(), cacheKey, flags);
    }

    /**
     * Loaded when the outer class initializes, so IconManager must already be available when this
     * class is first touched.
     */
    @NotNull public static final Icon PluginIcon = load("icons/pluginIcon.svg", -1839835371, 2);

    @SuppressWarnings("unused")
    public static final class SeverityEmpty {
        @NotNull public static final Icon Highall_outline = load("icons/severity-empty/highall_outline.svg", -557705276, 0);
        @NotNull public static final Icon Highall_tree_outline = load("icons/severity-empty/highall_tree_outline.svg", -482218793, 0);
        @NotNull public static final Icon Lowall_outline = load("icons/severity-empty/lowall_outline.svg", 1694517958, 2);
        @NotNull public static final Icon Lowall_tree_outline = load("icons/severity-empty/lowall_tree_outline.svg", -5423893, 2);
        @NotNull public static final Icon Medall_outline = load("icons/severity-empty/medall_outline.svg", 436086351, 0);
        @NotNull public static final Icon Medall_tree_outline = load("icons/severity-empty/medall_tree_outline.svg", 273938582, 0);
    }

    @SuppressWarnings("unused")
    public static final class Severity {
        @NotNull public static final Icon AlertIcon = load("icons/severity/alertIcon.svg", 488759809, 0);
        @NotNull public static final Icon Emptyall = load("icons/severity/emptyall.svg", 1354433189, 0);
        @NotNull public static final Icon Highall = load("icons/severity/highall.svg", -2093823443, 0);
        @NotNull public static final Icon Highall_tree = load("icons/severity/highall_tree.svg", -787482478, 0);
        @NotNull public static final Icon Lowall = load("icons/severity/lowall.svg", -73697157, 2);
        @NotNull public static final Icon Lowall_tree = load("icons/severity/lowall_tree.svg", 537846771, 2);
        @NotNull public static final Icon Medall = load("icons/severity/medall.svg", -1883540139, 0);
        @NotNull public static final Icon Medall_tree = load("icons/severity/medall_tree.svg", 1311327855, 0);
    }
}
