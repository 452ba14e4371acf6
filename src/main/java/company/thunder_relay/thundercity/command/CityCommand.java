/*
 * Implements the /city command and its tab completion for a Bukkit plugin that manages player
 * cities. onCommand lowercases the first argument, removes it from the array and hands the rest to
 * one handler per sub-command. Each handler resolves the sender and any target, passes state
 * changes to CityManager, VoteManager or the EconomyBridge, then reports back through Msg and
 * broadcastToCity. A failed check is thrown as a CityException and turned into a single error
 * message by the dispatcher, so a handler simply stops at the first check that fails. The only
 * state kept here is the map of pending mayorship transfers: a transfer call fills it, and a
 * confirm or cancel call clears it.
 */
package company.thunder_relay.thundercity.command;

import company.thunder_relay.thundercity.CityException;
import company.thunder_relay.thundercity.ThunderCityPlugin;
import company.thunder_relay.thundercity.economy.EconomyBridge;
import company.thunder_relay.thundercity.manager.CityManager;
import company.thunder_relay.thundercity.manager.VoteManager;
import company.thunder_relay.thundercity.model.City;
import company.thunder_relay.thundercity.model.CityVote;
import company.thunder_relay.thundercity.model.Invite;
import company.thunder_relay.thundercity.util.Msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles the {@code /city} command tree: argument parsing, target lookups
 * and message feedback for each sub-command.
 */
public class CityCommand implements CommandExecutor, TabCompleter {

    /** Sub-commands offered through tab completion, in display order. */
    private static final List<String> SUBCOMMANDS = List.of(
            "create", "disband", "invite", "uninvite", "join", "cancelrequest",
            "acceptinvite", "denyinvite", "acceptrequest", "denyrequest",
            "leave", "promote", "demote", "kick", "war", "peace",
            "info", "list", "chat",
            "vote", "voting", "showvotes", "endvote", "castvote",
            "deposit", "withdraw", "pay", "balance", "bal", "baltop",
            "sethome", "home",
            "transfer", "confirmtransfer", "canceltransfer", "of", "help");

    /**
     * Read only by requireEconomy, as the second place to look for an economy bridge when the
     * constructor was given none.
     */
    private final ThunderCityPlugin plugin;
    private final CityManager cities;
    private final VoteManager votes;
    /**
     * May be null. handleInfo checks this field directly, while the money sub-commands go through
     * requireEconomy and its plugin fallback.
     */
    private final EconomyBridge economy;

    /** The plugin reference is the fallback source of the economy bridge. */
    public CityCommand(ThunderCityPlugin plugin, CityManager cities, VoteManager votes, EconomyBridge economy) {
        this.plugin = plugin;
        this.cities = cities;
        this.votes = votes;
        this.economy = economy;
    }

    /** Pending mayorship transfers: transferring player to target player. */
    private final Map<UUID, UUID> pendingTransfers = new HashMap<>();

    /**
     * Always returns true, so Bukkit never prints the usage text from the plugin description. With
     * no arguments, or with an unmatched word such as help, the help page is shown instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Locale.ROOT makes the match independent of the server's default locale, so CREATE and
        // Create both reach the create case.
        String sub = args[0].toLowerCase(Locale.ROOT);
        // rest holds only the sub-command's own arguments. For /city invite Alex it is [Alex], and
        // for a bare /city leave it is empty.
        String[] rest = Arrays.copyOfRange(args, 1, args.length);

        try {
            switch (sub) {
                case "create" -> handleCreate(sender, rest);
                case "disband" -> handleDisband(sender);
                case "invite" -> handleInvite(sender, rest);
                case "uninvite" -> handleUninvite(sender, rest);
                case "join" -> handleJoin(sender, rest);
                case "cancelrequest" -> handleCancelRequest(sender, rest);
                case "acceptinvite" -> handleAcceptInvite(sender, rest);
                case "denyinvite" -> handleDenyInvite(sender, rest);
                case "acceptrequest" -> handleAcceptRequest(sender, rest);
                case "denyrequest" -> handleDenyRequest(sender, rest);
                case "leave" -> handleLeave(sender);
                case "promote" -> handlePromote(sender, rest);
                case "demote" -> handleDemote(sender, rest);
                case "kick" -> handleKick(sender, rest);
                case "war" -> handleWar(sender);
                case "peace" -> handlePeace(sender);
                case "info" -> handleInfo(sender, rest);
                case "list" -> handleList(sender);
                case "of" -> handleOf(sender, rest);
                // msg and announce are accepted as aliases of chat, but tab completion does not
                // offer them.
                case "chat", "msg", "announce" -> handleChat(sender, rest);
                case "vote" -> handleVote(sender, rest);
                case "voting" -> handleVoting(sender);
                case "showvotes" -> handleShowVotes(sender, rest);
                case "endvote" -> handleEndVote(sender, rest);
                case "castvote" -> handleCastVote(sender, rest);
                case "deposit" -> handleDeposit(sender, rest);
                case "withdraw" -> handleWithdraw(sender, rest);
                case "pay" -> handlePayCity(sender, rest);
                // bal is accepted as a short form and is also completed.
                case "balance", "bal" -> handleCityBalance(sender, rest);
                case "baltop" -> handleCityBalTop(sender);
                case "sethome" -> handleSetHome(sender);
                case "home" -> handleHome(sender);
                case "transfer" -> handleTransfer(sender, rest);
                case "confirmtransfer" -> handleConfirmTransfer(sender, rest);
                case "canceltransfer" -> handleCancelTransfer(sender);
                default -> sendHelp(sender);
            }
        } catch (CityException ex) {
            // A CityException thrown by a handler or by a manager ends the command here, and its
            // message is shown as an error. Other exception types are not caught.
            Msg.error(sender, ex.getMessage());
        }

        return true;
    }

    // ------------------------------------------------------------------
    // Founding and dissolving
    // ------------------------------------------------------------------

    /**
     * Founds a new city. The name is all remaining arguments joined by
     * spaces and may contain {@code &} colour codes.
     */
    private void handleCreate(CommandSender sender, String[] args) {
        // Console senders are rejected before the argument check, so they get the players-only
        // error even when no name is given.
        Player player = requirePlayer(sender);
        if (args.length == 0) {
            Msg.error(sender, "Usage: /city create <name>  (color codes with & are allowed)");
            return;
        }
        // Every remaining argument is part of the name, so /city create New &6Rome yields New
        // &6Rome. Name rules and uniqueness are left to createCity.
        String rawName = String.join(" ", args);
        City city = cities.createCity(player.getUniqueId(), rawName);
        Msg.success(sender, "Your city " + city.getPlainName() + " has been founded! You are the mayor.");
    }

