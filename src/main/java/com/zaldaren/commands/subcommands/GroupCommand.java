/*
 * Handles the player-only group subcommand. execute checks the plugin tier, that the group manager
 * exists and that the sender is a player, then dispatches on the first argument to one handler per
 * action. Each handler checks its own argument count, looks the group up by ID through the
 * manager, and checks membership or ownership on the returned group. Only then does it ask the
 * manager to change membership or disband. Results go to the caller and, where another online
 * player is affected, to that player too; the class keeps no state of its own.
 */
package com.zaldaren.commands.subcommands;

import com.zaldaren.Zaldaren;
import com.zaldaren.commands.BaseCommand;
import com.zaldaren.core.PluginTier;
import com.zaldaren.memory.GroupConversation;
import com.zaldaren.memory.GroupConversationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Group conversation commands
 * Requires Medium tier or higher
 */
public class GroupCommand extends BaseCommand {
    
    public GroupCommand(Zaldaren plugin) {
        super(plugin);
    }
    
    @Override
    public String getName() {
        return "group";
    }
    
    @Override
    public String getDescription() {
        return "Manage group conversations (Medium tier)";
    }
    
    @Override
    public String getUsage() {
        return "/zaldaren group <create|join|leave|list|invite|kick|disband|info> [args]";
    }
    
    @Override
    public String getPermission() {
        return "zaldaren.group";
    }
    
    @Override
    public boolean execute(CommandSender sender, String[] args) {
        // Check tier access
        if (!plugin.hasTier(PluginTier.MEDIUM)) {
            sendError(sender, "Group conversations require Medium tier or higher!");
            sender.sendMessage("§eUpgrade at: https://plugin-store.example/upgrade");
            return true;
        }
        
        // Fetched only after the tier check, so lower tiers see the upgrade message even when the
        // manager is null; a null manager returns early before any handler can dereference it.
        GroupConversationManager groupManager = plugin.getGroupConversationManager();
        if (groupManager == null) {
            sendError(sender, "Group conversation system not initialized!");
            return true;
        }
        
        // Console cannot use group commands
        if (!(sender instanceof Player)) {
            sendError(sender, "Only players can use group commands!");
            return true;
        }
        
        Player player = (Player) sender;
        
        // An empty argument list or an unrecognised action prints the full usage listing. execute
        // returns true on every path, so failures are reported only through the messages sent
        // here.
        if (args.length < 1) {
            sendUsage(sender);
            return true;
        }
        
        // Lower-casing makes the action case-insensitive, e.g. 'Create' and 'CREATE' both reach
        // handleCreate. The whole args array is passed on with args[0] still holding the action,
        // so handlers read their own arguments from index 1.
        String subcommand = args[0].toLowerCase();
        
        switch (subcommand) {
            case "create":
                handleCreate(player, args, groupManager);
                break;
                
            case "join":
                handleJoin(player, args, groupManager);
                break;
                
            case "leave":
                handleLeave(player, args, groupManager);
                break;
                
            case "list":
                handleList(player, groupManager);
                break;
                
            case "invite":
                handleInvite(player, args, groupManager);
                break;
                
            case "kick":
                handleKick(player, args, groupManager);
                break;
                
            case "disband":
                handleDisband(player, args, groupManager);
                break;
                
            case "info":
                handleInfo(player, args, groupManager);
                break;
                
            default:
                sendUsage(sender);
                break;
        }
        
        return true;
    }
    
