/*
 * Handles proxy join, disconnect and chat events for a team chat and a player support system. On
 * join it warns permitted players about an outdated config or an available update, and gives
 * support users a random five-digit ID in Main.ID. On disconnect it removes the player from
 * Main.ID, Main.usesupportblocked, Main.Support and Main.queue. Chat messages starting with a
 * configured prefix are cancelled and relayed to staff, and plain messages from either side of a
 * Main.Support pair are relayed to both sides. The join and chat handlers load config.yml from
 * disk each time they need it instead of caching it, so edits apply to the next event.
 */
package de.dortelin.tas;

import de.dortelin.updater.BUpdater;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Random;
import java.util.regex.Matcher;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

/**
 * Holds no fields; the handlers share state only through Main's static collections and config.yml
 * in the plugin folder's TAS directory.
 */
public class Events implements Listener
{
	
	/**
	 * Runs three independent checks in order: config version, update notice and support ID
	 * assignment.
	 */
	@EventHandler
	public void onJoin(PostLoginEvent e)
	{
		ProxiedPlayer p = e.getPlayer();
		
		if (p.hasPermission("tas.update"))
		{
			File file = new File(ProxyServer.getInstance().getPluginsFolder() + "/TAS/", "config.yml");
			Configuration config = null;
			
			try 
			{
				config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
			} 
			catch (IOException e1) 
			{
				e1.printStackTrace();
			}
			
			String version = Main.getInstance().getDescription().getVersion();
			
			// Compares the running plugin version with configVersion, ignoring case, so any
			// difference triggers the warning, not only an older config.
			if(!version.equalsIgnoreCase(config.getString("configVersion")))
			{
				// Replacing & with § turns the config's colour codes into the section-sign format
				// codes that the chat client renders.
				TextComponent message = new TextComponent(config.getString("Prefix").replaceAll("&", "§"));
				message.setColor(ChatColor.AQUA);
				
				TextComponent msg = new TextComponent("§cYour §cconfig §cis §coutdated§c! §cIt§c'§cs §chighly §crecommended §cto §cdelete §cit §cso §cit §cregenerates§c! §7(Don§7'§7t §7forget §7to §7save §7your §7old §7one §7:§7p§7)");
				msg.setColor(ChatColor.AQUA);
				
				message.addExtra(msg);
				
				p.sendMessage(message);
			}
		}
		
		// An update notice needs three things: the BUpdater singleton's foundUpdate flag,
		// EnableUpdateMessage set in the config, and the tas.update permission.
		if (BUpdater.getInstance().foundUpdate)
		{
			File file = new File(ProxyServer.getInstance().getPluginsFolder() + "/TAS/", "config.yml");
			Configuration config = null;
			
			try 
			{
				config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
			} 
			catch (IOException e1) 
			{
				e1.printStackTrace();
			}
			
			if(config.getBoolean("EnableUpdateMessage"))
			{
				if (p.hasPermission("tas.update"))
				{
					TextComponent message = new TextComponent(config.getString("Prefix").replaceAll("&", "§"));
					message.setColor(ChatColor.DARK_AQUA);
					
					// %nl% becomes a line break and %link% the resource page URL, in both the
					// message and its hover text; clicking the message opens the updates page.
					TextComponent msg = new TextComponent(config.getString("UpdateMessage.Message").replaceAll("&", "§").replaceAll("%nl%", "\n").replaceAll("%link%", "https://www.spigotmc.org/resources/27702/"));
					msg.setColor(ChatColor.DARK_AQUA);
					msg.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://www.spigotmc.org/resources/27702/updates/"));
					msg.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,  new ComponentBuilder(config.getString("UpdateMessage.HoverMessage").replaceAll("&", "§").replaceAll("%nl%", "\n").replaceAll("%link%", "https://www.spigotmc.org/resources/27702/")).create()));
					
					message.addExtra(msg);
					
					p.sendMessage(message);
				}
			}
		}
		
		if (p.hasPermission("tas.usesupport"))
		{
			// Assign a random five-digit support ID
			Integer n1 = 10000;
			Integer n2 = 99999;

			Random m = new Random();
			
			// nextInt(89999) returns 0 to 89998, so the ID falls between 10000 and 99998.
			int random = m.nextInt(n2 - n1) + n1;
			
			boolean noerror = true;
			
			// noerror ends false only if some stored ID already equals the drawn value; with an
			// empty map it stays true.
			for (Entry<String, Integer> ids : Main.ID.entrySet())
			{
				if (!ids.getValue().equals(random))
				{
					noerror = true;
				}
				else
				{
					noerror = false;
					break;
				}
			}
			
			// After a collision one more value is drawn; if that value collides as well, the
			// player is disconnected and no ID is stored.
			if (noerror == false)
			{
				random = m.nextInt(n2 - n1) + n1;
				for (Entry<String, Integer> ids2 : Main.ID.entrySet())
				{
					if (!ids2.getValue().equals(random))
					{
						noerror = true;
					}
					else
					{
						TextComponent message = new TextComponent("§cCouldn't generate an UID for " + p.getName() + "! Try to rejoin, if the problem stays, please contact the owner!");
						message.setColor(ChatColor.RED);
						
						p.disconnect(message);
						noerror = false;
						break;
					}
				}
			}
			else
			{
				Main.ID.put(p.getName(), random);
			}
			
			// Reached with noerror true after a unique first draw, or after a second draw that
			// matched no stored ID.
			if (noerror == true)
			{
				Main.ID.put(p.getName(), random);
			}
		}

	}

	/**
	 * Removes the leaving player from every shared collection, so no stale name stays in a support
	 * pair, the queue or the block list.
	 */
	@EventHandler
	public void onQuit(PlayerDisconnectEvent e)
	{
		ProxiedPlayer p = e.getPlayer();
		
		if (Main.ID.containsKey(p.getName()))
		{
			Main.ID.remove(p.getName());
		}
		
		if (Main.usesupportblocked.contains(p))
		{
			Main.usesupportblocked.remove(p);
		}
		
		if (Main.Support.containsKey(p.getName()))
		{
			Main.Support.remove(p.getName());
		}
		
		// Main.Support maps a supporter's name to a supported player's name, as onChat reads it.
		// Several entries can share this player as value, so all of them are removed through the
		// iterator; removing from the map directly inside the loop would throw
		// ConcurrentModificationException.
		if (Main.Support.containsValue(p.getName()))
		{
			for (Iterator<Entry<String, String>> suplist = Main.Support.entrySet().iterator(); suplist.hasNext();)
			{
				if (suplist.next().getValue().equals(p.getName()))
				{
					suplist.remove();
				}
			}
		}
		
		if (Main.queue.contains(p))
		{
			Main.queue.remove(p);
		}
	}
	
	/**
	 * Checks run in a fixed order: rejected prefixes, team chat, support requests, then relaying
	 * inside support pairs. One message can pass several of these checks.
	 */
	@EventHandler
	public void onChat(ChatEvent e)
	{
		if (e.getSender() instanceof ProxiedPlayer)
		{
			ProxiedPlayer p = (ProxiedPlayer) e.getSender();
			
			File file = new File(ProxyServer.getInstance().getPluginsFolder() + "/TAS/", "config.yml");
			Configuration config = null;
			
			try 
			{
				config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
			} 
			catch (IOException e1) 
			{
				e1.printStackTrace();
			}
			
			if (p.hasPermission("tas.usesupport"))
			{
				if (e.getMessage().toUpperCase().startsWith(config.getString("SupportChat.Prefix.Write").toUpperCase()))
				{
					// A support prefix equal to /sup, /supp or /support clashes with the team's
					// support commands. The message is cancelled and the method returns before
					// anything is relayed.
					if(config.getString("SupportChat.Prefix.Write").equalsIgnoreCase("/sup") || config.getString("SupportChat.Prefix.Write").equalsIgnoreCase("/supp") || config.getString("SupportChat.Prefix.Write").equalsIgnoreCase("/support"))
					{
						e.setCancelled(true);
						
						TextComponent message = new TextComponent(config.getString("SupportChat.Prefix.Chat").replaceAll("&", "§"));
						message.setColor(ChatColor.AQUA);
						
						TextComponent msg = new TextComponent("§cError§c. §cDefined §c/§c" + config.getString("SupportChat.Prefix.Write").replace("/", "") + " §cas §cSupport§c-§cChat §cprefix§c, §cwhich §cis §ca §csupport §ccommand §cfor §cthe §cteam§c. §cPlease §ccontact §cthe §cowner§c!");
						msg.setColor(ChatColor.AQUA);
						
						message.addExtra(msg);
						
						p.sendMessage(message);
						return;
					}
				}
			}
			
			if (p.hasPermission("tas.team"))
			{
				if (e.getMessage().toUpperCase().startsWith(config.getString("TeamChat.Prefix.Write").toUpperCase()))
				{
					// The same guard for the team chat prefix, which also stops the support chat
					// handling below for this message.
					if(config.getString("TeamChat.Prefix.Write").equalsIgnoreCase("/sup") || config.getString("TeamChat.Prefix.Write").equalsIgnoreCase("/supp") || config.getString("TeamChat.Prefix.Write").equalsIgnoreCase("/support"))
					{
						e.setCancelled(true);
						
						TextComponent message = new TextComponent(config.getString("TeamChat.Prefix.Chat").replaceAll("&", "§"));
						message.setColor(ChatColor.AQUA);
						
						TextComponent msg = new TextComponent("§cError§c. §cDefined §c/§c" + config.getString("TeamChat.Prefix.Write").replace("/", "") + " §cas §cTeam§c-§cChat §cprefix§c, §cwhich §cis §ca §csupport §ccommand §cfor §cthe §cteam§c. §cPlease §ccontact §cthe §cowner§c!");
						msg.setColor(ChatColor.AQUA);
						
						message.addExtra(msg);
						
						p.sendMessage(message);
						return;
					}
				}
			}
			
			if (p.hasPermission("tas.team"))
			{
				// Prefix matching ignores case: with prefix @t, both "@t hi" and "@T hi" go to
				// team chat.
				if (e.getMessage().toUpperCase().startsWith(config.getString("TeamChat.Prefix.Write").toUpperCase()))
				{
					e.setCancelled(true);
					for (ProxiedPlayer teammembers : Main.getInstance().getProxy().getPlayers())
					{
						// The components are rebuilt for every online player, but only holders of
						// tas.team receive them.
						TextComponent message = new TextComponent(config.getString("TeamChat.Prefix.Chat").replaceAll("&", "§"));
						message.setColor(ChatColor.AQUA);
						
						// Every case-insensitive occurrence of the prefix is removed, read as a
						// regex. quoteReplacement keeps $ and \ in the player's text literal when
						// it fills %message%.
						String msgstring = config.getString("TeamChat.Format").replaceAll("&", "§").replaceAll("%player%", p.getDisplayName()).replaceAll("%message%", Matcher.quoteReplacement(e.getMessage().replaceAll("(?i)" + config.getString("TeamChat.Prefix.Write"), "")));
						
						StringBuilder builder = new StringBuilder(msgstring);
						
						// Drop a space at the start of the inserted message
						if(msgstring.substring(msgstring.length() - (msgstring.length() - config.getString("TeamChat.Format").replaceAll("%player%", p.getDisplayName()).replaceAll("%message%", e.getMessage().replaceAll(".", "")).length())).startsWith(" "))
						{
							// The index equals the length of the format with %player% filled and
							// %message% emptied, because replaceAll(".", "") empties a single-line
							// message. When %message% ends the format, this is where the inserted
							// text starts. Example: format "%player%: %message%", player Bob and
							// message "@t hi" give "Bob:  hi"; the index is 5, a space, so the
							// result is "Bob: hi".
							builder.deleteCharAt(msgstring.length() - (msgstring.length() - config.getString("TeamChat.Format").replaceAll("%player%", p.getDisplayName()).replaceAll("%message%", e.getMessage().replaceAll(".", "")).length()));
						}
						
						TextComponent msg = new TextComponent(builder.toString());
						msg.setColor(ChatColor.AQUA);
						
						message.addExtra(msg);
						if (teammembers.hasPermission("tas.team"))
						{
							teammembers.sendMessage(message);
						}
					}
					
					// The log stores the prefix-stripped text without its leading space and
					// without any § characters.
					if(config.getBoolean("TeamChat.Log.Generate"))
					{
						StringBuilder write = new StringBuilder();
						write.append(e.getMessage().replaceAll("(?i)" + config.getString("TeamChat.Prefix.Write"), ""));
						
						if(e.getMessage().replaceAll("(?i)" + config.getString("TeamChat.Prefix.Write"), "").startsWith(" "))
						{
							write.deleteCharAt(0);
						}
						
						// Empty strings fill the two places where the support log passes the
						// partner's and the supporter's names.
						Main.fileLogger(Main.loggers.TeamChat, config.getBoolean("TeamChat.Log.Folder.InFolder"), config.getString("TeamChat.Log.Folder.Name"), config.getString("TeamChat.Log.Name"), p.getName(), "", "", write.toString().replaceAll("§", ""));
					}
				}
			}
			
			if (p.hasPermission("tas.usesupport"))
			{
				// Any message with the support prefix is a new request and is cancelled, whether
				// or not it gets queued.
				if (e.getMessage().toUpperCase().startsWith(config.getString("SupportChat.Prefix.Write").toUpperCase()))
				{
					e.setCancelled(true);
					
					// When blocking is on, a player gets one pending request; further requests get
					// the Contain message until the block is lifted.
					if (config.getBoolean("SupportChat.Blocking.Contain.Use"))
					{
						if (Main.usesupportblocked.contains(p))
						{
							TextComponent message = new TextComponent(config.getString("SupportChat.Prefix.Chat").replaceAll("&", "§"));
							message.setColor(ChatColor.AQUA);
							
							TextComponent msg = new TextComponent(config.getString("SupportChat.Blocking.Contain.Message").replaceAll("&", "§"));
							msg.setColor(ChatColor.AQUA);
							
							message.addExtra(msg);
							
							p.sendMessage(message);
							return;
						}
						else
						{
							Main.usesupportblocked.add(p);
						}
					}
					
					ArrayList<ProxiedPlayer> teammember = new ArrayList<>();
					
					for (ProxiedPlayer teammembers : Main.getInstance().getProxy().getPlayers())
					{
						if (teammembers.hasPermission("tas.support"))
						{
							teammember.add(teammembers);
						}
					}
					
					// With no tas.support holder online, the request is refused but the player has
					// already been added to the block list above.
					if (teammember.size() < 1)
					{
						TextComponent message = new TextComponent(config.getString("SupportChat.Prefix.Chat").replaceAll("&", "§"));
						message.setColor(ChatColor.AQUA);
						
						TextComponent msg = new TextComponent(config.getString("SupportChat.Blocking.ContainRemove.Message").replaceAll("&", "§"));
						msg.setColor(ChatColor.AQUA);
						
						message.addExtra(msg);
						
						p.sendMessage(message);
						
						// The block is lifted only when both Contain.Use and ContainRemove.Use are
						// true, so the player can ask again later.
						if(config.getBoolean("SupportChat.Blocking.Contain.Use"))
						{
							if(config.getBoolean("SupportChat.Blocking.ContainRemove.Use"))
							{
								if(Main.usesupportblocked.contains(p))
								{
									Main.usesupportblocked.remove(p);
								}
							}
						}
					}
					else
					{
						// The player joins the queue and receives confirmation before staff are
						// told.
						Main.queue.add(p);
						
						TextComponent success = new TextComponent(config.getString("SupportChat.Prefix.Chat").replaceAll("&", "§"));
						success.setColor(ChatColor.AQUA);
						
						TextComponent successmsg = new TextComponent(config.getString("SupportChat.Message.Joined").replaceAll("&", "§"));
						successmsg.setColor(ChatColor.AQUA);
						
						success.addExtra(successmsg);
						
						p.sendMessage(success);
						
						TextComponent message = new TextComponent(config.getString("SupportChat.Prefix.Chat").replaceAll("&", "§"));
						message.setColor(ChatColor.AQUA);
						
						// %id% reads the ID stored for this player at join, so this step needs an
						// entry in Main.ID under the player's name.
						String msgstring = config.getString("SupportChat.Format.Initial").replaceAll("&", "§").replaceAll("%player%", p.getDisplayName()).replaceAll("%message%", Matcher.quoteReplacement(e.getMessage().replaceAll("(?i)" + config.getString("SupportChat.Prefix.Write"), ""))).replaceAll("%id%", Integer.toString(Main.ID.get(p.getName())));
						
						StringBuilder builder = new StringBuilder(msgstring);
						
						// Drop a space at the start of the inserted message
						if(msgstring.substring(msgstring.length() - (msgstring.length() - config.getString("SupportChat.Format.Initial").replaceAll("%player%", p.getDisplayName()).replaceAll("%message%", e.getMessage().replaceAll(".", "")).replaceAll("%id%", Integer.toString(Main.ID.get(p.getName()))).length())).startsWith(" "))
						{
							// The same leading-space trim as in team chat, with %id% also filled
							// when the index is computed.
							builder.deleteCharAt(msgstring.length() - (msgstring.length() - config.getString("SupportChat.Format.Initial").replaceAll("%player%", p.getDisplayName()).replaceAll("%message%", e.getMessage().replaceAll(".", "")).replaceAll("%id%", Integer.toString(Main.ID.get(p.getName()))).length()));
						}
						
						message.addExtra(builder.toString());
						
						// One component is built and sent to every online supporter collected
						// above.
						for (ProxiedPlayer teammembers : teammember)
						{
							teammembers.sendMessage(message);
						}
					}
				}
			}
			
			
			// Relays messages between the two members of an active support pair, found either as
			// supporter (key) or as supported player (value).
			if (Main.Support.containsKey(p.getName()) || Main.Support.containsValue(p.getName()))
			{
				// Commands and messages starting with @ are never relayed inside a pair.
				if (!e.getMessage().startsWith("/") && !e.getMessage().startsWith("@"))
				{
					for (Entry<String, String> sup : Main.Support.entrySet())
					{
						if (sup.getKey().equals(p.getName()) || sup.getValue().equals(p.getName()))
						{
							// Both ends are looked up by name on the proxy. Each matching entry
							// sends the message to both of its players.
							ProxiedPlayer supporter = Main.getInstance().getProxy().getPlayer(sup.getKey());
							ProxiedPlayer supported = Main.getInstance().getProxy().getPlayer(sup.getValue());
							
							TextComponent message = new TextComponent(config.getString("SupportChat.Prefix.Chat").replaceAll("&", "§"));
							message.setColor(ChatColor.AQUA);
							
							TextComponent msg = new TextComponent(config.getString("SupportChat.Format.Support").replaceAll("&", "§").replaceAll("%player%", p.getDisplayName()).replaceAll("%message%", Matcher.quoteReplacement(e.getMessage())));
							
							message.addExtra(msg);
							
							supporter.sendMessage(message);
							supported.sendMessage(message);
							
							if(config.getBoolean("SupportChat.Log.Generate"))
							{
								String user1 = p.getName();
								String user2 = "";
								
								// user2 is always the other party: the supported player when the
								// sender is the supporter, otherwise the supporter.
								if(p.equals(supporter))
								{
									user2 = supported.getName();
								}
								else
								{
									user2 = supporter.getName();
								}
								
								Main.fileLogger(Main.loggers.SupportChat, config.getBoolean("SupportChat.Log.Folder.InFolder"), config.getString("SupportChat.Log.Folder.Name"), config.getString("SupportChat.Log.Name"), user1, user2, supporter.getName(), e.getMessage().replaceAll("§", ""));
							}
							
							// Cancelling keeps a relayed message out of the normal server chat, so
							// only the pair sees it.
							e.setCancelled(true);
						}
					}
				}
				else if (!e.getMessage().toUpperCase().startsWith(config.getString("TeamChat.Prefix.Write").toUpperCase()) && !e.getMessage().toUpperCase().startsWith(config.getString("SupportChat.Prefix.Write").toUpperCase()))
				{
					// A message starting with '/' or '@' from someone in a support pair is passed
					// on, unless it starts with a chat prefix: a relayed message stays cancelled.
					e.setCancelled(false);
				}
			}
		}
	}
}