    private void handleDisband(CommandSender sender) {
        Player player = requirePlayer(sender);
        City city = requireOwnCity(player);
        // The mayor check is made here, so disbandCity is only ever called on behalf of the mayor.
        if (!city.isMayor(player.getUniqueId())) {
            throw new CityException("Only the mayor can disband the city.");
        }
        cities.disbandCity(city);
        Msg.success(sender, "You have disbanded " + city.getPlainName() + ".");
        // The broadcast uses the City object fetched before disbanding and excludes no one, so
        // every member still listed on it who is online is told.
        broadcastToCity(city, Component.text(city.getPlainName() + " has been disbanded by the mayor.",
                NamedTextColor.RED), null);
    }

    private void handleLeave(CommandSender sender) {
        Player player = requirePlayer(sender);
        // The city is looked up before leaving so that its name is still available for the
        // messages sent afterwards.
        City city = requireOwnCity(player);
        cities.leaveCity(player.getUniqueId());
        Msg.success(sender, "You left " + city.getPlainName() + ".");
        broadcastToCity(city, Component.text(player.getName() + " has left the city.", NamedTextColor.YELLOW), null);
    }

    // ------------------------------------------------------------------
    // Membership: invites and join requests
    // ------------------------------------------------------------------

    /** Invites an online player into the sender's city. */
    private void handleInvite(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (args.length < 1) {
            Msg.error(sender, "Usage: /city invite <player>");
            return;
        }
        City city = requireOwnCity(player);
        // The invitee must be online under that exact name, because the invite is delivered as a
        // clickable choice in their chat.
        Player target = requireOnlinePlayer(args[0]);
        // Any rule about who may invite, or who can be invited, lives in createInvite. If it
        // throws, neither message below is sent.
        Invite invite = cities.createInvite(city, player.getUniqueId(), target.getUniqueId());

        Msg.success(sender, "Invite sent to " + target.getName() + ".");
        // The accept and deny buttons carry the invite's city key, which the acceptinvite and
        // denyinvite handlers lowercase before the lookup.
        Msg.sendChoice(target,
                player.getName() + " invited you to join " + city.getPlainName() + "!",
                "/city acceptinvite " + invite.getCityKey(),
                "/city denyinvite " + invite.getCityKey());
    }

    /** Cancels a pending invite, also for players who are not online right now. */
    private void handleUninvite(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (args.length < 1) {
            Msg.error(sender, "Usage: /city uninvite <player>");
            return;
        }
        City city = requireOwnCity(player);
        // Unlike invite, the staff check for cancelling an invite is made here, before the manager
        // is called.
        if (!city.isStaff(player.getUniqueId())) {
            throw new CityException("Only the mayor or a vice-mayor can do that.");
        }
        // A name lookup through getOfflinePlayer also resolves players who are not online, so an
        // invite can be withdrawn while the invitee is away. The reply echoes the name as it was
        // typed.
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        cities.denyInvite(target.getUniqueId(), city.getKey());
        Msg.success(sender, "Invite to " + args[0] + " has been cancelled.");
    }

    private void handleAcceptInvite(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (args.length < 1) {
            Msg.error(sender, "Usage: /city acceptinvite <city>");
            return;
        }
        // Keys are compared in lower case, so a typed /city acceptinvite Rome matches the key that
        // was sent in the button.
        String cityKey = args[0].toLowerCase(Locale.ROOT);
        City city = cities.acceptInvite(player.getUniqueId(), cityKey);
        Msg.success(sender, "Welcome to " + city.getPlainName() + "!");
        // The new citizen is excluded from this broadcast because they already got the welcome
        // line above.
        broadcastToCity(city, Component.text(player.getName() + " has joined the city!", NamedTextColor.GREEN),
                player.getUniqueId());
        // Called after joining, so the new citizen is told about votes already running in the city
        // they just entered.
        votes.notifyNewCitizenOfVotes(player, city);
    }

    private void handleDenyInvite(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (args.length < 1) {
            Msg.error(sender, "Usage: /city denyinvite <city>");
            return;
        }
        String cityKey = args[0].toLowerCase(Locale.ROOT);
        // The player's own id and the lowercased key select the invite to drop. The inviter gets
        // no message from this method.
        cities.denyInvite(player.getUniqueId(), cityKey);
        Msg.success(sender, "Invite declined.");
    }

    /** Lets a player ask to join a city by its name. */
    private void handleJoin(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (args.length < 1) {
            Msg.error(sender, "Usage: /city join <city name>");
            return;
        }
        // Multi-word names are rebuilt from the arguments, so /city join New Rome looks up New
        // Rome.
        String name = String.join(" ", args);
        City city = cities.getCityByName(name)
                .orElseThrow(() -> new CityException("No city with that name exists."));
        // If createRequest throws, the command ends before any staff member is notified.
        cities.createRequest(city, player.getUniqueId());
        Msg.success(sender, "Your request to join " + city.getPlainName()
                + " has been sent to its mayor and vice-mayors.");

        // Both commands name the requester. acceptrequest and denyrequest resolve that name back
        // to a UUID with an offline-player lookup.
        String acceptCmd = "/city acceptrequest " + player.getName();
        String denyCmd = "/city denyrequest " + player.getName();
        // Only staff who are online get the prompt. Offline staff receive nothing from this loop.
        for (UUID staffId : staffOf(city)) {
            Player staff = Bukkit.getPlayer(staffId);
            if (staff != null) {
                Msg.sendChoice(staff, player.getName() + " wants to join " + city.getPlainName() + "!", acceptCmd, denyCmd);
            }
        }
    }

    private void handleCancelRequest(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (args.length < 1) {
            Msg.error(sender, "Usage: /city cancelrequest <city name>");
            return;
        }
        String name = String.join(" ", args);
        City city = cities.getCityByName(name)
                .orElseThrow(() -> new CityException("No city with that name exists."));
        // Only the sender's own request is dropped. Unlike denyrequest, nothing is sent to anyone
        // other than the confirmation line below.
        cities.denyRequestSilently(city, player.getUniqueId());
        Msg.success(sender, "Your request to join " + city.getPlainName() + " was cancelled.");
    }

    private void handleAcceptRequest(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (args.length < 1) {
            Msg.error(sender, "Usage: /city acceptrequest <player>");
            return;
        }
        City city = requireOwnCity(player);
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        // The sender's id is passed to acceptRequest together with the target's. This method makes
        // no role check of its own.
        cities.acceptRequest(city, player.getUniqueId(), target.getUniqueId());

        Msg.success(sender, args[0] + " is now a citizen of " + city.getPlainName() + "!");
        // getPlayer is null when the target is offline, and in that case the vote summary is not
        // sent now.
        Player online = target.getPlayer();
        if (online != null) {
            Msg.success(online, "Your request to join " + city.getPlainName() + " was accepted!");
            votes.notifyNewCitizenOfVotes(online, city);
        }
        // The new citizen is excluded here, since an online target was already messaged directly
        // above.
        broadcastToCity(city, Component.text(args[0] + " has joined the city!", NamedTextColor.GREEN),
                target.getUniqueId());
    }

