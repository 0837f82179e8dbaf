/*
 * Routes the dashboard subcommand to one of four handlers, but only after two gates: the plugin
 * must have the MAX tier, and the dashboard manager must exist and be enabled. With no arguments,
 * a player gets a short-lived access code from the authentication manager's generator. "register"
 * creates a password account when per-user accounts are switched on in config. "token" creates,
 * lists or revokes API tokens through the token manager, keyed by the player's UUID, and "status"
 * reports the dashboard URL. Every path returns true and reports its outcome only through chat
 * messages.
 */
package com.zaldaren.commands.subcommands;

import com.zaldaren.Zaldaren;
import com.zaldaren.commands.BaseCommand;
import com.zaldaren.core.PluginTier;
import com.zaldaren.dashboard.DashboardManager;
import com.zaldaren.dashboard.auth.APITokenManager;
import com.zaldaren.dashboard.auth.AuthenticationManager;
import com.zaldaren.dashboard.models.APIToken;
import com.zaldaren.dashboard.models.AccessCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Dashboard management commands.
 * zaldaren dashboard - Show access code / status
 * zaldaren dashboard register - Create user account
 * zaldaren dashboard token create - Create API token
 * zaldaren dashboard token list - List user's tokens
 * zaldaren dashboard token revoke <token> - Revoke token
 */
public class DashboardCommand extends BaseCommand {

    /**
     * The plugin reference kept by the base class is how every handler reaches the tier check, the
     * config and the dashboard manager.
     */
    public DashboardCommand(Zaldaren plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "dashboard";
    }

    @Override
    public String getDescription() {
        return "Manage web dashboard (MAX tier)";
    }

    @Override
    public String getUsage() {
        return "/zaldaren dashboard [register|token|status]";
    }

    @Override
    public String getPermission() {
        return "zaldaren.dashboard";
    }

    /**
     * The tier is checked first, so a server without MAX sees the upgrade message even when the
     * dashboard is also disabled. Each handler receives only the manager piece it needs: the auth
     * manager, the token manager or the whole dashboard manager.
     */
    @Override
    public boolean execute(CommandSender sender, String[] args) {
        // Check tier
        if (!plugin.hasTier(PluginTier.MAX)) {
            sendError(sender, "Dashboard requires MAX tier. Upgrade at: https://plugin-store.example/upgrade");
            return true;
        }

        DashboardManager dashboardManager = plugin.getDashboardManager();
        // The null test comes first, so short-circuiting keeps isEnabled from being called on an
        // absent manager.
        if (dashboardManager == null || !dashboardManager.isEnabled()) {
            sendError(sender, "Dashboard is not enabled! Enable in config.yml under 'dashboard.enabled'");
            return true;
        }

        // A bare command means "give me an access code", and console is refused because the code
        // is generated from a player's UUID and name.
        if (args.length == 0) {
            // Generate access code for player
            if (!(sender instanceof Player)) {
                sendError(sender, "Console cannot generate access codes! Use /zaldaren dashboard status instead.");
                return true;
            }
            return handleAccessCode((Player) sender, dashboardManager.getAuthManager());
        }

        // Lowercasing makes subcommands case-insensitive; for example, "Token" and "TOKEN" both
        // reach handleToken. Any unmatched word prints the full usage list.
        String subcommand = args[0].toLowerCase();

        switch (subcommand) {
            case "register":
                return handleRegister(sender, args, dashboardManager.getAuthManager());

            case "token":
                return handleToken(sender, args, dashboardManager.getTokenManager());

            case "status":
                return handleStatus(sender, dashboardManager);

            default:
                sendUsage(sender);
                return true;
        }
    }

    /**
     * Handle access code generation (easy mode)
     */
    private boolean handleAccessCode(Player player, AuthenticationManager authManager) {
        // Generate access code
        AccessCode code = authManager.getAccessCodeGenerator().generate(
                player.getUniqueId(),
                player.getName()
        );

        // A null code is treated as a generation failure. The "5 minutes" text is a literal and is
        // not read from the AccessCode object.
        if (code != null) {
            player.sendMessage(ChatColor.GOLD + "=== Dashboard Access ===");
            player.sendMessage(ChatColor.YELLOW + "Your access code: " +
                    ChatColor.WHITE + ChatColor.BOLD + code.getCode());
            player.sendMessage(ChatColor.GRAY + "Valid for 5 minutes");
            player.sendMessage("");
            // The URL is fetched through plugin.getDashboardManager() again; execute has already
            // confirmed that manager is non-null and enabled.
            player.sendMessage(ChatColor.YELLOW + "Dashboard URL: " +
                    ChatColor.AQUA + plugin.getDashboardManager().getServer().getDashboardURL());
            player.sendMessage(ChatColor.GRAY + "Enter this code on the login page");
            return true;
        } else {
            sendError(player, "Failed to generate access code. Check server logs.");
            return true;
        }
    }

