/*
 * Runs as a BungeeCord plugin that sets up its files, registers a listener and two commands, and
 * writes chat logs to disk. `onEnable` stores the instance, copies the bundled config.yml and
 * prefix.yml into plugins/TAS when they are absent, registers `Events`, `COMMAND_tas` and
 * `COMMAND_Support`, then starts a `BUpdater`. The static helpers reach the plugin through
 * `getInstance`, so they depend on `onEnable` having run. `fileLogger` builds a per-day log path
 * from its arguments, reads config.yml on every call, and appends one formatted line.
 */
package de.dortelin.tas;

import de.dortelin.updater.BUpdater;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Main extends Plugin {

    /**
     * Each constant's name is also used as a config key prefix in `fileLogger`, such as
     * "SupportChat.Log.Time".
     */
    public static enum loggers {SupportChat, TeamChat}

    /**
     * The § characters are Minecraft colour codes.
     */
    public static String prefix = "§eTAS §8» ";
    public String config = "";

    public static Plugin plugin;
    public static ArrayList<ProxiedPlayer> usesupportblocked = new ArrayList<>();
    public static ArrayList<ProxiedPlayer> queue = new ArrayList<>();
    public static HashMap<String, Integer> ID = new HashMap<>();
    public static HashMap<String, String> Support = new HashMap<>();


    //***************************************** ON ENABLE *********************************************

    public static Main instance;

    @Override
    public void onEnable() {

        // This is set first so that `getInstance` returns this plugin for the `BUpdater` call
        // below and for the static helpers.
        instance = this;

        try {
            if (!getDataFolder().exists()) {

                getDataFolder().mkdir();

            }
            File file = new File(ProxyServer.getInstance().getPluginsFolder() + "/TAS/", "config.yml");
            // The copy runs only when the file is absent, because `Files.copy` without options
            // fails if the target already exists.
            if (!file.exists()) {

                Files.copy(getResourceAsStream("config.yml"), file.toPath());

            }
            File prefixfile = new File(ProxyServer.getInstance().getPluginsFolder() + "/TAS/", "prefix.yml");
            if (!prefixfile.exists()) {

                Files.copy(getResourceAsStream("prefix.yml"), prefixfile.toPath());

            }
        } catch (IOException e) {

        }
        getLogger().info(ChatColor.GRAY + "["+ ChatColor.YELLOW + "TAS" + ChatColor.GRAY + "] " + ChatColor.GREEN + "The Config was successfully generated!");
        PluginManager pm = getProxy().getPluginManager();
        getLogger().info(ChatColor.GRAY + "["+ ChatColor.YELLOW + "TAS" + ChatColor.GRAY + "] " + ChatColor.GREEN + "The Command was successfully registered!");
        pm.registerListener(this, new Events());
        getLogger().info(ChatColor.GRAY + "["+ ChatColor.YELLOW + "TAS" + ChatColor.GRAY + "] " + ChatColor.GREEN + "The Events were successfully registered!");
        pm.registerCommand(this, new COMMAND_tas());
        pm.registerCommand(this, new COMMAND_Support());
        getLogger().info(ChatColor.GRAY + "["+ ChatColor.YELLOW + "TAS" + ChatColor.GRAY + "] " + ChatColor.GREEN + "The Plugin was successfully enabled!");

        try {
            // An `IOException` from the updater is printed, and enabling still counts as done
            // because everything else is already registered.
            new BUpdater(Main.getInstance(),27702);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * This returns null until `onEnable` has assigned `instance`.
     */
    public static Plugin getInstance () {

        return instance;

    }

    //***************************************** ON DISABLE *********************************************

    @Override
    public void onDisable() {

    }

    public static void logInfo(String log) {

        Main.getInstance().getProxy().getLogger().info(log);

    }

    /**
     * For `SupportChat`, `user3` names the team member's subfolder, and `user1` and `user2` are
     * the two chat sides. For `TeamChat`, only `user1` is written. `inFolder` adds `folder` as an
     * extra directory level under TAS.
     */
    public static void fileLogger(loggers type, boolean inFolder, String folder, String name, String user1, String user2, String user3, String write) {
        File dataFolder = Main.getInstance().getDataFolder();
        if (!dataFolder.exists()) {
            dataFolder.mkdir();
        }
        File tas = new File(ProxyServer.getInstance().getPluginsFolder() + "/TAS");
        if(!tas.exists()) {

            tas.mkdir();

        }
        File save = null;
        if(inFolder) {

            // Removing '/' and '\' from `folder` keeps it a single directory name directly under
            // TAS.
            File folderfile = new File(tas + "/" + folder.replace("/","").replace("\\",""));
            if(!folderfile.exists()) {

                folderfile.mkdir();

            }

            if(type.equals(loggers.SupportChat)) {

                File supporterfile = new File(tas + "/" + folder.replace("/","").replace("\\","") + "/" + user3);
                if(!supporterfile.exists()) {

                    // `mkdirs` also creates the parent folder if the call above failed to.
                    supporterfile.mkdirs();

                }

                String pl = "";
                // Whichever side is not the team member becomes `%user%`. With `user1`="P",
                // `user2`="T" and `user3`="T", `pl` is "P".
                if (user2.equals(user3)) {

                    pl = user1;

                } else {

                    pl = user2;

                }

                Date date = new Date();
                SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");

                // With `name` "%teammember%_%user%", `user3` "T" and `pl` "P", the file is "T_P-"
                // plus the day-month-year and ".log". This gives one file per member, partner and
                // day.
                save = new File(tas + "/" + folder.replace("/","").replace("\\","") + "/" + user3, name.replaceAll("%teammember%", user3).replaceAll("%user%", pl) + "-" + df.format(date) + ".log");

            }else {

                Date date = new Date();
                SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
                // Non-support logs ignore the user arguments in the file name, so every writer
                // shares one file per day.
                save = new File(tas + "/" + folder.replace("/","").replace("\\",""), name + "-" + df.format(date) + ".log");

            }

        }else {

            if(type.equals(loggers.SupportChat)) {

                File supporterfile = new File(tas + "/" + user3);
                if(!supporterfile.exists()) {

                    supporterfile.mkdirs();

                }

                String pl = "";
                if (user2.equals(user3)) {

                    pl = user1;

                } else {

                    pl = user2;

                }

                Date date = new Date();
                SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");

                save = new File(tas + "/" + user3, name.replaceAll("%teammember%", user3).replaceAll("%user%", pl) + "-" + df.format(date) + ".log");

            }else {

                Date date = new Date();
                SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
                save = new File(tas, name + "-" + df.format(date) + ".log");

            }

        }
        if(!save.exists()) {
            try {
                save.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileWriter fw = null;
        try {
            // Passing `true` opens the file in append mode, so each call adds a line instead of
            // overwriting the day's file.
            fw = new FileWriter(save, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        PrintWriter pw = new PrintWriter(fw);

        File file = new File(ProxyServer.getInstance().getPluginsFolder() + "/TAS/", "config.yml");
        Configuration config = null;
        try {
            // The config is loaded from disk on each call, so changes to the Log.Time and Log.Date
            // flags take effect on the next logged line.
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
        } catch (IOException e) {
            e.printStackTrace();
        }

        StringBuilder builder = new StringBuilder();

        // The time is written before the date when both are enabled. An example line is "12:00:00
        // 01.02.2030 P -> T: hello".
        if(config.getBoolean(type.toString() + ".Log.Time")) {

            Date date = new Date();
            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
            builder.append(df.format(date) + " ");

        }
        if(config.getBoolean(type.toString() + ".Log.Date")) {

            Date date = new Date();
            SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
            builder.append(df.format(date) + " ");

        }

        // Team chat lines show only the sender, while support lines show sender and receiver
        // joined by an arrow.
        if (type.equals(loggers.TeamChat)) {

            builder.append(user1 + ": ");

        }else  {

            builder.append(user1 + " -> " + user2 + ": ");

        }

        builder.append(write);

        pw.println(builder.toString());
        pw.flush();
        // Closing releases the file handle, since a new writer is opened on every call.
        pw.close();

    }

}