    private void handleDenyRequest(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (args.length < 1) {
            Msg.error(sender, "Usage: /city denyrequest <player>");
            return;
        }
        City city = requireOwnCity(player);
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        // As with accepting, the sender's id goes to denyRequest and no role check is made in this
        // method.
        cities.denyRequest(city, player.getUniqueId(), target.getUniqueId());

        Msg.success(sender, "Request from " + args[0] + " has been denied.");
        Player online = target.getPlayer();
        if (online != null) {
            // The refusal reaches the requester only if they are online at this moment.
            Msg.error(online, "Your request to join " + city.getPlainName() + " was denied.");
        }
    }

    // ------------------------------------------------------------------
    // Hierarchy: promote, demote, kick
    // ------------------------------------------------------------------

    private void handlePromote(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (args.length < 1) {
            Msg.error(sender, "Usage: /city promote <player>");
            return;
        }
        City city = requireOwnCity(player);
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        // promote receives both ids. Any limit on who may promote whom is applied there, not in
        // this handler.
        cities.promote(city, player.getUniqueId(), target.getUniqueId());

        Msg.success(sender, args[0] + " is now a vice-mayor of " + city.getPlainName() + "!");
        Player online = target.getPlayer();
        if (online != null) {
            Msg.success(online, "You have been promoted to vice-mayor of " + city.getPlainName() + "!");
        }
    }

    private void handleDemote(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (args.length < 1) {
            Msg.error(sender, "Usage: /city demote <player>");
            return;
        }
        City city = requireOwnCity(player);
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        // Mirrors promote: demote gets the sender's and the target's ids, and the messages below
        // run only if it returns normally.
        cities.demote(city, player.getUniqueId(), target.getUniqueId());

        Msg.success(sender, args[0] + " is no longer a vice-mayor.");
        Player online = target.getPlayer();
        if (online != null) {
            Msg.error(online, "You have been demoted to citizen in " + city.getPlainName() + ".");
        }
    }

    private void handleKick(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (args.length < 1) {
            Msg.error(sender, "Usage: /city kick <player>");
            return;
        }
        City city = requireOwnCity(player);
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        // kick gets the sender's id, so whether a vice may remove another vice is decided by the
        // manager.
        cities.kick(city, player.getUniqueId(), target.getUniqueId());

        Msg.success(sender, args[0] + " has been kicked from " + city.getPlainName() + ".");
        Player online = target.getPlayer();
        if (online != null) {
            Msg.error(online, "You have been kicked from " + city.getPlainName() + ".");
        }
        // The kicked player is excluded because, when online, they already got their own message
        // above.
        broadcastToCity(city, Component.text(args[0] + " was kicked from the city.", NamedTextColor.YELLOW),
                target.getUniqueId());
    }

    // ------------------------------------------------------------------
    // Diplomacy flag: war and peace
    // ------------------------------------------------------------------

    /** Declares war for the sender's city and announces it to every online player. */
    private void handleWar(CommandSender sender) {
        Player player = requirePlayer(sender);
        City city = requireOwnCity(player);
        // declareWar receives the acting player's id. The announcement below runs only if that
        // call returns without throwing.
        cities.declareWar(city, player.getUniqueId());

        Component announcement = Component.text("⚔ ", NamedTextColor.RED)
                .append(Component.text(city.getPlainName(), NamedTextColor.GOLD))
                .append(Component.text(" has declared a STATE OF WAR!", NamedTextColor.RED))
                .append(Component.text(" ⚔", NamedTextColor.RED));
        // Every online player hears it, not only the city's members. The growl plays at pitch 0.8
        // at each listener's own location.
        for (Player online : Bukkit.getOnlinePlayers()) {
            online.sendMessage(announcement);
            online.playSound(online.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 1f, 0.8f);
        }
    }

    private void handlePeace(CommandSender sender) {
        Player player = requirePlayer(sender);
        City city = requireOwnCity(player);
        cities.declarePeace(city, player.getUniqueId());

        Component announcement = Component.text("🕊 ", NamedTextColor.GREEN)
                .append(Component.text(city.getPlainName(), NamedTextColor.GOLD))
                .append(Component.text(" has made peace.", NamedTextColor.GREEN));
        // Peace is announced server-wide in the same way, with a level-up sound at normal pitch.
        for (Player online : Bukkit.getOnlinePlayers()) {
            online.sendMessage(announcement);
            online.playSound(online.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1f);
        }
    }

    // ------------------------------------------------------------------
    // Information
    // ------------------------------------------------------------------

    /** Shows city details. With an argument, any city can be inspected by name. */
    private void handleInfo(CommandSender sender, String[] args) {
        City city;
        // Without arguments the sender's own city is shown, which needs a player. With arguments,
        // even the console can inspect any city by name.
        if (args.length == 0) {
            Player player = requirePlayer(sender);
            city = requireOwnCity(player);
        } else {
            String name = String.join(" ", args);
            city = cities.getCityByName(name)
                    .orElseThrow(() -> new CityException("No city with that name exists."));
        }

        Msg.raw(sender, Component.text("========================================", NamedTextColor.DARK_GRAY));
        // The display name keeps its & colour codes and is rendered through Msg.legacy. Elsewhere
        // in plain text the code uses getPlainName.
        Msg.raw(sender, Msg.legacy(city.getDisplayName())
                .append(Component.text("  (" + city.getSize() + " citizens)", NamedTextColor.GRAY)));
        Msg.raw(sender, Component.text("Mayor: ", NamedTextColor.GOLD)
                .append(Component.text(CityManager.nameOf(city.getMayor()), NamedTextColor.WHITE)));

        // The vice-mayor line is left out entirely when the city has none.
        if (!city.getVices().isEmpty()) {
            String viceNames = city.getVices().stream()
                    .map(CityManager::nameOf).collect(Collectors.joining(", "));
            Msg.raw(sender, Component.text("Vice-mayors: ", NamedTextColor.GREEN)
                    .append(Component.text(viceNames, NamedTextColor.WHITE)));
        }

        // Citizens are the members for whom isStaff is false, so this line does not repeat the
        // names already shown as mayor or vice-mayor. A city made up only of staff shows none yet.
        List<String> citizens = city.getMembers().stream()
                .filter(id -> !city.isStaff(id))
                .map(CityManager::nameOf)
                .toList();
        if (citizens.isEmpty()) {
            Msg.raw(sender, Component.text("Citizens: none yet", NamedTextColor.GRAY));
        } else {
            Msg.raw(sender, Component.text("Citizens: " + String.join(", ", citizens), NamedTextColor.WHITE));
        }
        // Only the constructor's bridge is checked here, not the plugin fallback, so the bank line
        // appears only when a bridge was passed in.
        if (economy != null) {
            Msg.raw(sender, Component.text("Bank: ", NamedTextColor.GOLD)
                    .append(Component.text(economy.format(city.getBalance()), NamedTextColor.GREEN)));
        }
        Msg.raw(sender, Component.text("HQ: ", NamedTextColor.YELLOW)
                .append(Component.text(city.getHome() != null ? "set" : "not set", NamedTextColor.GRAY)));
        Msg.raw(sender, Component.text("========================================", NamedTextColor.DARK_GRAY));
    }