    /**
     * Handle user registration (advanced mode)
     */
    private boolean handleRegister(CommandSender sender, String[] args, AuthenticationManager authManager) {
        // Accounts are tied to a player's UUID, so console is rejected before any config is read.
        if (!(sender instanceof Player)) {
            sendError(sender, "Only players can register dashboard accounts!");
            return true;
        }

        Player player = (Player) sender;

        // Check if per-user accounts are enabled
        boolean perUserEnabled = plugin.getConfig().getBoolean("dashboard.auth.user_accounts.enabled", false);
        // The per-user flag defaults to false, so registration stays off unless the config key is
        // set explicitly.
        if (!perUserEnabled) {
            sendError(sender, "Per-user accounts are disabled! Use access codes instead: /zaldaren dashboard");
            return true;
        }

        // args[0] is "register", so the password is args[1]; any further arguments are ignored.
        if (args.length < 2) {
            sendError(sender, "Usage: /zaldaren dashboard register <password>");
            return true;
        }

        String password = args[1];

        // Validate password length
        int minLength = plugin.getConfig().getInt("dashboard.auth.user_accounts.min_password_length", 8);
        // The minimum comes from config and defaults to 8. With the default, a 7-character
        // password fails and an 8-character one passes. Only the length is checked here.
        if (password.length() < minLength) {
            sendError(sender, "Password must be at least " + minLength + " characters!");
            return true;
        }

        // Register user
        boolean success = authManager.registerUser(player.getUniqueId(), player.getName(), password);

        // A false result from registerUser is reported as a possible existing account, though the
        // same message covers any other failure. The username shown is the Minecraft name that was
        // passed to registerUser.
        if (success) {
            sendSuccess(sender, "Dashboard account created!");
            sendMessage(sender, "§7Username: §f" + player.getName());
            sendMessage(sender, "§7Password: §f" + password);
            sendMessage(sender, "§7Login at: §b" + plugin.getDashboardManager().getServer().getDashboardURL());
        } else {
            sendError(sender, "Failed to create account. You may already have an account.");
        }

        return true;
    }

    /**
     * Handle API token management
     */
    private boolean handleToken(CommandSender sender, String[] args, APITokenManager tokenManager) {
        // Tokens are stored and looked up under the player's UUID, so console cannot create, list
        // or revoke them.
        if (!(sender instanceof Player)) {
            sendError(sender, "Only players can manage API tokens!");
            return true;
        }

        Player player = (Player) sender;

        // args[0] is "token", args[1] selects the action, and args[2] onward carries that action's
        // operand.
        if (args.length < 2) {
            sendError(sender, "Usage: /zaldaren dashboard token <create|list|revoke>");
            return true;
        }

        String tokenAction = args[1].toLowerCase();

        switch (tokenAction) {
            case "create": {
                if (args.length < 3) {
                    sendError(sender, "Usage: /zaldaren dashboard token create <purpose> [scopes]");
                    sendMessage(sender, "§7Scopes: read, write, admin (comma-separated)");
                    sendMessage(sender, "§7Example: /zaldaren dashboard token create \"Python Script\" read,write");
                    return true;
                }

                // The purpose is the single argument args[2], and only args[3] is read for scopes.
                String purpose = args[2];
                Set<String> scopes = new HashSet<>();

                // Scopes are split on commas with no trimming or validation here, so "read,write"
                // gives {read, write}. The HashSet collapses duplicates, so "read,read" gives
                // {read}. With no fourth argument, the set is just {read}.
                if (args.length > 3) {
                    scopes.addAll(Arrays.asList(args[3].split(",")));
                } else {
                    scopes.add("read"); // Default scope
                }

                // A null token means creation failed. This success message is the only place the
                // full token string is printed, because the list view shows just a prefix.
                APIToken token = tokenManager.createToken(player.getUniqueId(), player.getName(), purpose, scopes);

                if (token != null) {
                    sendSuccess(sender, "API token created!");
                    sendMessage(sender, "§7Token: §f" + token.getToken());
                    sendMessage(sender, "§7Purpose: §f" + purpose);
                    sendMessage(sender, "§7Scopes: §f" + String.join(", ", scopes));
                    sendMessage(sender, "§cKeep this token secret! You won't be able to see it again.");
                } else {
                    sendError(sender, "Failed to create API token. Check server logs.");
                }
                return true;
            }

            case "list": {
                // An empty list prints a hint that points to token create instead of the list
                // header.
                List<APIToken> tokens = tokenManager.getTokens(player.getUniqueId());

                if (tokens.isEmpty()) {
                    sendMessage(sender, "You don't have any API tokens.");
                    sendMessage(sender, "§7Create one with: /zaldaren dashboard token create <purpose>");
                    return true;
                }

                sender.sendMessage(ChatColor.GOLD + "=== Your API Tokens ===");

                for (APIToken token : tokens) {
                    sender.sendMessage(ChatColor.YELLOW + "• " + token.getPurpose());
                    // Only the first 12 characters are printed, so this line assumes every token
                    // is at least that long. createdAt is passed to Date, so it is read as epoch
                    // milliseconds. Revoked tokens stay in the list and are marked Revoked.
                    sender.sendMessage(ChatColor.GRAY + "  Token: " + token.getToken().substring(0, 12) + "...");
                    sender.sendMessage(ChatColor.GRAY + "  Scopes: " + String.join(", ", token.getScopes()));
                    sender.sendMessage(ChatColor.GRAY + "  Created: " + new Date(token.getCreatedAt()));
                    sender.sendMessage(ChatColor.GRAY + "  Status: " +
                            (token.isRevoked() ? ChatColor.RED + "Revoked" : ChatColor.GREEN + "Active"));
                }
                return true;
            }

            case "revoke": {
                if (args.length < 3) {
                    sendError(sender, "Usage: /zaldaren dashboard token revoke <token>");
                    return true;
                }

                // Revocation is limited to tokens in the player's own list, and the match is on
                // the exact full string, so the 12-character prefix shown by list will not match.
                // Because && short-circuits, revokeToken is never called for another player's
                // token. Unknown, foreign and already-revoked tokens all get the same error.
                String tokenToRevoke = args[2];
                boolean ownsToken = false;
                for (APIToken ownToken : tokenManager.getTokens(player.getUniqueId())) {
                    if (ownToken.getToken().equals(tokenToRevoke)) {
                        ownsToken = true;
                        break;
                    }
                }
                boolean success = ownsToken && tokenManager.revokeToken(tokenToRevoke);

                if (success) {
                    sendSuccess(sender, "API token revoked successfully");
                } else {
                    sendError(sender, "Failed to revoke token. Invalid token or already revoked.");
                }
                return true;
            }

            default:
                sendError(sender, "Unknown action: " + tokenAction);
                sendMessage(sender, "§7Available: create, list, revoke");
                return true;
        }
    }