    /**
     * Creates a group owned by the caller. A null result from createGroup is treated as failure,
     * and no ID is shown.
     */
    private void handleCreate(Player player, String[] args, GroupConversationManager manager) {
        if (args.length < 2) {
            sendError(player, "Usage: /zaldaren group create <name>");
            return;
        }
        
        // Join all remaining args as the group name
        String groupName = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        
        // Example: '/zaldaren group create Build Team' gives args {create, Build, Team} and the
        // name 'Build Team'. Names may therefore contain spaces, unlike group IDs, which are
        // always a single argument.
        GroupConversation group = manager.createGroup(groupName, player.getUniqueId());
        
        if (group != null) {
            sendSuccess(player, "Group created: §e" + groupName);
            // This ID, not the name, is what join, leave, invite, kick, disband and info take as
            // their argument.
            player.sendMessage("§7Group ID: §f" + group.getGroupId());
            player.sendMessage("§7Use §e/zaldaren group invite <player>§7 to add members");
        } else {
            sendError(player, "Failed to create group. Check server logs.");
        }
    }
    
    /**
     * Adds the caller to an existing group by ID. The checks run in order: lookup, active flag,
     * existing membership, each stopping with its own message. addMember is therefore reached only
     * for an active group the caller is not yet in, and a false result from it gets a generic
     * error.
     */
    private void handleJoin(Player player, String[] args, GroupConversationManager manager) {
        if (args.length < 2) {
            sendError(player, "Usage: /zaldaren group join <groupId>");
            return;
        }
        
        String groupId = args[1];
        GroupConversation group = manager.getGroup(groupId);
        
        if (group == null) {
            sendError(player, "Group not found!");
            return;
        }
        
        if (!group.isActive()) {
            sendError(player, "This group has been disbanded!");
            return;
        }
        
        if (group.isMember(player.getUniqueId())) {
            sendError(player, "You are already a member of this group!");
            return;
        }
        
        if (manager.addMember(groupId, player.getUniqueId())) {
            sendSuccess(player, "Joined group: §e" + group.getGroupName());
        } else {
            sendError(player, "Failed to join group!");
        }
    }
    
    /**
     * Removes the caller from a group. The owner is refused before removeMember is called and
     * pointed to disband instead; any other false result from removeMember gives a generic error.
     */
    private void handleLeave(Player player, String[] args, GroupConversationManager manager) {
        if (args.length < 2) {
            sendError(player, "Usage: /zaldaren group leave <groupId>");
            return;
        }
        
        String groupId = args[1];
        GroupConversation group = manager.getGroup(groupId);
        
        if (group == null) {
            sendError(player, "Group not found!");
            return;
        }
        
        if (group.isOwner(player.getUniqueId())) {
            sendError(player, "Group owner cannot leave! Use /zaldaren group disband instead.");
            return;
        }
        
        if (manager.removeMember(groupId, player.getUniqueId())) {
            sendSuccess(player, "Left group: §e" + group.getGroupName());
        } else {
            sendError(player, "Failed to leave group!");
        }
    }
    
    /**
     * Lists every group the manager returns for the caller, tagging each one the caller owns. An
     * empty list prints a hint to create a group instead of the framed header.
     */
    private void handleList(Player player, GroupConversationManager manager) {
        List<GroupConversation> groups = manager.getPlayerGroups(player.getUniqueId());
        
        if (groups.isEmpty()) {
            player.sendMessage("§7You are not in any groups.");
            player.sendMessage("§7Create one with §e/zaldaren group create <name>");
            return;
        }
        
        player.sendMessage("§a§l━━━━━━━━━━━━━━━━━━━━━━━━━━");
        player.sendMessage("§a§lYour Groups");
        player.sendMessage("§a§l━━━━━━━━━━━━━━━━━━━━━━━━━━");
        
        for (GroupConversation group : groups) {
            String ownerTag = group.isOwner(player.getUniqueId()) ? " §7(Owner)" : "";
            player.sendMessage("§e" + group.getGroupName() + ownerTag);
            player.sendMessage("  §7ID: §f" + group.getGroupId());
            player.sendMessage("  §7Members: §f" + group.getMemberCount());
        }
        
        player.sendMessage("§a§l━━━━━━━━━━━━━━━━━━━━━━━━━━");
    }
    