    /** Lists every city on the server with its citizen count and mayor. */
    private void handleList(CommandSender sender) {
        Collection<City> all = cities.getCities();
        if (all.isEmpty()) {
            Msg.info(sender, "There are no cities yet. Be the first with /city create <name>!");
            return;
        }
        // The header shows the number of cities returned by getCities. The loop below prints them
        // in that collection's order.
        Msg.raw(sender, Component.text("========== Cities (" + all.size() + ") ==========", NamedTextColor.DARK_GRAY));
        for (City city : all) {
            Component line = Msg.legacy(city.getDisplayName())
                    .append(Component.text(" - ", NamedTextColor.DARK_GRAY))
                    .append(Component.text(city.getSize() + " citizens", NamedTextColor.GRAY))
                    .append(Component.text("  (mayor: " + CityManager.nameOf(city.getMayor()) + ")",
                            NamedTextColor.YELLOW));
            Msg.raw(sender, line);
        }
        Msg.raw(sender, Component.text("=======================================", NamedTextColor.DARK_GRAY));
    }

    /** Shows which city a player — online or offline — belongs to, and in what role. */
    private void handleOf(CommandSender sender, String[] args) {
        if (args.length < 1) {
            Msg.error(sender, "Usage: /city of <player>");
            return;
        }
        // getOfflinePlayer(String) returns an object even for a name that has never joined, so an
        // unknown name gets the not-in-any-city reply rather than an error.
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        // getName can be null for such a player, so the typed name is shown instead.
        String display = target.getName() != null ? target.getName() : args[0];

        Optional<City> maybe = cities.getCityOf(target.getUniqueId());
        if (maybe.isEmpty()) {
            Msg.info(sender, display + " is not in any city.");
            return;
        }
        City city = maybe.get();
        String role;
        // The mayor is checked before vice, so the role reported is the first one that matches.
        if (city.isMayor(target.getUniqueId())) {
            role = "mayor";
        } else if (city.isVice(target.getUniqueId())) {
            role = "vice-mayor";
        } else {
            role = "citizen";
        }
        Msg.raw(sender, Component.text("══════════════════════════════════", NamedTextColor.GOLD));
        Msg.raw(sender, Component.text("  " + display, NamedTextColor.WHITE, TextDecoration.BOLD)
                .append(Component.text(" is in ", NamedTextColor.GRAY))
                .append(Msg.legacy(city.getDisplayName())));
        Msg.raw(sender, Component.text("  Role: ", NamedTextColor.GRAY)
                .append(Component.text(role, NamedTextColor.YELLOW)));
        Msg.raw(sender, Component.text("══════════════════════════════════", NamedTextColor.GOLD));
    }

    // ------------------------------------------------------------------
    // City chat
    // ------------------------------------------------------------------

    /** Mayor-only announcement to every online citizen of the city. */
    private void handleChat(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        City city = requireOwnCity(player);
        // The mayor check comes before the argument check, so other members get the mayor-only
        // error even for an empty message.
        if (!city.isMayor(player.getUniqueId())) {
            throw new CityException("Only the mayor can send a message to the whole city.");
        }
        if (args.length == 0) {
            Msg.error(sender, "Usage: /city chat <message>");
            return;
        }
        // The joined text is added as a plain text component, so & codes typed in the message are
        // not turned into colours.
        String message = String.join(" ", args);
        Component announcement = Component.text("[" + city.getPlainName() + "] ", NamedTextColor.GOLD)
                .append(Component.text(player.getName() + ": ", NamedTextColor.YELLOW))
                .append(Component.text(message, NamedTextColor.WHITE));
        // No one is excluded, so the mayor also sees their own announcement when they are listed
        // among the members.
        broadcastToCity(city, announcement, null);
    }

    /** Sends a message to every online member, optionally skipping one player. */
    private void broadcastToCity(City city, Component message, UUID exclude) {
        // Members are resolved to online players one at a time. Offline ids give null and are
        // skipped, and nothing is kept for them to receive later.
        for (UUID memberId : city.getMembers()) {
            // A null exclude skips nobody. Callers pass the id of someone they have already
            // messaged directly.
            if (exclude != null && exclude.equals(memberId)) {
                continue;
            }
            Player member = Bukkit.getPlayer(memberId);
            if (member != null) {
                member.sendMessage(message);
                // Each recipient also gets Msg.notify, once per broadcast.
                Msg.notify(member);
            }
        }
    }

    // ------------------------------------------------------------------
    // Voting — /city vote <name> <duration> <question>
    // ------------------------------------------------------------------

    private void handleVote(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        // Three arguments is the minimum: name, duration and at least one word of question.
        if (args.length < 3) {
            Msg.error(sender, "Usage: /city vote <name> <duration> <question>");
            Msg.info(sender, "Example: /city vote tax-raise 1h Should we raise the city tax?");
            Msg.info(sender, "Duration examples: 30s, 10m, 2h, 1d, 1w, 1mo");
            return;
        }
        City city = requireOwnCity(player);
        String name = args[0];
        String duration = args[1];
        // Everything after the duration is the question. /city vote tax-raise 1h Should we raise
        // the city tax? gives the name tax-raise, the duration 1h and a six-word question.
        String question = String.join(" ", Arrays.copyOfRange(args, 2, args.length));

        // Duration parsing, role rules and notifying the citizens all happen inside createVote. A
        // refusal surfaces as a CityException caught by onCommand.
        CityVote vote = votes.createVote(city, player.getUniqueId(), name, duration, question);
        Msg.success(sender, "Vote '" + vote.getDisplayName() + "' created! Citizens have been notified.");
    }

