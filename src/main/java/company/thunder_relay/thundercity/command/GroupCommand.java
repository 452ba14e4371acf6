/*
 * Handles the /group command. onCommand lowercases the first argument, dispatches to one handler
 * per subcommand, and turns any CityException thrown along the way into an error message for the
 * sender. Handlers find the sender and their active group through the require helpers. They pass
 * membership, role and persistence rules to GroupManager and move money through EconomyBridge
 * between player accounts and a group's bank balance. Creating a group and transferring leadership
 * each take two steps: a first command records a pending entry in an in-memory map keyed by player
 * UUID, and a confirm or cancel command consumes it. onTabComplete suggests subcommands, player
 * names, group names or role names depending on how many arguments are typed.
 */
package company.thunder_relay.thundercity.command;

import company.thunder_relay.thundercity.CityException;
import company.thunder_relay.thundercity.ThunderCityPlugin;
import company.thunder_relay.thundercity.economy.EconomyBridge;
import company.thunder_relay.thundercity.manager.GroupManager;
import company.thunder_relay.thundercity.model.Group;
import company.thunder_relay.thundercity.util.Msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * The /group command and all of its subcommands.
 */
public class GroupCommand implements CommandExecutor, TabCompleter {

    /**
     * Used only by tab completion for the first argument. "help" is listed here, but onCommand has
     * no case for it, so it reaches the default branch and shows the help page like any unknown
     * word.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "create", "confirmcreate", "cancelcreate", "disband",
            "invite", "acceptinvite", "denyinvite", "leave", "kick",
            "role", "promote", "demote", "rules", "sethome", "home",
            "select", "switch", "deposit", "withdraw", "balance", "bal",
            "baltop", "transfer", "confirmtransfer", "canceltransfer", "info",
            "list", "mygroups", "of", "help");

    private final ThunderCityPlugin plugin;
    private final GroupManager groups;
    /**
     * May be null. requireEconomy then falls back to the plugin's economy, which it looks up again
     * on every call.
     */
    private final EconomyBridge economy;
    /** Pending leadership transfers, confirmed with a second command. */
    private final Map<UUID, UUID> pendingTransfers = new HashMap<>();
    /** Pending group creations awaiting /group confirmcreate, keyed by player. */
    private final Map<UUID, PendingCreate> pendingCreates = new HashMap<>();

    /**
     * A group creation awaiting purchase confirmation. rawName is what
     * was typed, plainName is the colour-stripped validated name.
     * ordinal is which of the player's groups this one is.
     */
    private record PendingCreate(String rawName, String plainName, double cost, int ordinal) {}

    public GroupCommand(ThunderCityPlugin plugin, GroupManager groups, EconomyBridge economy) {
        this.plugin = plugin;
        this.groups = groups;
        this.economy = economy;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare /group shows the help page instead of an error.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Only the subcommand is lowercased and rest keeps the player's casing. For example,
        // "/group Create Iron Guard" dispatches to create with rest ["Iron", "Guard"].
        String sub = args[0].toLowerCase(Locale.ROOT);
        String[] rest = Arrays.copyOfRange(args, 1, args.length);

        // Handlers report user-facing failures by throwing CityException. Catching it here sends
        // the message as an error, and the throwing handler runs no further steps.
        try {
            switch (sub) {
                case "create" -> handleCreate(sender, rest);
                case "confirmcreate" -> handleConfirmCreate(sender);
                case "cancelcreate" -> handleCancelCreate(sender);
                case "disband" -> handleDisband(sender);
                case "invite" -> handleInvite(sender, rest);
                case "acceptinvite" -> handleAcceptInvite(sender, rest);
                case "denyinvite" -> handleDenyInvite(sender, rest);
                case "leave" -> handleLeave(sender);
                case "kick" -> handleKick(sender, rest);
                case "role" -> handleRole(sender, rest);
                case "promote" -> handlePromote(sender, rest);
                case "demote" -> handleDemote(sender, rest);
                case "rules" -> handleRules(sender, rest);
                case "sethome" -> handleSetHome(sender);
                case "home" -> handleHome(sender);
                case "select", "switch" -> handleSelect(sender, rest);
                case "mygroups" -> handleMyGroups(sender);
                case "deposit" -> handleDeposit(sender, rest);
                case "withdraw" -> handleWithdraw(sender, rest);
                case "balance", "bal" -> handleBalance(sender, rest);
                case "baltop" -> handleBalTop(sender);
                case "transfer" -> handleTransfer(sender, rest);
                case "confirmtransfer" -> handleConfirmTransfer(sender, rest);
                case "canceltransfer" -> handleCancelTransfer(sender);
                case "info" -> handleInfo(sender, rest);
                case "list" -> handleList(sender);
                case "of" -> handleOf(sender, rest);
                default -> sendHelp(sender);
            }
        } catch (CityException ex) {
            Msg.error(sender, ex.getMessage());
        }
        // Always true, so Bukkit never prints its own usage text; bad input is reported by the
        // handlers themselves.
        return true;
    }

    // ------------------------------------------------------------------
    // Group lifecycle
    // ------------------------------------------------------------------