    /**
     * Adds an online player straight into a group; as soon as addMember succeeds the target is a
     * member. The player name comes before the group ID, e.g. 'invite Builder g1' gives
     * args[1]='Builder' and args[2]='g1'.
     */
    private void handleInvite(Player player, String[] args, GroupConversationManager manager) {
        if (args.length < 3) {
            sendError(player, "Usage: /zaldaren group invite <player> <groupId>");
            return;
        }
        
        // Bukkit.getPlayer by name resolves only online players, so an offline target is reported
        // as not found even when the name is right.
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sendError(player, "Player not found!");
            return;
        }
        
        String groupId = args[2];
        GroupConversation group = manager.getGroup(groupId);
        
        if (group == null) {
            sendError(player, "Group not found!");
            return;
        }
        
        // Any member may invite, not only the owner. The caller's membership is checked before the
        // target's, so a non-member gets no message about who is already in the group.
        if (!group.isMember(player.getUniqueId())) {
            sendError(player, "You are not a member of this group!");
            return;
        }
        
        if (group.isMember(target.getUniqueId())) {
            sendError(player, target.getName() + " is already in this group!");
            return;
        }
        
        // Add player to group
        if (manager.addMember(groupId, target.getUniqueId())) {
            sendSuccess(player, "Invited §e" + target.getName() + "§a to the group!");
            // The target is told only after addMember returns true, so a failed add sends them
            // nothing. The message includes the group ID they need for the other subcommands.
            target.sendMessage(getPrefix() + " §aYou've been added to group: §e" + group.getGroupName());
            target.sendMessage("§7Group ID: §f" + groupId);
        } else {
            sendError(player, "Failed to invite player!");
        }
    }
    
    /**
     * Removes another online player from a group. Only the owner may kick, and the self-kick check
     * below means this path never removes the owner.
     */
    private void handleKick(Player player, String[] args, GroupConversationManager manager) {
        if (args.length < 3) {
            sendError(player, "Usage: /zaldaren group kick <player> <groupId>");
            return;
        }
        
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sendError(player, "Player not found!");
            return;
        }
        
        String groupId = args[2];
        GroupConversation group = manager.getGroup(groupId);
        
        if (group == null) {
            sendError(player, "Group not found!");
            return;
        }
        
        if (!group.isOwner(player.getUniqueId())) {
            sendError(player, "Only the group owner can kick members!");
            return;
        }
        
        // This runs after the ownership check, so a non-owner who names themself sees the
        // ownership error instead.
        if (target.getUniqueId().equals(player.getUniqueId())) {
            sendError(player, "You cannot kick yourself! Use /zaldaren group disband instead.");
            return;
        }
        
        if (manager.removeMember(groupId, target.getUniqueId())) {
            sendSuccess(player, "Kicked §e" + target.getName() + "§a from the group!");
            target.sendMessage(getPrefix() + " §cYou've been removed from group: §e" + group.getGroupName());
        } else {
            sendError(player, "Failed to kick player!");
        }
    }
    
    /**
     * Disbands a group owned by the caller. The notification loop reads the name and members from
     * the group object fetched before disbandGroup was called.
     */
    private void handleDisband(Player player, String[] args, GroupConversationManager manager) {
        if (args.length < 2) {
            sendError(player, "Usage: /zaldaren group disband <groupId>");
            return;
        }
        
        String groupId = args[1];
        GroupConversation group = manager.getGroup(groupId);
        
        if (group == null) {
            sendError(player, "Group not found!");
            return;
        }
        
        if (!group.isOwner(player.getUniqueId())) {
            sendError(player, "Only the group owner can disband the group!");
            return;
        }
        
        if (manager.disbandGroup(groupId)) {
            sendSuccess(player, "Group disbanded: §e" + group.getGroupName());
            
            // Notify the other online members
            String prefix = getPrefix();
            // Only online members get the notice, since Bukkit.getPlayer(UUID) returns null for
            // offline ones. The caller is skipped because they already got the success message.
            for (UUID memberUuid : group.getMembers()) {
                Player member = Bukkit.getPlayer(memberUuid);
                if (member != null && !member.equals(player)) {
                    member.sendMessage(prefix + " §cGroup disbanded: §e" + group.getGroupName());
                }
            }
        } else {
            sendError(player, "Failed to disband group!");
        }
    }
    
    /**
     * Shows a group's details to any caller who supplies its ID. Owner and member names are
     * resolved through online players only.
     */
    private void handleInfo(Player player, String[] args, GroupConversationManager manager) {
        if (args.length < 2) {
            sendError(player, "Usage: /zaldaren group info <groupId>");
            return;
        }
        
        String groupId = args[1];
        GroupConversation group = manager.getGroup(groupId);
        
        if (group == null) {
            sendError(player, "Group not found!");
            return;
        }
        
        player.sendMessage("§a§l━━━━━━━━━━━━━━━━━━━━━━━━━━");
        player.sendMessage("§a§lGroup Info: §e" + group.getGroupName());
        player.sendMessage("§a§l━━━━━━━━━━━━━━━━━━━━━━━━━━");
        player.sendMessage("§7ID: §f" + group.getGroupId());
        
        // An offline owner shows as 'Unknown', while an offline member below shows as 'Offline'
        // with a grey dot instead of a green one.
        Player owner = Bukkit.getPlayer(group.getOwnerUuid());
        String ownerName = owner != null ? owner.getName() : "Unknown";
        player.sendMessage("§7Owner: §f" + ownerName);
        player.sendMessage("§7Members (§f" + group.getMemberCount() + "§7):");
        
        for (UUID memberUuid : group.getMembers()) {
            Player member = Bukkit.getPlayer(memberUuid);
            String memberName = member != null ? member.getName() : "Offline";
            String onlineStatus = member != null ? "§a●" : "§7●";
            player.sendMessage("  " + onlineStatus + " §f" + memberName);
        }
        
        player.sendMessage("§a§l━━━━━━━━━━━━━━━━━━━━━━━━━━");
    }
    
    /**
     * Printed both for a missing and for an unrecognised action.
     */
    private void sendUsage(CommandSender sender) {
        sender.sendMessage("§a§l━━━━━━━━━━━━━━━━━━━━━━━━━━");
        sender.sendMessage("§a§lGroup Commands §7(Medium Tier)");
        sender.sendMessage("§a§l━━━━━━━━━━━━━━━━━━━━━━━━━━");
        sender.sendMessage("§e/zaldaren group create <name> §7- Create a new group");
        sender.sendMessage("§e/zaldaren group join <id> §7- Join a group");
        sender.sendMessage("§e/zaldaren group leave <id> §7- Leave a group");
        sender.sendMessage("§e/zaldaren group list §7- List your groups");
        sender.sendMessage("§e/zaldaren group invite <player> <id> §7- Invite a player");
        sender.sendMessage("§e/zaldaren group kick <player> <id> §7- Kick a player");
        sender.sendMessage("§e/zaldaren group disband <id> §7- Disband a group");
        sender.sendMessage("§e/zaldaren group info <id> §7- Show group info");
        sender.sendMessage("§a§l━━━━━━━━━━━━━━━━━━━━━━━━━━");
    }
    
    /**
     * Only the first argument is completed, with the eight action names in the order of the switch
     * in execute. Later arguments, such as player names or group IDs, get an empty list, and the
     * names are not filtered by what has been typed so far.
     */
    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        List<String> completions = new ArrayList<>();
        
        if (args.length == 1) {
            completions.add("create");
            completions.add("join");
            completions.add("leave");
            completions.add("list");
            completions.add("invite");
            completions.add("kick");
            completions.add("disband");
            completions.add("info");
        }
        
        return completions;
    }
}