    /** Lists active votes. Any member can see and cast; only staff see the live tally. */
    private void handleVoting(CommandSender sender) {
        Player player = requirePlayer(sender);
        City city = requireOwnCity(player);
        Collection<CityVote> active = votes.getActiveVotes(city.getKey());
        // Staff status is read once before the loop and decides, for every vote, whether the tally
        // line is shown.
        boolean isStaff = city.isStaff(player.getUniqueId());

        if (active.isEmpty()) {
            Msg.info(sender, "There are no active votes in your city.");
            return;
        }

        Msg.raw(sender, Component.text("========== Active Votes ==========", NamedTextColor.GOLD));
        for (CityVote vote : active) {
            // The marker is specific to the sender: [voted] once this player has cast any choice
            // on that vote.
            boolean voted = vote.hasVoted(player.getUniqueId());
            Component status = voted
                    ? Component.text(" [voted]", NamedTextColor.GREEN)
                    : Component.text(" [pending]", NamedTextColor.YELLOW, TextDecoration.BOLD);
            Msg.raw(sender, Component.text("• ", NamedTextColor.DARK_GRAY)
                    .append(Component.text(vote.getDisplayName(), NamedTextColor.AQUA, TextDecoration.BOLD))
                    .append(status)
                    .append(Component.text("  " + VoteManager.formatRemaining(vote.remainingMillis()) + " left",
                            NamedTextColor.GRAY)));
            Msg.raw(sender, Component.text("  " + vote.getQuestion(), NamedTextColor.WHITE));

            if (isStaff) {
                int yes = vote.count(CityVote.Choice.YES);
                int no = vote.count(CityVote.Choice.NO);
                int abstain = vote.count(CityVote.Choice.ABSTAIN);
                // Turnout is shown as votes cast over the current member count, for example 4/10,
                // so members who joined after the vote began are counted in the denominator.
                int total = vote.totalVotes();
                Msg.raw(sender, Component.text("  ✓ Yes: ", NamedTextColor.GREEN)
                        .append(Component.text(String.valueOf(yes), NamedTextColor.WHITE))
                        .append(Component.text("  ✗ No: ", NamedTextColor.RED))
                        .append(Component.text(String.valueOf(no), NamedTextColor.WHITE))
                        .append(Component.text("  ○ Abstain: ", NamedTextColor.GRAY))
                        .append(Component.text(String.valueOf(abstain), NamedTextColor.WHITE))
                        .append(Component.text("  | Turnout: ", NamedTextColor.DARK_GRAY))
                        .append(Component.text(total + "/" + city.getSize(), NamedTextColor.YELLOW)));
            }
            // A player who has not voted on this vote is also sent its voting prompt, right after
            // that vote's entry.
            if (!voted) {
                votes.sendVotePrompt(player, vote);
            }
        }
        Msg.raw(sender, Component.text("==================================", NamedTextColor.GOLD));
    }

    /** Live results of a vote — mayor/vice only. */
    private void handleShowVotes(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (args.length < 1) {
            Msg.error(sender, "Usage: /city showvotes <voteName>");
            return;
        }
        City city = requireOwnCity(player);
        // Unlike voting, which hides the tally from ordinary members, this view is refused to them
        // outright.
        if (!city.isStaff(player.getUniqueId())) {
            throw new CityException("Only the mayor or a vice-mayor can view live results.");
        }
        // The active flag is read from the returned vote itself, and the time-left line appears
        // only while that flag is true.
        CityVote vote = votes.getVote(city.getKey(), args[0])
                .orElseThrow(() -> new CityException("No vote with that name exists."));

        int yes = vote.count(CityVote.Choice.YES);
        int no = vote.count(CityVote.Choice.NO);
        int abstain = vote.count(CityVote.Choice.ABSTAIN);
        int total = vote.totalVotes();

        Msg.raw(sender, Component.text("══════════════════════════════════", NamedTextColor.GOLD));
        Msg.raw(sender, Component.text("  Vote: ", NamedTextColor.YELLOW)
                .append(Component.text(vote.getDisplayName(), NamedTextColor.WHITE, TextDecoration.BOLD))
                .append(Component.text(vote.isActive() ? " (active)" : " (closed)",
                        vote.isActive() ? NamedTextColor.GREEN : NamedTextColor.RED)));
        Msg.raw(sender, Component.text("  " + vote.getQuestion(), NamedTextColor.AQUA));
        if (vote.isActive()) {
            Msg.raw(sender, Component.text("  Time left: ", NamedTextColor.GRAY)
                    .append(Component.text(VoteManager.formatRemaining(vote.remainingMillis()), NamedTextColor.YELLOW)));
        }
        Msg.raw(sender, Component.text("  ✓ Yes: ", NamedTextColor.GREEN)
                .append(Component.text(String.valueOf(yes), NamedTextColor.WHITE)));
        Msg.raw(sender, Component.text("  ✗ No: ", NamedTextColor.RED)
                .append(Component.text(String.valueOf(no), NamedTextColor.WHITE)));
        Msg.raw(sender, Component.text("  ○ Abstain: ", NamedTextColor.GRAY)
                .append(Component.text(String.valueOf(abstain), NamedTextColor.WHITE)));
        // Uses the same votes-over-members format as the tally in the voting list.
        Msg.raw(sender, Component.text("  Turnout: ", NamedTextColor.GRAY)
                .append(Component.text(total + "/" + city.getSize(), NamedTextColor.YELLOW)));
        Msg.raw(sender, Component.text("══════════════════════════════════", NamedTextColor.GOLD));
    }

    private void handleEndVote(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (args.length < 1) {
            Msg.error(sender, "Usage: /city endvote <voteName>");
            return;
        }
        City city = requireOwnCity(player);
        // The sender's id and the typed vote name go to endVote. Any rule about who may close a
        // vote is applied there.
        votes.endVote(city, player.getUniqueId(), args[0]);
        Msg.success(sender, "Vote closed. Results have been announced to the city.");
    }

    private void handleCastVote(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (args.length < 2) {
            Msg.error(sender, "Usage: /city castvote <voteName> <yes|no|abstain>");
            return;
        }
        City city = requireOwnCity(player);
        // The choice word is lowercased first, so Y, YES and Yes all count as yes. si, sì, wait
        // and aspetta are also accepted.
        String choiceRaw = args[1].toLowerCase(Locale.ROOT);
        CityVote.Choice choice = switch (choiceRaw) {
            case "yes", "y", "si", "sì" -> CityVote.Choice.YES;
            case "no", "n" -> CityVote.Choice.NO;
            case "abstain", "abs", "wait", "aspetta" -> CityVote.Choice.ABSTAIN;
            // Unrecognised words are rejected before castVote is called, so the manager only ever
            // sees one of the three choices.
            default -> throw new CityException("Choice must be yes, no or abstain.");
        };
        // The vote name is passed as typed. Finding the vote and recording the choice happen
        // inside castVote.
        votes.castVote(city, player.getUniqueId(), args[0], choice);
        // This switch expression lists every Choice constant without a default, which the compiler
        // accepts only because the enum has exactly these three.
        Msg.success(sender, "Your vote (" + switch (choice) {
            case YES -> "YES";
            case NO -> "NO";
            case ABSTAIN -> "ABSTAIN";
        } + ") has been recorded.");
    }