    private void handleCreate(CommandSender sender, String[] args) {
        // Only checks the name and the funds and records a pending purchase; nothing is charged
        // until /group confirmcreate.
        Player player = requirePlayer(sender);
        if (args.length == 0) {
            Msg.error(sender, "Usage: /group create <name>");
            return;
        }
        // Arguments are rejoined with single spaces, so multi-word names survive. If
        // validateNewGroupName throws, the command ends here before any price is looked up.
        String rawName = String.join(" ", args);
        String[] validated = groups.validateNewGroupName(rawName);
        // The second element of the validated array is stripped of colour codes to give the plain
        // name shown in the preview.
        String plain = ChatColor.stripColor(validated[1]);

        EconomyBridge eco = requireEconomy();
        // Ordinal and cost are both computed per player by GroupManager. The ordinal only feeds
        // wording such as "your 2nd group".
        int ordinal = groups.nextCreateOrdinal(player.getUniqueId());
        double cost = groups.nextCreateCost(player.getUniqueId());
        // This early funds check spares the player a confirmation they could not pay for. The
        // charge itself is checked again in handleConfirmCreate.
        if (!eco.playerHas(player.getUniqueId(), cost)) {
            throw new CityException("You need " + eco.format(cost) + " to create your " + ordinalSuffix(ordinal)
                    + " group. Balance: " + eco.format(eco.getPlayerBalance(player.getUniqueId())));
        }

        // One pending creation per player: running /group create again replaces the earlier entry
        // instead of queuing a second one.
        pendingCreates.put(player.getUniqueId(), new PendingCreate(rawName, plain, cost, ordinal));

        Msg.raw(sender, Component.empty());
        Msg.raw(sender, Component.text("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550",
                NamedTextColor.GOLD));
        Msg.raw(sender, Component.text("  Create group: ", NamedTextColor.YELLOW)
                .append(Component.text(plain, NamedTextColor.WHITE, TextDecoration.BOLD)));
        Msg.raw(sender, Component.text("  This will be your ", NamedTextColor.GRAY)
                .append(Component.text(ordinalSuffix(ordinal), NamedTextColor.AQUA, TextDecoration.BOLD))
                .append(Component.text(" group.", NamedTextColor.GRAY)));
        Msg.raw(sender, Component.text("  Cost: ", NamedTextColor.GRAY)
                .append(Component.text(eco.format(cost), NamedTextColor.GREEN, TextDecoration.BOLD)));
        Msg.raw(sender, Component.text("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550",
                NamedTextColor.GOLD));
        // The two commands offered here are the subcommands that consume or discard the pending
        // entry.
        Msg.sendConfirm(player, "Confirm group creation?",
                "/group confirmcreate", "/group cancelcreate");
    }

    private void handleConfirmCreate(CommandSender sender) {
        Player player = requirePlayer(sender);
        // The entry is removed before any check. If validation or the funds check below fails, the
        // player must start again with /group create.
        PendingCreate pending = pendingCreates.remove(player.getUniqueId());
        if (pending == null) {
            throw new CityException("You have no pending group creation.");
        }
        EconomyBridge eco = requireEconomy();
        // Re-validate at the moment of purchase - the name and the price
        // may have changed since /group create.
        groups.validateNewGroupName(pending.rawName());
        // The cost is recomputed instead of read from pending.cost(), so the player pays the price
        // current at confirmation.
        double cost = groups.nextCreateCost(player.getUniqueId());
        if (!eco.playerHas(player.getUniqueId(), cost)) {
            throw new CityException("You no longer have enough money. Need " + eco.format(cost) + ".");
        }
        // Money is taken only after the funds check above passed, and before the group is created.
        eco.takeFromPlayer(player.getUniqueId(), cost);
        Group group = groups.createGroup(player.getUniqueId(), pending.rawName());
        Msg.success(sender, "Group " + group.getPlainName() + " created! You are the leader.");
        Msg.info(sender, "Paid " + eco.format(cost) + ". New balance: "
                + eco.format(eco.getPlayerBalance(player.getUniqueId())));
    }

    private void handleCancelCreate(CommandSender sender) {
        Player player = requirePlayer(sender);
        // remove returns null when nothing was pending, so the same call both discards the entry
        // and tests for it.
        if (pendingCreates.remove(player.getUniqueId()) == null) {
            throw new CityException("You have no pending group creation.");
        }
        Msg.success(sender, "Group creation cancelled.");
    }

    /** English ordinal suffix: 1st, 2nd, 3rd, 4th ... 11th 12th 13th 21st. */
    private static String ordinalSuffix(int n) {
        // The 11 to 13 range is tested on the last two digits first. So 111 and 212 get "th",
        // while 101 gets "st" and 122 gets "nd".
        int mod100 = n % 100;
        if (mod100 >= 11 && mod100 <= 13) {
            return n + "th";
        }
        // Otherwise the last digit decides: 23 % 10 = 3 gives "23rd", and a last digit of 0 or 4
        // to 9 falls to the default.
        return switch (n % 10) {
            case 1 -> n + "st";
            case 2 -> n + "nd";
            case 3 -> n + "rd";
            default -> n + "th";
        };
    }