    /**
     * Show dashboard status
     */
    private boolean handleStatus(CommandSender sender, DashboardManager dashboardManager) {
        // This handler only reads from the manager and never casts the sender, so console can use
        // it.
        sender.sendMessage(ChatColor.GOLD + "=== Dashboard Status ===");
        sender.sendMessage(ChatColor.YELLOW + "Enabled: " + ChatColor.WHITE + (dashboardManager.isEnabled() ? "Yes" : "No"));

        if (dashboardManager.isEnabled()) {
            sender.sendMessage(ChatColor.YELLOW + "URL: " + ChatColor.AQUA +
                    dashboardManager.getServer().getDashboardURL());
            sender.sendMessage(ChatColor.YELLOW + "Access: " + ChatColor.WHITE + "/zaldaren dashboard §7(generates access code)");
        }

        return true;
    }

    /**
     * Send usage message
     */
    private void sendUsage(CommandSender sender) {
        // Printed for any unrecognised subcommand; these lines are literals, so a new subcommand
        // needs adding here, in execute's switch and in tabComplete.
        sender.sendMessage(ChatColor.GOLD + "=== Dashboard Commands ===");
        sender.sendMessage(ChatColor.YELLOW + "/zaldaren dashboard" + ChatColor.GRAY + " - Generate access code");
        sender.sendMessage(ChatColor.YELLOW + "/zaldaren dashboard register <password>" + ChatColor.GRAY + " - Create account");
        sender.sendMessage(ChatColor.YELLOW + "/zaldaren dashboard token create <purpose> [scopes]" + ChatColor.GRAY + " - Create API token");
        sender.sendMessage(ChatColor.YELLOW + "/zaldaren dashboard token list" + ChatColor.GRAY + " - List your tokens");
        sender.sendMessage(ChatColor.YELLOW + "/zaldaren dashboard token revoke <token>" + ChatColor.GRAY + " - Revoke token");
        sender.sendMessage(ChatColor.YELLOW + "/zaldaren dashboard status" + ChatColor.GRAY + " - Show dashboard status");
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // Suggestions are not filtered by the partial text typed. The first level offers register,
        // token and status, and the second level appears only after "token", matched
        // case-insensitively.
        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            completions.add("register");
            completions.add("token");
            completions.add("status");
        } else if (args.length == 2 && args[0].equalsIgnoreCase("token")) {
            completions.add("create");
            completions.add("list");
            completions.add("revoke");
        }

        return completions;
    }
}