    // ------------------------------------------------------------------
    // City bank (requires ThunderEconomy)
    // ------------------------------------------------------------------

    private EconomyBridge requireEconomy() {
        // The bridge given at construction wins. Otherwise the plugin is asked at call time, so an
        // economy that becomes available later can still be used.
        EconomyBridge eco = economy != null ? economy : plugin.getEconomy();
        if (eco == null) {
            throw new CityException("City banks require ThunderEconomy. Ask an admin to install it.");
        }
        return eco;
    }

    /** Parses and rounds a positive currency amount, or throws a friendly error. */
    private static double parseAmount(String raw) {
        try {
            // Commas are removed first, so 1,250.50 parses as 1250.5. Any other non-numeric text
            // makes parseDouble throw.
            double amount = Double.parseDouble(raw.replace(",", ""));
            // parseDouble accepts the NaN and Infinity spellings, and NaN passes the <= 0 test,
            // which is why the explicit checks follow.
            if (amount <= 0 || Double.isNaN(amount) || Double.isInfinite(amount)) {
                throw new CityException("Amount must be a positive number.");
            }
            // Rounds to two decimals: 2.499 becomes 249.9 hundredths, rounds to 250 and returns
            // 2.5.
            amount = Math.round(amount * 100.0) / 100.0;
            // A tiny positive amount can round to nothing, for example 0.004 becomes 0.0, so the
            // sign is tested again after rounding.
            if (amount <= 0) {
                throw new CityException("Amount must be a positive number.");
            }
            return amount;
        } catch (NumberFormatException e) {
            // Only parse failures reach this point. The CityException thrown above is not a
            // NumberFormatException and passes through unchanged.
            throw new CityException("'" + raw + "' is not a valid amount.");
        }
    }

    private void handleDeposit(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        // The economy check comes before the usage check, so without a bridge even /city deposit
        // with no amount reports the missing economy.
        EconomyBridge eco = requireEconomy();
        if (args.length < 1) {
            Msg.error(sender, "Usage: /city deposit <amount>");
            return;
        }
        City city = requireOwnCity(player);
        double amount = parseAmount(args[0]);

        // The player is charged first. The city is credited and saved only if takeFromPlayer
        // returns without throwing.
        eco.takeFromPlayer(player.getUniqueId(), amount);
        city.addBalance(amount);
        // The balance lives on the City object, so save is called right after each change to it.
        cities.save();

        Msg.success(sender, "Deposited " + eco.format(amount) + " into " + city.getPlainName() + "'s bank.");
        Msg.info(sender, "City balance: " + eco.format(city.getBalance()));
        // The depositor is excluded because the two lines above already told them the amount and
        // the new balance.
        broadcastToCity(city,
                Component.text(player.getName() + " deposited " + eco.format(amount) + " into the city bank.",
                        NamedTextColor.GREEN),
                player.getUniqueId());
    }

    private void handleWithdraw(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        EconomyBridge eco = requireEconomy();
        if (args.length < 1) {
            Msg.error(sender, "Usage: /city withdraw <amount>");
            return;
        }
        City city = requireOwnCity(player);
        // Any member may deposit, but only staff get past this check to withdraw.
        if (!city.isStaff(player.getUniqueId())) {
            throw new CityException("Only the mayor or a vice-mayor can withdraw from the city bank.");
        }
        double amount = parseAmount(args[0]);

        // takeBalance reports whether the amount was taken. On false nothing is paid out, and the
        // error quotes the current balance.
        if (!city.takeBalance(amount)) {
            throw new CityException("The city bank only has " + eco.format(city.getBalance()) + ".");
        }
        // The city is debited before the player is paid, so when takeBalance refuses, no money is
        // given out.
        eco.giveToPlayer(player.getUniqueId(), amount);
        cities.save();

        Msg.success(sender, "Withdrew " + eco.format(amount) + " from " + city.getPlainName() + "'s bank.");
        Msg.info(sender, "City balance: " + eco.format(city.getBalance()));
        broadcastToCity(city,
                Component.text(player.getName() + " withdrew " + eco.format(amount) + " from the city bank.",
                        NamedTextColor.YELLOW),
                player.getUniqueId());
    }

    /** Like a player-pay: money leaves the payer and lands in the target city's bank. */
    private void handlePayCity(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        EconomyBridge eco = requireEconomy();
        if (args.length < 2) {
            Msg.error(sender, "Usage: /city pay <city> <amount>");
            return;
        }
        // The last argument is the amount and everything before it is the city name, so /city pay
        // New Rome 50 pays 50 to New Rome.
        String amountRaw = args[args.length - 1];
        String cityName = String.join(" ", java.util.Arrays.copyOfRange(args, 0, args.length - 1));
        // The amount is parsed before the city lookup, so a bad amount is reported even when the
        // city name is also wrong.
        double amount = parseAmount(amountRaw);

        City target = cities.getCityByName(cityName)
                .orElseThrow(() -> new CityException("No city with that name exists."));

        // The payer does not need to belong to any city. As with deposit, the city is credited
        // only after the charge succeeds.
        eco.takeFromPlayer(player.getUniqueId(), amount);
        target.addBalance(amount);
        cities.save();

        Msg.success(sender, "Paid " + eco.format(amount) + " to " + target.getPlainName() + ".");
        Msg.info(sender, "Your balance: " + eco.format(eco.getPlayerBalance(player.getUniqueId())));

        // Let the city's staff know a payment arrived.
        for (UUID id : target.getMembers()) {
            // Only the mayor and vice-mayors who are online are told. Other members and offline
            // staff get nothing.
            if (!target.isStaff(id)) {
                continue;
            }
            Player staff = Bukkit.getPlayer(id);
            if (staff != null) {
                Msg.info(staff, player.getName() + " paid " + eco.format(amount) + " to " + target.getPlainName() + ".");
            }
        }
    }