    private void handleDisband(CommandSender sender) {
        Player player = requirePlayer(sender);
        // Acts on the active group. Membership alone is not enough; the sender must be its leader.
        Group group = requireOwnGroup(player);
        if (!group.isLeader(player.getUniqueId())) {
            throw new CityException("Only the leader can disband the group.");
        }
        // Captured before disbandGroup runs, so the message does not rely on the group object
        // after disbanding.
        String name = group.getPlainName();
        groups.disbandGroup(group);
        Msg.success(sender, "You have disbanded " + name + ".");
    }

    private void handleInvite(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (args.length < 1) {
            Msg.error(sender, "Usage: /group invite <player>");
            return;
        }
        // The invite is for the sender's active group, and the target must be online under the
        // exact name typed.
        Group group = requireOwnGroup(player);
        Player target = requireOnlinePlayer(args[0]);

        // If createInvite throws, neither message below is sent.
        groups.createInvite(group, player.getUniqueId(), target.getUniqueId());
        Msg.success(sender, "Invite sent to " + target.getName() + ".");
        // Both offered commands carry the group key, which acceptinvite and denyinvite lowercase
        // before passing it to GroupManager.
        Msg.sendChoice(target,
                player.getName() + " invited you to join group " + group.getPlainName() + "!",
                "/group acceptinvite " + group.getKey(), "/group denyinvite " + group.getKey());
    }

    private void handleAcceptInvite(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (args.length < 1) {
            Msg.error(sender, "Usage: /group acceptinvite <group>");
            return;
        }
        // Lowercasing means "Iron" and "iron" reach acceptInvite as the same key.
        Group group = groups.acceptInvite(player.getUniqueId(), args[0].toLowerCase(Locale.ROOT));
        Msg.success(sender, "Welcome to " + group.getPlainName() + "!");
        // The joining player is excluded from the broadcast because they already received the
        // welcome line.
        broadcast(group, Component.text(player.getName() + " joined the group!", NamedTextColor.GREEN), player.getUniqueId());
    }

    private void handleDenyInvite(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (args.length < 1) {
            Msg.error(sender, "Usage: /group denyinvite <group>");
            return;
        }
        groups.denyInvite(player.getUniqueId(), args[0].toLowerCase(Locale.ROOT));
        Msg.success(sender, "Invite declined.");
    }

    private void handleLeave(CommandSender sender) {
        Player player = requirePlayer(sender);
        Group group = requireOwnGroup(player);
        // leaveGroup runs first, so the messages are sent only if leaving did not throw. The
        // broadcast passes no exclusion.
        groups.leaveGroup(player.getUniqueId(), group);
        Msg.success(sender, "You left " + group.getPlainName() + ".");
        broadcast(group, Component.text(player.getName() + " left the group.", NamedTextColor.YELLOW), null);
    }

    // ------------------------------------------------------------------
    // Active group
    // ------------------------------------------------------------------

    private void handleSelect(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (args.length < 1) {
            Msg.error(sender, "Usage: /group select <group>");
            return;
        }
        // All remaining words form the name, so names with spaces work. An unknown name throws
        // before the active group changes.
        Group group = groups.getGroupByName(String.join(" ", args))
                .orElseThrow(() -> new CityException("No group with that name exists."));
        groups.setActiveGroup(player.getUniqueId(), group);
        Msg.success(sender, "Active group set to " + group.getPlainName() + ".");
    }

    private void handleMyGroups(CommandSender sender) {
        Player player = requirePlayer(sender);
        // Lists every membership, unlike most subcommands, which act only on the active group.
        List<Group> mine = groups.getGroupsOf(player.getUniqueId());
        if (mine.isEmpty()) {
            Msg.info(sender, "You are not in any group.");
            return;
        }
        // Null when no group is active, in which case no line gets the active marker.
        Group active = groups.getGroupOf(player.getUniqueId()).orElse(null);
        Msg.raw(sender, Component.text("\u2550\u2550\u2550\u2550\u2550\u2550 Your Groups \u2550\u2550\u2550\u2550\u2550\u2550",
                NamedTextColor.GOLD));
        for (Group g : mine) {
            // Groups are matched by key, not by object identity.
            boolean isActive = active != null && active.getKey().equals(g.getKey());
            boolean leader = g.isLeader(player.getUniqueId());
            Component line = Component.text("  • ", NamedTextColor.DARK_GRAY).append(Msg.legacy(g.getDisplayName()));
            if (leader) {
                line = line.append(Component.text(" [leader]", NamedTextColor.GOLD));
            }
            if (isActive) {
                line = line.append(Component.text(" « active", NamedTextColor.GREEN));
            }
            Msg.raw(sender, line);
        }
        Msg.raw(sender, Component.text("Use /group select <name> to switch.", NamedTextColor.GRAY));
        Msg.raw(sender, Component.text("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550",
                NamedTextColor.GOLD));
    }

    // ------------------------------------------------------------------
    // Membership management
    // ------------------------------------------------------------------

