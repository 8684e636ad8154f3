package de.dortelin.updater;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.md_5.bungee.api.plugin.Plugin;

/**
 * The maker's update check, written here from its callers (Main.onEnable and Events.onJoin). It
 * reads the newest published version of a resource and compares it with the plugin's version. The
 * system property bupdater.url, when set, replaces the address.
 */
public class BUpdater {

    private static BUpdater instance;

    public boolean foundUpdate;

    public BUpdater(Plugin plugin, int resourceId) throws IOException {
        // Set first, so that a failed check leaves an instance with foundUpdate false.
        instance = this;
        URL url = new URL(System.getProperty("bupdater.url", "https://api.spigotmc.org/legacy/update.php?resource=" + resourceId));
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
            String latest = reader.readLine();
            foundUpdate = latest != null && !latest.trim().equals(plugin.getDescription().getVersion());
        }
    }

    public static BUpdater getInstance() {
        return instance;
    }

}