    private void handleCityBalance(CommandSender sender, String[] args) {
        // A bridge is required even just to read a balance, because the amount is printed through
        // eco.format.
        EconomyBridge eco = requireEconomy();
        City city;
        // Without arguments the sender's own city is shown. With a name, any city can be checked,
        // including from the console.
        if (args.length == 0) {
            Player player = requirePlayer(sender);
            city = requireOwnCity(player);
        } else {
            String name = String.join(" ", args);
            city = cities.getCityByName(name)
                    .orElseThrow(() -> new CityException("No city with that name exists."));
        }
        Msg.raw(sender, Component.text("══════════════════════════════════", NamedTextColor.GOLD));
        Msg.raw(sender, Component.text("  🏦 ", NamedTextColor.YELLOW)
                .append(Msg.legacy(city.getDisplayName()))
                .append(Component.text(" bank", NamedTextColor.YELLOW)));
        Msg.raw(sender, Component.text("  Balance: ", NamedTextColor.GRAY)
                .append(Component.text(eco.format(city.getBalance()), NamedTextColor.GREEN, TextDecoration.BOLD)));
        Msg.raw(sender, Component.text("══════════════════════════════════", NamedTextColor.GOLD));
    }

    private void handleCityBalTop(CommandSender sender) {
        EconomyBridge eco = requireEconomy();
        // Cities are sorted by balance, highest first, and cut to the first ten.
        List<City> ranked = cities.getCities().stream()
                .sorted((a, b) -> Double.compare(b.getBalance(), a.getBalance()))
                .limit(10)
                .toList();
        if (ranked.isEmpty()) {
            Msg.info(sender, "There are no cities yet.");
            return;
        }
        Msg.raw(sender, Component.text("══════ City Balance Top ══════", NamedTextColor.GOLD));
        int rank = 1;
        for (City city : ranked) {
            // Ranks 1 to 3 get their own colours, and rank 4 onward uses yellow.
            NamedTextColor rankColor = switch (rank) {
                case 1 -> NamedTextColor.GOLD;
                case 2 -> NamedTextColor.GRAY;
                case 3 -> NamedTextColor.RED;
                default -> NamedTextColor.YELLOW;
            };
            Msg.raw(sender, Component.text("  #" + rank + " ", rankColor, TextDecoration.BOLD)
                    .append(Msg.legacy(city.getDisplayName()))
                    .append(Component.text(" — ", NamedTextColor.DARK_GRAY))
                    .append(Component.text(eco.format(city.getBalance()), NamedTextColor.GREEN)));
            rank++;
        }
        Msg.raw(sender, Component.text("══════════════════════════════", NamedTextColor.GOLD));
    }

    // ------------------------------------------------------------------
    // City HQ
    // ------------------------------------------------------------------

    private void handleSetHome(CommandSender sender) {
        Player player = requirePlayer(sender);
        City city = requireOwnCity(player);
        // setHome receives the sender's id and current location. Any restriction on who may set
        // the HQ is applied there.
        cities.setHome(city, player.getUniqueId(), player.getLocation());
        Msg.success(sender, "City HQ set to your current location.");
    }

    private void handleHome(CommandSender sender) {
        Player player = requirePlayer(sender);
        City city = requireOwnCity(player);
        // A home with no world is treated like no home at all, so teleport is never called with a
        // location lacking a world.
        if (city.getHome() == null || city.getHome().getWorld() == null) {
            throw new CityException("Your city has no HQ yet. The mayor or a vice can set one with /city sethome.");
        }
        // Any member may teleport. No cost or cooldown is applied in this method.
        player.teleport(city.getHome());
        Msg.success(sender, "Teleported to " + city.getPlainName() + " HQ.");
    }

    // ------------------------------------------------------------------
    // Mayorship transfer
    // ------------------------------------------------------------------

    private void handleTransfer(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (args.length < 1) {
            Msg.error(sender, "Usage: /city transfer <player>");
            return;
        }
        City city = requireOwnCity(player);
        if (!city.isMayor(player.getUniqueId())) {
            throw new CityException("Only the mayor can transfer the city.");
        }
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        // Membership is checked on the resolved UUID, so a name that does not match a citizen
        // fails here.
        if (!city.isMember(target.getUniqueId())) {
            throw new CityException("That player is not a citizen of your city.");
        }
        // Only the mayor reaches this line, so a target who is the mayor can only be the sender.
        if (city.isMayor(target.getUniqueId())) {
            throw new CityException("You are already the mayor.");
        }

        // Calling transfer again replaces any earlier pending target for the same mayor. Nothing
        // is sent to the target yet.
        pendingTransfers.put(player.getUniqueId(), target.getUniqueId());
        // When the server has no stored name for the target, the typed name is used instead.
        String name = target.getName() != null ? target.getName() : args[0];
        Msg.sendConfirm(player,
                "Transfer mayorship of " + city.getPlainName() + " to " + name + "?",
                "/city confirmtransfer " + name,
                "/city canceltransfer");
    }

    private void handleConfirmTransfer(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        // The confirm command's argument is not read. The target comes from the stored entry, so
        // altering the clicked text cannot change who becomes mayor.
        UUID pending = pendingTransfers.get(player.getUniqueId());
        if (pending == null) {
            throw new CityException("You have no pending mayorship transfer.");
        }
        // The sender must still be in a city. Whether they are still its mayor is left to
        // transferMayor.
        City city = requireOwnCity(player);
        cities.transferMayor(city, player.getUniqueId(), pending);
        // The entry is removed only after transferMayor returns, so a refused transfer stays
        // pending and can be confirmed again or cancelled.
        pendingTransfers.remove(player.getUniqueId());

        // nameOf resolves the stored UUID, so the announcement works even if the new mayor is
        // offline.
        String newName = CityManager.nameOf(pending);
        Msg.success(sender, "You transferred the city to " + newName + ".");
        Player online = Bukkit.getPlayer(pending);
        if (online != null) {
            Msg.success(online, "You are now the mayor of " + city.getPlainName() + "!");
        }
        broadcastToCity(city,
                Component.text(newName + " is now the mayor of " + city.getPlainName() + ".", NamedTextColor.GOLD),
                null);
    }

    private void handleCancelTransfer(CommandSender sender) {
        Player player = requirePlayer(sender);
        // remove returns the previous target or null, so a single call both clears the entry and
        // tells whether one existed.
        if (pendingTransfers.remove(player.getUniqueId()) == null) {
            throw new CityException("You have no pending mayorship transfer.");
        }
        Msg.success(sender, "Mayorship transfer cancelled.");
    }

    // ------------------------------------------------------------------
    // Helper lookups
    // ------------------------------------------------------------------

    private Player requirePlayer(CommandSender sender) {
        // Pattern matching both tests and casts. Console and command blocks fall through to the
        // players-only error.
        if (sender instanceof Player player) {
            return player;
        }
        throw new CityException("Only players can use this command.");
    }