    private void handleKick(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (args.length < 1) {
            Msg.error(sender, "Usage: /group kick <player>");
            return;
        }
        Group group = requireOwnGroup(player);
        // Resolved by name without requiring the target to be online, so offline members can be
        // named.
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        // The kicking player's UUID is passed so GroupManager can decide whether this kick is
        // allowed.
        groups.kick(group, player.getUniqueId(), target.getUniqueId());
        // The message echoes the name as typed, not a resolved profile name.
        Msg.success(sender, args[0] + " has been kicked from the group.");
        // getPlayer is null when the target is offline, so the notice reaches only an online
        // player.
        Player online = target.getPlayer();
        if (online != null) {
            Msg.error(online, "You have been kicked from " + group.getPlainName() + ".");
        }
    }

    private void handleRole(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (args.length < 1) {
            Msg.error(sender, "Usage: /group role <create|delete|list> [name]");
            return;
        }
        Group group = requireOwnGroup(player);
        // Only the action word is lowercased; role names keep their casing.
        String action = args[0].toLowerCase(Locale.ROOT);
        switch (action) {
            case "create" -> {
                if (args.length < 2) {
                    Msg.error(sender, "Usage: /group role create <name>");
                    return;
                }
                // Everything after the action is the role name, so "/group role create Head
                // Builder" gives "Head Builder".
                String name = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                groups.createRole(group, player.getUniqueId(), name);
                Msg.success(sender, "Role '" + name + "' created.");
            }
            case "delete" -> {
                if (args.length < 2) {
                    Msg.error(sender, "Usage: /group role delete <name>");
                    return;
                }
                String name = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                groups.deleteRole(group, player.getUniqueId(), name);
                Msg.success(sender, "Role '" + name + "' deleted.");
            }
            case "list" -> {
                // Listing needs only an active group. create and delete pass the player's UUID so
                // GroupManager can apply its own checks.
                if (group.getRoles().isEmpty()) {
                    Msg.info(sender, "No custom roles yet. Create one with /group role create <name>.");
                    return;
                }
                Msg.raw(sender, Component.text("===== Roles in " + group.getPlainName() + " =====",
                        NamedTextColor.GOLD));
                // The values of getRoles are printed. Tab completion offers these same values for
                // promote and role delete.
                for (String display : group.getRoles().values()) {
                    Msg.raw(sender, Component.text("  • ", NamedTextColor.DARK_GRAY)
                            .append(Component.text(display, NamedTextColor.AQUA)));
                }
            }
            default -> Msg.error(sender, "Usage: /group role <create|delete|list> [name]");
        }
    }

    private void handlePromote(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        // At least two arguments are needed: the player name, then one or more words for the role.
        if (args.length < 2) {
            Msg.error(sender, "Usage: /group promote <player> <role>");
            return;
        }
        Group group = requireOwnGroup(player);
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        // "/group promote Alex Head Builder" targets Alex with the role "Head Builder".
        String role = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        groups.assignRole(group, player.getUniqueId(), target.getUniqueId(), role);
        Msg.success(sender, args[0] + " is now '" + role + "'.");
        Player online = target.getPlayer();
        if (online != null) {
            Msg.success(online, "You were assigned the role '" + role + "' in " + group.getPlainName() + ".");
        }
    }

    private void handleDemote(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (args.length < 1) {
            Msg.error(sender, "Usage: /group demote <player>");
            return;
        }
        // Same flow as promote, but only the player name is needed.
        Group group = requireOwnGroup(player);
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        // The success message and the notice are sent only if clearRole returns without throwing.
        groups.clearRole(group, player.getUniqueId(), target.getUniqueId());
        Msg.success(sender, args[0] + " no longer has a special role.");
        Player online = target.getPlayer();
        if (online != null) {
            Msg.info(online, "Your role in " + group.getPlainName() + " was cleared.");
        }
    }

    private void handleRules(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        Group group = requireOwnGroup(player);

        // With no arguments the rules are shown; any arguments replace them.
        if (args.length == 0) {
            String rules = group.getRules();
            Msg.raw(sender, Component.text("\u2550\u2550\u2550\u2550\u2550\u2550 Rules of " + group.getPlainName()
                    + " \u2550\u2550\u2550\u2550\u2550\u2550", NamedTextColor.GOLD));
            // Null and blank rules both show the placeholder line.
            if (rules == null || rules.isBlank()) {
                Msg.raw(sender, Component.text("  (no rules set yet)", NamedTextColor.GRAY));
            } else {
                // Stored rules may span several lines; each line is sent as its own message with a
                // two-space indent.
                for (String line : rules.split("\n")) {
                    Msg.raw(sender, Component.text("  " + line, NamedTextColor.WHITE));
                }
            }
            Msg.raw(sender, Component.text("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550",
                    NamedTextColor.GOLD));
            return;
        }

        // All arguments are joined with single spaces into one line of rules text.
        String text = String.join(" ", args);
        groups.setRules(group, player.getUniqueId(), text);
        Msg.success(sender, "Group rules updated.");
        // Every online member is notified, including the player who changed the rules.
        broadcast(group, Component.text("The group rules were updated. Use /group rules to read them.", NamedTextColor.YELLOW), null);
    }

    // ------------------------------------------------------------------
    // HQ
    // ------------------------------------------------------------------

