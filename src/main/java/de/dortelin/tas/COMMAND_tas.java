/*
 * Handles the tas command and its aliases, answering players with help texts and answering any
 * other sender by logging the Console text. Each call reloads config.yml and builds every reply as
 * the Prefix text with the message appended. No arguments and the single argument "help" produce
 * the same sequence: optional credits, then the team and support help texts, each gated by its own
 * permission. Any other single argument gets Command.Unknown, and two or more arguments get no
 * reply. The two static methods choose a chat prefix from prefix.yml by testing the player's
 * permissions against its keys.
 */
package de.dortelin.tas;

import java.io.File;
import java.io.IOException;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class COMMAND_tas extends Command {

	/**
	 * Registers "tas" with the aliases teamandsupport, teamandsupportchat and taschat, passing an
	 * empty permission string.
	 */
	public COMMAND_tas() {
		super("tas", "", "teamandsupport", "teamandsupportchat", "taschat");
	}

	@Override
	public void execute(CommandSender sender, String[] args) {

		// The config is loaded before the sender check because the console branch also reads from
		// it.
		File file = new File(ProxyServer.getInstance().getPluginsFolder() + "/TAS/", "config.yml");
		Configuration config = null;
		try {
			config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (sender instanceof ProxiedPlayer) {

			// In the no-argument credits line, "§6TAS " is left out of the second line, while the
			// help branch includes it.
			if (args.length == 0) {

				TextComponent message = new TextComponent(config.getString("Prefix").replaceAll("&", "§"));
				message.setColor(ChatColor.AQUA);

				TextComponent msg = new TextComponent("§6TAS §8- §6TeamAndSupportChat" + "\n"
						+ config.getString("Prefix").replaceAll("&", "§") + "§bfor BungeeCord §8| §eVersion §a"
						+ Main.getInstance().getDescription().getVersion());
				msg.setColor(ChatColor.AQUA);

				message.addExtra(msg);
				if (config.getBoolean("Command.Help.Credits")) {
					sender.sendMessage(message);
				}

				// The team and support checks are separate, so a player with both permissions gets
				// both texts. A player with neither gets only the credits, and only if they are
				// enabled.
				if (sender.hasPermission("tas.team")) {

					TextComponent tas = new TextComponent(config.getString("Prefix").replaceAll("&", "§"));
					tas.setColor(ChatColor.AQUA);

					// %teamchat% is replaced with the raw TeamChat.Prefix.Write value, which is
					// not '&'-translated.
					TextComponent tasmsg = new TextComponent(config.getString("Command.Help.Team").replaceAll("&", "§")
							.replaceAll("%teamchat%", config.getString("TeamChat.Prefix.Write")));
					tasmsg.setColor(ChatColor.AQUA);

					tas.addExtra(tasmsg);

					sender.sendMessage(tas);

				}

				if (sender.hasPermission("tas.usesupport")) {

					TextComponent tas = new TextComponent(config.getString("Prefix").replaceAll("&", "§"));
					tas.setColor(ChatColor.AQUA);

					TextComponent tasmsg = new TextComponent(
							config.getString("Command.Help.Support").replaceAll("&", "§").replaceAll("%supportchat%",
									config.getString("SupportChat.Prefix.Write")));
					tasmsg.setColor(ChatColor.AQUA);

					tas.addExtra(tasmsg);

					sender.sendMessage(tas);

				}

			} else if (args.length == 1) {

				// Matched case-insensitively, so "HELP" also works, and the output is identical to
				// the no-argument case.
				if (args[0].equalsIgnoreCase("help")) {

					TextComponent message = new TextComponent(config.getString("Prefix").replaceAll("&", "§"));
					message.setColor(ChatColor.AQUA);

					TextComponent msg = new TextComponent(
							"§6TAS §8- §6TeamAndSupportChat" + "\n" + config.getString("Prefix").replaceAll("&", "§")
									+ "§6TAS §bfor BungeeCord §8| §eVersion §a"
									+ Main.getInstance().getDescription().getVersion());
					msg.setColor(ChatColor.AQUA);

					message.addExtra(msg);
					if (config.getBoolean("Command.Help.Credits")) {
						sender.sendMessage(message);
					}

					if (sender.hasPermission("tas.team")) {

						TextComponent tas = new TextComponent(config.getString("Prefix").replaceAll("&", "§"));
						tas.setColor(ChatColor.AQUA);

						TextComponent tasmsg = new TextComponent(
								config.getString("Command.Help.Team").replaceAll("&", "§").replaceAll("%teamchat%",
										config.getString("TeamChat.Prefix.Write")));
						tasmsg.setColor(ChatColor.AQUA);

						tas.addExtra(tasmsg);

						sender.sendMessage(tas);

					}

					if (sender.hasPermission("tas.usesupport")) {

						TextComponent tas = new TextComponent(config.getString("Prefix").replaceAll("&", "§"));
						tas.setColor(ChatColor.AQUA);

						TextComponent tasmsg = new TextComponent(config.getString("Command.Help.Support")
								.replaceAll("&", "§").replaceAll("%supportchat%", config.getString("SupportChat.Prefix.Write")));
						tasmsg.setColor(ChatColor.AQUA);

						tas.addExtra(tasmsg);

						sender.sendMessage(tas);
						
					}

				} else {

					TextComponent message = new TextComponent(config.getString("Prefix").replaceAll("&", "§"));
					message.setColor(ChatColor.AQUA);

					// Command.Unknown is sent without '&' translation.
					TextComponent msg = new TextComponent(config.getString("Command.Unknown"));
					msg.setColor(ChatColor.AQUA);

					message.addExtra(msg);

					sender.sendMessage(message);

				}

			}

		} else {

			// The console gets no chat message; the text is passed to Main.logInfo.
			Main.logInfo(config.getString("Console").replaceAll("&", "§"));

		}

	}

	// Returns the prefix of the first key in prefix.yml that the player has as a permission, else "def".
	public static String getPrefixStatic(ProxiedPlayer p) {

		// prefix.yml is read from disk on every call, and prefix stays null if loading throws.
		File file = new File(ProxyServer.getInstance().getPluginsFolder() + "/TAS/", "prefix.yml");
		Configuration prefix = null;
		try {
			prefix = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Keys are tested in the order getKeys returns them, and the first one the player holds as
		// a permission wins. For example, with keys tas.admin and tas.mod, a player holding both
		// gets the tas.admin prefix. "def" is itself a key, so it is also tested as a permission.
		for (String s : prefix.getKeys()) {

			if (p.hasPermission(s)) {

				return prefix.getString(s).replaceAll("&", "§");

			}

		}

		return prefix.getString("def").replaceAll("&", "§");

	}

	/**
	 * Has the same body as getPrefixStatic: it rereads prefix.yml and returns the first permitted
	 * key's prefix, or the "def" entry, with '&' translated.
	 */
	public static String getPrefix(ProxiedPlayer p) {

		File file = new File(ProxyServer.getInstance().getPluginsFolder() + "/TAS/", "prefix.yml");
		Configuration prefix = null;
		try {
			prefix = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// As in getPrefixStatic, the key order decides which prefix a player with several matching
		// permissions gets.
		for (String s : prefix.getKeys()) {

			if (p.hasPermission(s)) {

				return prefix.getString(s).replaceAll("&", "§");

			}

		}

		return prefix.getString("def").replaceAll("&", "§");

	}

}