    private City requireOwnCity(Player player) {
        // A player with no city gets the standard error, which ends every handler that calls this.
        return cities.getCityOf(player.getUniqueId())
                .orElseThrow(() -> new CityException("You are not part of a city."));
    }

    private Player requireOnlinePlayer(String name) {
        // Only a player who is online under that exact name is found. Partial names are not
        // matched.
        Player target = Bukkit.getPlayerExact(name);
        if (target == null) {
            throw new CityException("Player '" + name + "' is not online.");
        }
        return target;
    }

    /** The player ids a join request notifies: the mayor and every vice-mayor. */
    private List<UUID> staffOf(City city) {
        // The mayor comes first, followed by the vices in the order getVices returns them.
        List<UUID> staff = new ArrayList<>();
        staff.add(city.getMayor());
        staff.addAll(city.getVices());
        return staff;
    }

    private void sendHelp(CommandSender sender) {
        // Not every sub-command is listed. uninvite, cancelrequest, the accept and deny replies,
        // castvote, of and the transfer confirm and cancel steps are left out.
        Msg.raw(sender, Component.text("=============== ThunderCity ===============", NamedTextColor.GOLD));
        sendHelpLine(sender, "/city create <name>", "Found a new city (color codes with & allowed)");
        sendHelpLine(sender, "/city disband", "Disband your city (mayor only)");
        sendHelpLine(sender, "/city invite <player>", "Invite a player to your city (mayor/vice)");
        sendHelpLine(sender, "/city join <city>", "Request to join a city");
        sendHelpLine(sender, "/city leave", "Leave your current city");
        sendHelpLine(sender, "/city promote <player>", "Promote a citizen to vice-mayor (mayor only)");
        sendHelpLine(sender, "/city demote <player>", "Demote a vice-mayor (mayor only)");
        sendHelpLine(sender, "/city kick <player>", "Kick a citizen (mayor/vice)");
        sendHelpLine(sender, "/city war", "Declare a state of war for your city (mayor only)");
        sendHelpLine(sender, "/city peace", "End your city's state of war (mayor only)");
        sendHelpLine(sender, "/city info [city]", "Show information about a city");
        sendHelpLine(sender, "/city list", "List every city on the server");
        sendHelpLine(sender, "/city chat <message>", "Message every citizen of your city (mayor only)");
        sendHelpLine(sender, "/city vote <name> <duration> <question>", "Create a yes/no vote (mayor/vice)");
        sendHelpLine(sender, "/city voting", "List active votes (staff also see live results)");
        sendHelpLine(sender, "/city showvotes <name>", "View live results of a vote (mayor/vice)");
        sendHelpLine(sender, "/city endvote <name>", "End a vote early (mayor only)");
        sendHelpLine(sender, "/city deposit <amount>", "Deposit money into your city bank");
        sendHelpLine(sender, "/city withdraw <amount>", "Withdraw from city bank (mayor/vice)");
        sendHelpLine(sender, "/city pay <city> <amount>", "Pay money to any city");
        sendHelpLine(sender, "/city balance [city]", "Show a city's bank balance");
        sendHelpLine(sender, "/city baltop", "Richest cities leaderboard");
        sendHelpLine(sender, "/city sethome", "Set city HQ at your position (mayor/vice)");
        sendHelpLine(sender, "/city home", "Teleport to city HQ");
        sendHelpLine(sender, "/city transfer <player>", "Transfer mayorship (with confirmation)");
        Msg.raw(sender, Component.text("==========================================", NamedTextColor.GOLD));
    }

    private void sendHelpLine(CommandSender sender, String command, String description) {
        // Each entry is the command syntax in yellow followed by a grey dash and its description.
        Msg.raw(sender, Component.text(command, NamedTextColor.YELLOW)
                .append(Component.text(" - " + description, NamedTextColor.GRAY)));
    }

    // ------------------------------------------------------------------
    // Tab completion
    // ------------------------------------------------------------------

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first argument is completed against the sub-command list.
        if (args.length == 1) {
            return filter(SUBCOMMANDS, args[0]);
        }
        // Lowercased the same way as in onCommand, so completion follows the same case rules as
        // dispatch.
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 2) {
            switch (sub) {
                // Player arguments are completed from online names only, even for sub-commands
                // that also accept offline players.
                case "invite", "uninvite", "promote", "demote", "kick",
                        "acceptrequest", "denyrequest", "transfer", "of" ->
                        {
                    return filter(onlinePlayerNames(), args[1]);
                }
                // City names are offered whole, so a name with spaces fills several arguments at
                // once. For pay, this covers the start of the city name.
                case "join", "info", "cancelrequest", "pay", "balance", "bal" -> {
                    return filter(cityNames(), args[1]);
                }
                // Vote names come from the sender's own city and only from its active votes.
                case "showvotes", "endvote", "castvote" -> {
                    return filter(activeVoteNames(sender), args[1]);
                }
                case "vote" -> {
                    // Placeholder hints such as <name> and <amount> are returned unfiltered, so
                    // they show whatever has been typed.
                    return List.of("<name>");
                }
                case "deposit", "withdraw" -> {
                    return List.of("<amount>");
                }
                default -> {
                    return List.of();
                }
            }
        }
        if (args.length == 3) {
            if (sub.equals("vote")) {
                // The same duration forms as the examples in the vote usage message.
                return filter(List.of("30s", "10m", "1h", "6h", "1d", "1w", "1mo"), args[2]);
            }
            if (sub.equals("castvote")) {
                return filter(List.of("yes", "no", "abstain"), args[2]);
            }
            // At the third argument the amount hint assumes a one-word city name. With a longer
            // name, this position is still part of the name.
            if (sub.equals("pay")) {
                return List.of("<amount>");
            }
        }
        // An empty list rather than null means no suggestions at all, instead of Bukkit's default
        // list of player names.
        return List.of();
    }

    private List<String> activeVoteNames(CommandSender sender) {
        // The console has no city, so it gets no vote names.
        if (sender instanceof Player player) {
            return cities.getCityOf(player.getUniqueId())
                    .map(c -> votes.getActiveVotes(c.getKey()).stream()
                            .map(CityVote::getDisplayName).toList())
                    .orElse(List.of());
        }
        return List.of();
    }

    private List<String> onlinePlayerNames() {
        return Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
    }

    private List<String> cityNames() {
        return cities.getCities().stream().map(City::getPlainName).toList();
    }

    private List<String> filter(List<String> options, String prefix) {
        // The prefix is matched without regard to case: pr offers promote, and an empty prefix
        // offers every option.
        String lower = prefix.toLowerCase(Locale.ROOT);
        return options.stream()
                .filter(o -> o.toLowerCase(Locale.ROOT).startsWith(lower))
                .collect(Collectors.toList());
    }
}