    private void handleSetHome(CommandSender sender) {
        Player player = requirePlayer(sender);
        Group group = requireOwnGroup(player);
        // The HQ becomes the sender's current position. GroupManager receives the player UUID for
        // its own checks.
        groups.setHome(group, player.getUniqueId(), player.getLocation());
        Msg.success(sender, "Group HQ set to your current location.");
    }

    private void handleHome(CommandSender sender) {
        Player player = requirePlayer(sender);
        // Any member whose active group has an HQ may teleport; no role is checked here.
        Group group = requireOwnGroup(player);
        Location home = group.getHome();
        // A stored location with a null world cannot be teleported to, so it is treated like
        // having no HQ.
        if (home == null || home.getWorld() == null) {
            throw new CityException("This group has no HQ yet. The leader can set one with /group sethome.");
        }
        player.teleport(home);
        Msg.success(sender, "Teleported to " + group.getPlainName() + " HQ.");
    }

    // ------------------------------------------------------------------
    // Group bank (ThunderEconomy): /group deposit, /group withdraw,
    // /group balance, /group baltop.
    // Deposits work for every member; withdrawals are leader-only.
    // ------------------------------------------------------------------

    private EconomyBridge requireEconomy() {
        // The injected bridge is preferred; otherwise the plugin is asked each time. When neither
        // exists, bank commands fail with a readable message instead of a NullPointerException.
        EconomyBridge eco = economy != null ? economy : plugin.getEconomy();
        if (eco == null) {
            throw new CityException("Group banks require ThunderEconomy.");
        }
        return eco;
    }

    private static double parseAmount(String raw) {
        try {
            // Commas are dropped before parsing, so "1,250" reads as 1250.
            double amount = Double.parseDouble(raw.replace(",", ""));
            // Rounds to cents. For example, 7.129 gives round(712.9) = 713, so 7.13. 0.004 gives
            // round(0.4) = 0, so 0.0, which the next check rejects.
            amount = Math.round(amount * 100.0) / 100.0;
            // The check runs after rounding, so an amount under half a cent counts as
            // non-positive.
            if (amount <= 0 || Double.isNaN(amount) || Double.isInfinite(amount)) {
                throw new CityException("Amount must be a positive number.");
            }
            return amount;
        } catch (NumberFormatException ex) {
            throw new CityException("'" + raw + "' is not a valid amount.");
        }
    }

    private void handleDeposit(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        // The economy is required before the usage check, so without an economy even a bare /group
        // deposit reports that banks are unavailable.
        EconomyBridge eco = requireEconomy();
        if (args.length < 1) {
            Msg.error(sender, "Usage: /group deposit <amount>");
            return;
        }
        Group group = requireOwnGroup(player);
        double amount = parseAmount(args[0]);
        // Funds are checked before anything moves, so a rejected deposit leaves both balances
        // untouched.
        if (!eco.playerHas(player.getUniqueId(), amount)) {
            throw new CityException("You only have " + eco.format(eco.getPlayerBalance(player.getUniqueId())) + ".");
        }

        // The player is debited first, then the bank is credited and saved.
        eco.takeFromPlayer(player.getUniqueId(), amount);
        group.addBalance(amount);
        groups.save();
        Msg.success(sender, "Deposited " + eco.format(amount) + " into the group bank.");
        Msg.info(sender, "Group balance: " + eco.format(group.getBalance()));
    }

    private void handleWithdraw(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        EconomyBridge eco = requireEconomy();
        if (args.length < 1) {
            Msg.error(sender, "Usage: /group withdraw <amount>");
            return;
        }
        Group group = requireOwnGroup(player);
        // Withdrawal is limited to the leader of the active group; deposits have no such check.
        if (!group.isLeader(player.getUniqueId())) {
            throw new CityException("Only the leader can withdraw from the group bank.");
        }
        double amount = parseAmount(args[0]);
        // takeBalance both checks and debits the bank. On false, nothing has moved and the current
        // balance is reported.
        if (!group.takeBalance(amount)) {
            throw new CityException("The group bank only has " + eco.format(group.getBalance()) + ".");
        }
        // The player is paid only after the bank debit succeeded, and then the change is saved.
        eco.giveToPlayer(player.getUniqueId(), amount);
        groups.save();
        Msg.success(sender, "Withdrew " + eco.format(amount) + " from the group bank.");
        Msg.info(sender, "Group balance: " + eco.format(group.getBalance()));
    }

    private void handleBalance(CommandSender sender, String[] args) {
        EconomyBridge eco = requireEconomy();
        Group group;
        // Without arguments the sender must be a player with an active group. With a name, any
        // sender, including the console, can look up any group's balance.
        if (args.length == 0) {
            Player player = requirePlayer(sender);
            group = requireOwnGroup(player);
        } else {
            group = groups.getGroupByName(String.join(" ", args))
                    .orElseThrow(() -> new CityException("No group with that name exists."));
        }
        Msg.raw(sender, Component.text("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550",
                NamedTextColor.GOLD));
        Msg.raw(sender, Component.text("  🏦 ", NamedTextColor.YELLOW)
                .append(Msg.legacy(group.getDisplayName()))
                .append(Component.text(" bank", NamedTextColor.YELLOW)));
        Msg.raw(sender, Component.text("  Balance: ", NamedTextColor.GRAY)
                .append(Component.text(eco.format(group.getBalance()), NamedTextColor.GREEN, TextDecoration.BOLD)));
        Msg.raw(sender, Component.text("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550",
                NamedTextColor.GOLD));
    }

