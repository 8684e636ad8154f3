/*
 * Handles the support command for players on the proxy and ignores any other sender. Each call
 * reloads config.yml from the TAS plugin folder and sends every reply as the chat prefix with the
 * message text appended to it. With no arguments it shows the credits and a help text chosen by
 * the tas.support permission; "join", "leave" and "cancel" act on state kept in Main's static
 * collections. In that state, queue holds waiting players, ID maps player names to numeric IDs,
 * and Support maps a supporter's name to the name of the player they help. A supporter takes a
 * queued case with "join <id>" and ends it with "leave", while a waiting player leaves the queue
 * with "cancel".
 */
package de.dortelin.tas;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class COMMAND_Support extends Command {

	/**
	 * Registers the command as "support" with the aliases "sup" and "supp", passing an empty
	 * string as the permission.
	 */
	public COMMAND_Support() {
		super("support", "", "sup", "supp");
	}

	@Override
	public void execute(CommandSender sender, String[] args) {

		if (sender instanceof ProxiedPlayer) {

			// The file is read again on every call, so edits to config.yml apply to the next
			// command. If loading throws, the stack trace is printed and config stays null.
			File file = new File(ProxyServer.getInstance().getPluginsFolder() + "/TAS/", "config.yml");
			Configuration config = null;
			try {
				config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
			} catch (IOException e) {
				e.printStackTrace();
			}

			ProxiedPlayer p = (ProxiedPlayer) sender;

			if (args.length == 0) {

				// Every '&' in a configured text becomes '§', the formatting code character,
				// before the text is sent.
				TextComponent message = new TextComponent(
						config.getString("SupportChat.Prefix.Chat").replaceAll("&", "§"));
				message.setColor(ChatColor.AQUA);

				TextComponent msg = new TextComponent(
						"§6TAS §8- §6TeamAndSupportChat" + "\n" + config.getString("SupportChat.Prefix.Chat").replaceAll("&", "§")
								+ "§6TAS §bfor BungeeCord §8| §eVersion §a" + Main.getInstance().getDescription().getVersion());
				msg.setColor(ChatColor.AQUA);

				message.addExtra(msg);
				// The credits line is sent only when Command.Help.Credits is true, but one of the
				// two help texts below is always sent.
				if (config.getBoolean("Command.Help.Credits")) {
					sender.sendMessage(message);
				}

				if (!sender.hasPermission("tas.support")) {

					TextComponent tas = new TextComponent(
							config.getString("SupportChat.Prefix.Chat").replaceAll("&", "§"));
					tas.setColor(ChatColor.AQUA);

					// %nl% becomes a line break, and %supportchat% becomes the raw
					// SupportChat.Prefix.Write value, with no '&' translation.
					TextComponent tasmsg = new TextComponent(
							config.getString("Command.Support.NoTeam").replaceAll("&", "§").replaceAll("%nl%", "\n")
							.replaceAll("%supportchat%", config.getString("SupportChat.Prefix.Write")));
					tasmsg.setColor(ChatColor.AQUA);

					tas.addExtra(tasmsg);

					sender.sendMessage(tas);

				} else {

					TextComponent tas = new TextComponent(
							config.getString("SupportChat.Prefix.Chat").replaceAll("&", "§"));
					tas.setColor(ChatColor.AQUA);

					// For supporters, %pr% is filled with the translated chat prefix rather than
					// the write prefix.
					TextComponent tasmsg = new TextComponent(
							config.getString("Command.Support.Team").replaceAll("&", "§").replaceAll("%nl%", "\n")
							.replaceAll("%pr%", config.getString("SupportChat.Prefix.Chat").replaceAll("&", "§")));
					tasmsg.setColor(ChatColor.AQUA);

					tas.addExtra(tasmsg);

					sender.sendMessage(tas);

				}

			} else if (args.length == 1) {

				// "join" without an ID does not take a case: supporters get Command.Join.NEA and
				// everyone else gets Command.NoPermission.
				if (args[0].equalsIgnoreCase("join")) {

					if (p.hasPermission("tas.support")) {

						TextComponent join = new TextComponent(
								config.getString("SupportChat.Prefix.Chat").replaceAll("&", "§"));
						join.setColor(ChatColor.AQUA);

						TextComponent joinmsg = new TextComponent(
								config.getString("Command.Join.NEA").replaceAll("&", "§"));
						joinmsg.setColor(ChatColor.AQUA);

						join.addExtra(joinmsg);

						p.sendMessage(join);

					} else {

						TextComponent message = new TextComponent(
								config.getString("SupportChat.Prefix.Chat").replaceAll("&", "§"));
						message.setColor(ChatColor.AQUA);

						// This NoPermission text is used as stored, without '&' translation.
						TextComponent msg = new TextComponent(config.getString("Command.NoPermission"));
						msg.setColor(ChatColor.AQUA);

						message.addExtra(msg);

						p.sendMessage(message);

					}

				} else if (args[0].equalsIgnoreCase("leave")) {

					// Without tas.support, "leave" sends no reply at all.
					if (p.hasPermission("tas.support")) {

						if (Main.Support.containsKey(p.getName())) {

							String supported = null;
							// Support is keyed by supporter name, so the matching entry gives the
							// supported player's name. The loop stops right after removing that
							// entry from the map it is iterating.
							for (Map.Entry<String, String> supports : Main.Support.entrySet()) {

								if (supports.getKey().equals(p.getName())) {

									supported = supports.getValue();
									Main.Support.remove(p.getName());
									break;

								}

							}

							// The supported player is looked up by name both here and for the
							// message below, so both steps depend on that player still being
							// online.
							Main.usesupportblocked.remove(Main.getInstance().getProxy().getPlayer(supported));

							TextComponent message = new TextComponent(
									config.getString("SupportChat.Prefix.Chat").replaceAll("&", "§"));
							message.setColor(ChatColor.AQUA);

							TextComponent msg = new TextComponent(
									config.getString("Command.Leave.Message").replaceAll("&", "§").replaceAll("%user%", p.getDisplayName()));
							msg.setColor(ChatColor.AQUA);

							message.addExtra(msg);

							Main.getInstance().getProxy().getPlayer(supported).sendMessage(message);

							TextComponent left = new TextComponent(
									config.getString("SupportChat.Prefix.Chat").replaceAll("&", "§"));
							left.setColor(ChatColor.AQUA);

							TextComponent l = new TextComponent(
									config.getString("Command.Leave.MessageOwn").replaceAll("&", "§").replaceAll("%user%", p.getDisplayName()));
							l.setColor(ChatColor.AQUA);

							left.addExtra(l);

							p.sendMessage(left);

						} else {

							TextComponent message = new TextComponent(
									config.getString("SupportChat.Prefix.Chat").replaceAll("&", "§"));
							message.setColor(ChatColor.AQUA);

							TextComponent msg = new TextComponent(
									config.getString("Command.Leave.NoSupport.Team").replaceAll("&", "§"));
							msg.setColor(ChatColor.AQUA);

							message.addExtra(msg);

							p.sendMessage(message);

						}

					}

				} else if (args[0].equalsIgnoreCase("cancel")) {
					
					// "cancel" applies only to a player waiting in the queue. The player is
					// removed from usesupportblocked and from the queue, and the confirmation goes
					// to that player.
					if (Main.queue.contains(p)) {
						
						Main.usesupportblocked.remove(p);
						Main.queue.remove(p);
						
						TextComponent message = new TextComponent(
								config.getString("SupportChat.Prefix.Chat").replaceAll("&", "§"));
						message.setColor(ChatColor.AQUA);

						TextComponent msg = new TextComponent(
								config.getString("Command.Cancel.MessageOwn").replaceAll("&", "§"));
						msg.setColor(ChatColor.AQUA);

						message.addExtra(msg);

						p.sendMessage(message);
						
						TextComponent left = new TextComponent(
								config.getString("SupportChat.Prefix.Chat").replaceAll("&", "§"));
						left.setColor(ChatColor.AQUA);

						// %id% is the player's entry in Main.ID, read by name, so the team sees
						// which queued ID was withdrawn.
						TextComponent l = new TextComponent(
								config.getString("Command.Cancel.Team.Message").replaceAll("&", "§").replaceAll("%player%", p.getDisplayName()).replaceAll("%id%", Integer.toString(Main.ID.get(p.getName()))));
						l.setColor(ChatColor.AQUA);

						left.addExtra(l);
						
						// When Command.Cancel.Team.Enable is true, every online player with
						// tas.support gets the notice, including the cancelling player if they
						// hold that permission.
						if(config.getBoolean("Command.Cancel.Team.Enable")) {
						
						for(ProxiedPlayer teammembers: Main.getInstance().getProxy().getPlayers()) {
							
							if(teammembers.hasPermission("tas.support")) {
							
								teammembers.sendMessage(left);
								
							}
							
						}
						
						}
						
				} else {
					
							// This reply goes to players who are not queued. A single argument
							// other than join, leave or cancel gets no reply.
							TextComponent message = new TextComponent(
									config.getString("SupportChat.Prefix.Chat").replaceAll("&", "§"));
							message.setColor(ChatColor.AQUA);

							TextComponent msg = new TextComponent(
									config.getString("Command.Cancel.NoQueue").replaceAll("&", "§"));
							msg.setColor(ChatColor.AQUA);

							message.addExtra(msg);

							p.sendMessage(message);
							
						}

					}

			} else if (args.length == 2) {

				if (args[0].equalsIgnoreCase("join")) {

					if (p.hasPermission("tas.support")) {

						// All current IDs are copied into a list so the requested ID can be
						// checked before the map is searched by value.
						ArrayList<Integer> uids = new ArrayList<Integer>();

						for (Integer uid : Main.ID.values()) {

							uids.add(uid);

						}

						// The second argument is read as a decimal integer ID; any other text gets
						// Command.Join.UID.
						if (args[1].matches("[0-9]{1,9}") && uids.contains(Integer.parseInt(args[1]))) {

							// The regex allows at most nine digits, so parseInt stays below the
							// int limit: "999999999" parses, while a ten-digit "2147483648" fails
							// the match and gets Command.Join.UID. Every name mapped to the
							// requested ID is visited.
							for (Map.Entry<String, Integer> getuid : Main.ID.entrySet()) {

								if (getuid.getValue().equals(Integer.parseInt(args[1]))) {

									ProxiedPlayer uiduser = Main.getInstance().getProxy().getPlayer(getuid.getKey());

									// A name with an ID that is not in the queue (for example, a
									// case already taken) gets Command.Join.Queue.
									if (Main.queue.contains(uiduser)) {

										// A supporter who is queued cannot take their own case.
										if (!uiduser.equals(p)) {

											TextComponent usermessage = new TextComponent(
													config.getString("SupportChat.Prefix.Chat").replaceAll("&", "§"));
											usermessage.setColor(ChatColor.AQUA);

											TextComponent usermsg = new TextComponent(
													config.getString("Command.Join.Message.Player").replaceAll("&", "§").replaceAll("%user%", p.getDisplayName()));
											usermsg.setColor(ChatColor.AQUA);

											usermessage.addExtra(usermsg);

											uiduser.sendMessage(usermessage);

											TextComponent supportermessage = new TextComponent(
													config.getString("SupportChat.Prefix.Chat").replaceAll("&", "§"));
											supportermessage.setColor(ChatColor.AQUA);

											TextComponent supportermsg = new TextComponent(
													config.getString("Command.Join.Message.Supporter").replaceAll("&", "§").replaceAll("%user%", uiduser.getDisplayName()));
											supportermsg.setColor(ChatColor.AQUA);

											supportermessage.addExtra(supportermsg);

											p.sendMessage(supportermessage);

											// A supporter holds one case at a time, so an earlier
											// case ends here as with "leave".
											if (Main.Support.containsKey(p.getName())) {

												// The earlier pair is not removed here, because the
												// put below replaces the value under the same
												// supporter key. The supporter gets no MessageOwn
												// text for the case that ended.
												ProxiedPlayer earlier = Main.getInstance().getProxy().getPlayer(Main.Support.get(p.getName()));
												Main.usesupportblocked.remove(earlier);

												TextComponent ended = new TextComponent(
														config.getString("SupportChat.Prefix.Chat").replaceAll("&", "§"));
												ended.setColor(ChatColor.AQUA);

												TextComponent endedmsg = new TextComponent(
														config.getString("Command.Leave.Message").replaceAll("&", "§").replaceAll("%user%", p.getDisplayName()));
												endedmsg.setColor(ChatColor.AQUA);

												ended.addExtra(endedmsg);

												earlier.sendMessage(ended);

											}

											// Recording the pair lets "leave" find the supported
											// player later. The player leaves the queue, so no other
											// supporter can take the case.
											Main.queue.remove(uiduser);
											Main.Support.put(p.getName(), uiduser.getName());

										} else {

											TextComponent message = new TextComponent(
													config.getString("SupportChat.Prefix.Chat").replaceAll("&", "§"));
											message.setColor(ChatColor.AQUA);

											TextComponent msg = new TextComponent(
													config.getString("Command.Join.Self").replaceAll("&", "§"));
											msg.setColor(ChatColor.AQUA);

											message.addExtra(msg);

											p.sendMessage(message);

										}

									} else {

										TextComponent message = new TextComponent(
												config.getString("SupportChat.Prefix.Chat").replaceAll("&", "§"));
										message.setColor(ChatColor.AQUA);

										TextComponent msg = new TextComponent(
												config.getString("Command.Join.Queue").replaceAll("&", "§"));
										msg.setColor(ChatColor.AQUA);

										message.addExtra(msg);

										p.sendMessage(message);

									}

								}

							}

						} else {

							// Reached for non-numeric input and for IDs that belong to no one.
							TextComponent message = new TextComponent(
									config.getString("SupportChat.Prefix.Chat").replaceAll("&", "§"));
							message.setColor(ChatColor.AQUA);

							TextComponent msg = new TextComponent(
									config.getString("Command.Join.UID").replaceAll("&", "§"));
							msg.setColor(ChatColor.AQUA);

							message.addExtra(msg);

							p.sendMessage(message);

						}

					} else {

						// Unlike the reply to "join" with no ID, this NoPermission text is
						// '&'-translated.
						TextComponent message = new TextComponent(
								config.getString("SupportChat.Prefix.Chat").replaceAll("&", "§"));
						message.setColor(ChatColor.AQUA);

						TextComponent msg = new TextComponent(
								config.getString("Command.NoPermission").replaceAll("&", "§"));
						msg.setColor(ChatColor.AQUA);

						message.addExtra(msg);

						p.sendMessage(message);

					}

				}

			}

		}

	}

}