    private void handleBalTop(CommandSender sender) {
        EconomyBridge eco = requireEconomy();
        // Swapping the operands in Double.compare sorts by balance from highest to lowest; the
        // stream is then cut to ten.
        List<Group> ranked = groups.getGroups().stream()
                .sorted((a, b) -> Double.compare(b.getBalance(), a.getBalance()))
                .limit(10)
                .toList();
        // Empty only when there are no groups at all.
        if (ranked.isEmpty()) {
            Msg.info(sender, "There are no groups yet.");
            return;
        }
        Msg.raw(sender, Component.text("\u2550\u2550\u2550\u2550\u2550\u2550 Group Balance Top \u2550\u2550\u2550\u2550\u2550\u2550",
                NamedTextColor.GOLD));
        int rank = 1;
        for (Group group : ranked) {
            // Ranks one to three get their own colours; every later rank shares the default
            // colour.
            NamedTextColor rankColor = switch (rank) {
                case 1 -> NamedTextColor.GOLD;
                case 2 -> NamedTextColor.GRAY;
                case 3 -> NamedTextColor.RED;
                default -> NamedTextColor.YELLOW;
            };
            Msg.raw(sender, Component.text("  #" + rank + " ", rankColor, TextDecoration.BOLD)
                    .append(Msg.legacy(group.getDisplayName()))
                    .append(Component.text(" — ", NamedTextColor.DARK_GRAY))
                    .append(Component.text(eco.format(group.getBalance()), NamedTextColor.GREEN)));
            rank++;
        }
        Msg.raw(sender, Component.text("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550",
                NamedTextColor.GOLD));
    }

    private void handleTransfer(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (args.length < 1) {
            Msg.error(sender, "Usage: /group transfer <player>");
            return;
        }
        Group group = requireOwnGroup(player);
        // Only the leader of the active group may start a transfer, and the target must already be
        // a member of it.
        if (!group.isLeader(player.getUniqueId())) {
            throw new CityException("Only the leader can transfer leadership.");
        }
        // Resolved by name without requiring the target to be online.
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        if (!group.isMember(target.getUniqueId())) {
            throw new CityException("That player is not in your group.");
        }
        // The only leader is the sender, so this rejects a transfer to oneself.
        if (group.isLeader(target.getUniqueId())) {
            throw new CityException("You are already the leader.");
        }
        // One pending transfer per leader: a new /group transfer overwrites the earlier target.
        pendingTransfers.put(player.getUniqueId(), target.getUniqueId());
        // Falls back to the typed text when the profile has no known name. The confirm command
        // embeds this name as well.
        String name = target.getName() != null ? target.getName() : args[0];
        Msg.sendConfirm(player,
                "Transfer leadership of " + group.getPlainName() + " to " + name + "?",
                "/group confirmtransfer " + name, "/group canceltransfer");
    }

    private void handleConfirmTransfer(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        // The new leader is taken from the pending map, not from any argument of the confirm
        // command.
        UUID pending = pendingTransfers.get(player.getUniqueId());
        if (pending == null) {
            throw new CityException("You have no pending leadership transfer.");
        }
        Group group = requireOwnGroup(player);
        groups.transferLeader(group, player.getUniqueId(), pending);
        // The entry is removed only after transferLeader returned. If that call throws, the
        // pending transfer stays and can still be confirmed or cancelled.
        pendingTransfers.remove(player.getUniqueId());
        String newName = GroupManager.nameOf(pending);
        Msg.success(sender, "You transferred leadership to " + newName + ".");
        Player online = Bukkit.getPlayer(pending);
        if (online != null) {
            Msg.success(online, "You are now the leader of " + group.getPlainName() + "!");
        }
        // The broadcast excludes no one, so an online new leader receives both the personal
        // message and this line.
        broadcast(group, Component.text(newName + " is now the leader of " + group.getPlainName() + ".", NamedTextColor.GOLD), null);
    }

    private void handleCancelTransfer(CommandSender sender) {
        Player player = requirePlayer(sender);
        if (pendingTransfers.remove(player.getUniqueId()) == null) {
            throw new CityException("You have no pending leadership transfer.");
        }
        Msg.success(sender, "Leadership transfer cancelled.");
    }

    // ------------------------------------------------------------------
    // Info & listing
    // ------------------------------------------------------------------

    private void handleOf(CommandSender sender, String[] args) {
        if (args.length < 1) {
            Msg.error(sender, "Usage: /group of <player>");
            return;
        }
        // Works from the console too, and the target does not need to be online.
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        // Falls back to the typed text when no name is known for the profile.
        String display = target.getName() != null ? target.getName() : args[0];
        List<Group> mine = groups.getGroupsOf(target.getUniqueId());
        if (mine.isEmpty()) {
            Msg.info(sender, display + " is not in any group.");
            return;
        }
        Msg.raw(sender, Component.text("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550",
                NamedTextColor.GOLD));
        Msg.raw(sender, Component.text("  " + display, NamedTextColor.WHITE, TextDecoration.BOLD)
                .append(Component.text("'s groups:", NamedTextColor.GRAY)));
        for (Group g : mine) {
            boolean leader = g.isLeader(target.getUniqueId());
            String role = g.getRoleDisplay(target.getUniqueId());
            Component line = Component.text("  • ", NamedTextColor.DARK_GRAY).append(Msg.legacy(g.getDisplayName()));
            // The leader tag takes precedence, so a leader's custom role, if any, is not shown.
            if (leader) {
                line = line.append(Component.text(" [leader]", NamedTextColor.GOLD));
            } else if (role != null) {
                line = line.append(Component.text(" [" + role + "]", NamedTextColor.AQUA));
            }
            Msg.raw(sender, line);
        }
        Msg.raw(sender, Component.text("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550",
                NamedTextColor.GOLD));
    }

    private void handleInfo(CommandSender sender, String[] args) {
        Group group;
        // With no arguments this uses the sender's active group. Otherwise the joined arguments
        // name any group, so the console can use it too.
        if (args.length == 0) {
            Player player = requirePlayer(sender);
            group = requireOwnGroup(player);
        } else {
            group = groups.getGroupByName(String.join(" ", args))
                    .orElseThrow(() -> new CityException("No group with that name exists."));
        }

        Msg.raw(sender, Component.text("========================================", NamedTextColor.DARK_GRAY));
        Msg.raw(sender, Msg.legacy(group.getDisplayName())
                .append(Component.text("  (" + group.getSize() + " members)", NamedTextColor.GRAY)));
        Msg.raw(sender, Component.text("Leader: ", NamedTextColor.GOLD)
                .append(Component.text(GroupManager.nameOf(group.getLeader()), NamedTextColor.WHITE)));

        // Non-leader members, each with their role in brackets.
        List<String> memberLines = new ArrayList<>();
        // The leader is skipped because they already have their own line. Each other member gets a
        // role suffix only when getRoleDisplay is non-null.
        for (UUID id : group.getMembers()) {
            if (group.isLeader(id)) {
                continue;
            }
            String role = group.getRoleDisplay(id);
            String line = GroupManager.nameOf(id);
            if (role != null) {
                line += " [" + role + "]";
            }
            memberLines.add(line);
        }
        if (memberLines.isEmpty()) {
            Msg.raw(sender, Component.text("Members: none yet", NamedTextColor.GRAY));
        } else {
            Msg.raw(sender, Component.text("Members: " + String.join(", ", memberLines), NamedTextColor.WHITE));
        }

        if (!group.getRoles().isEmpty()) {
            Msg.raw(sender, Component.text("Roles: " + String.join(", ", group.getRoles().values()), NamedTextColor.AQUA));
        }
        // Tested here so that a server without an economy just omits the bank line, instead of
        // failing the whole info page through requireEconomy.
        if (economy != null || plugin.getEconomy() != null) {
            EconomyBridge eco = requireEconomy();
            Msg.raw(sender, Component.text("Bank: ", NamedTextColor.GOLD)
                    .append(Component.text(eco.format(group.getBalance()), NamedTextColor.GREEN)));
        }
        Msg.raw(sender, Component.text("HQ: ", NamedTextColor.YELLOW)
                .append(Component.text(group.getHome() != null ? "set" : "not set", NamedTextColor.GRAY)));
        Msg.raw(sender, Component.text("========================================", NamedTextColor.DARK_GRAY));
    }

    private void handleList(CommandSender sender) {
        Collection<Group> all = groups.getGroups();
        if (all.isEmpty()) {
            Msg.info(sender, "There are no groups yet. Be the first with /group create <name>!");
            return;
        }
        // The header shows the collection's size; groups print in the collection's iteration
        // order.
        Msg.raw(sender, Component.text("========== Groups (" + all.size() + ") ==========", NamedTextColor.DARK_GRAY));
        for (Group group : all) {
            Msg.raw(sender, Msg.legacy(group.getDisplayName())
                    .append(Component.text(" - ", NamedTextColor.DARK_GRAY))
                    .append(Component.text(group.getSize() + " members", NamedTextColor.GRAY))
                    .append(Component.text("  (leader: " + GroupManager.nameOf(group.getLeader()) + ")", NamedTextColor.YELLOW)));
        }
        Msg.raw(sender, Component.text("=======================================", NamedTextColor.DARK_GRAY));
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private void broadcast(Group group, Component message, UUID exclude) {
        for (UUID id : group.getMembers()) {
            // A null exclude skips nobody. Offline members are passed over because getPlayer
            // returns null for them.
            if (exclude != null && exclude.equals(id)) {
                continue;
            }
            Player p = Bukkit.getPlayer(id);
            if (p != null) {
                p.sendMessage(message);
                Msg.notify(p);
            }
        }
    }

    private Player requirePlayer(CommandSender sender) {
        // Any non-player sender gets a CityException, which onCommand reports like any other
        // error.
        if (sender instanceof Player player) {
            return player;
        }
        throw new CityException("Only players can use this command.");
    }

    private Group requireOwnGroup(Player player) {
        // Two failures are possible: no memberships at all, or memberships with no active group.
        // The second message asks the player to pick one with /group select.
        List<Group> mine = groups.getGroupsOf(player.getUniqueId());
        if (mine.isEmpty()) {
            throw new CityException("You are not in a group.");
        }
        return groups.getGroupOf(player.getUniqueId()).orElseThrow(() ->
                new CityException("You are in multiple groups. Select one with /group select <name> (see /group mygroups)."));
    }

    private Player requireOnlinePlayer(String name) {
        // getPlayerExact matches only an online player's full name, never a prefix.
        Player target = Bukkit.getPlayerExact(name);
        if (target == null) {
            throw new CityException("Player '" + name + "' is not online.");
        }
        return target;
    }

    private void sendHelp(CommandSender sender) {
        // Shown for a bare /group, for "help" and for any unknown subcommand.
        Msg.raw(sender, Component.text("================ Groups ================", NamedTextColor.GOLD));
        sendHelpLine(sender, "/group create <name>", "Create a group (costs money, confirms in chat)");
        sendHelpLine(sender, "/group mygroups", "List groups you belong to");
        sendHelpLine(sender, "/group select <name>", "Set your active group");
        sendHelpLine(sender, "/group disband", "Disband your active group (leader only)");
        sendHelpLine(sender, "/group invite <player>", "Invite a player (leader only)");
        sendHelpLine(sender, "/group leave", "Leave your current group");
        sendHelpLine(sender, "/group kick <player>", "Kick a member (leader only)");
        sendHelpLine(sender, "/group role create <name>", "Create a custom role (leader)");
        sendHelpLine(sender, "/group role delete <name>", "Delete a role (leader)");
        sendHelpLine(sender, "/group role list", "List roles");
        sendHelpLine(sender, "/group promote <player> <role>", "Assign a role (leader)");
        sendHelpLine(sender, "/group demote <player>", "Clear a member's role (leader)");
        sendHelpLine(sender, "/group rules [text]", "View or set group rules");
        sendHelpLine(sender, "/group sethome", "Set group HQ at your position (leader)");
        sendHelpLine(sender, "/group home", "Teleport to group HQ");
        sendHelpLine(sender, "/group deposit <amount>", "Deposit money into the group bank");
        sendHelpLine(sender, "/group withdraw <amount>", "Withdraw from group bank (leader)");
        sendHelpLine(sender, "/group balance [group]", "Show group bank balance");
        sendHelpLine(sender, "/group baltop", "Richest groups leaderboard");
        sendHelpLine(sender, "/group transfer <player>", "Transfer leadership (with confirmation)");
        sendHelpLine(sender, "/group info [group]", "Show group information");
        sendHelpLine(sender, "/group list", "List every group");
        Msg.raw(sender, Component.text("========================================", NamedTextColor.GOLD));
    }

    private void sendHelpLine(CommandSender sender, String command, String description) {
        Msg.raw(sender, Component.text(command, NamedTextColor.YELLOW)
                .append(Component.text(" - " + description, NamedTextColor.GRAY)));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first argument completes against SUBCOMMANDS; for example, "ba" yields balance, bal
        // and baltop.
        if (args.length == 1) {
            return filter(SUBCOMMANDS, args[0]);
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Second-argument suggestions depend on the subcommand: online player names for commands
        // that target a player, plain group names for commands that look up a group.
        if (args.length == 2) {
            return switch (sub) {
                case "invite", "kick", "promote", "demote", "transfer", "of" -> filter(onlineNames(), args[1]);
                case "info", "balance", "bal", "acceptinvite", "denyinvite", "select", "switch" -> filter(groupNames(), args[1]);
                case "role" -> filter(List.of("create", "delete", "list"), args[1]);
                // A fixed placeholder returned unfiltered, only as a hint.
                case "deposit", "withdraw" -> List.of("<amount>");
                default -> List.of();
            };
        }
        if (args.length == 3) {
            // Role suggestions come from the sender's active group. With no active group the
            // Optional is empty and nothing is suggested.
            if (sub.equals("promote") && sender instanceof Player player) {
                return groups.getGroupOf(player.getUniqueId())
                        .map(g -> filter(new ArrayList<>(g.getRoles().values()), args[2]))
                        .orElse(List.of());
            }
            if (sub.equals("role") && args[1].equalsIgnoreCase("delete") && sender instanceof Player player) {
                return groups.getGroupOf(player.getUniqueId())
                        .map(g -> filter(new ArrayList<>(g.getRoles().values()), args[2]))
                        .orElse(List.of());
            }
        }
        return List.of();
    }

    private List<String> onlineNames() {
        return Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
    }

    /**
     * Plain, colour-free names are offered to the commands that look groups up by name.
     */
    private List<String> groupNames() {
        return groups.getGroups().stream().map(Group::getPlainName).toList();
    }

    private List<String> filter(List<String> options, String prefix) {
        // Case-insensitive prefix match; an empty prefix keeps every option.
        String lower = prefix.toLowerCase(Locale.ROOT);
        return options.stream().filter(o -> o.toLowerCase(Locale.ROOT).startsWith(lower)).collect(Collectors.toList());
    }
}
