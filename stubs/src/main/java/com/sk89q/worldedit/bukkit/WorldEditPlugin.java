// Stand-in: a small WorldEdit stand-in, written from what the plug-in calls; not the real library.
package com.sk89q.worldedit.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

import com.sk89q.worldedit.CuboidClipboard;
import com.sk89q.worldedit.EmptyClipboardException;
import com.sk89q.worldedit.IncompleteRegionException;
import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.LocalWorld;
import com.sk89q.worldedit.MaxRadiusException;
import com.sk89q.worldedit.Vector;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.regions.Region;

/**
 * The WorldEdit plug-in: per-player sessions and the commands //pos1, //pos2, //set <id>,
 * //sphere <id> <r>, //copy, //paste, /br sphere <id> <r> and /sp single (<id> is type[:data]).
 * The server strips one slash, so the command names are /pos1 ... /paste, br, brush, sp and
 * superpickaxe.
 */
public class WorldEditPlugin extends JavaPlugin {
    /**
     * The command names handled, as typed after the server strips one slash.
     */
    public static final String[] COMMANDS = { "/pos1", "/pos2", "/set", "/sphere", "/copy", "/paste", "br", "brush", "sp", "superpickaxe" };

    private final WorldEdit worldEdit = new WorldEdit();
    private final Map<String, LocalSession> sessions = new HashMap<String, LocalSession>();

    public void onEnable() {
        getServer().getPluginManager().registerEvents(new WorldEditListener(this), this);
    }

    public BukkitPlayer wrapPlayer(Player player) {
        return new BukkitPlayer(player);
    }

    /**
     * The player's session, created on first use.
     */
    public LocalSession getSession(Player player) {
        synchronized (sessions) {
            LocalSession session = sessions.get(player.getName());
            if (session == null) {
                session = new LocalSession();
                sessions.put(player.getName(), session);
            }
            return session;
        }
    }

    public WorldEdit getWorldEdit() {
        return worldEdit;
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command must be used by a player.");
            return true;
        }
        Player player = (Player) sender;
        BukkitPlayer localPlayer = wrapPlayer(player);
        LocalSession session = getSession(player);
        World world = player.getWorld();
        Location loc = player.getLocation();
        Vector here = new Vector(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        String cmd = command.getName().toLowerCase();

        if (cmd.equals("/pos1") || cmd.equals("/pos2")) {
            if (!localPlayer.hasPermission("worldedit.selection.pos")) {
                player.sendMessage("You don't have permission for this command.");
                return true;
            }
            if (cmd.equals("/pos1")) {
                session.selectPrimary(new LocalWorld(world), here);
                player.sendMessage("First position set to (" + here.getBlockX() + ", " + here.getBlockY() + ", " + here.getBlockZ() + ").");
            }
            else {
                session.selectSecondary(new LocalWorld(world), here);
                player.sendMessage("Second position set to (" + here.getBlockX() + ", " + here.getBlockY() + ", " + here.getBlockZ() + ").");
            }
        }
        else if (cmd.equals("/set")) {
            if (!localPlayer.hasPermission("worldedit.region.set")) {
                player.sendMessage("You don't have permission for this command.");
                return true;
            }
            int[] block = (args.length == 1) ? parse_block(args[0]) : null;
            if (block == null) {
                player.sendMessage("Usage: //set <id>[:data]");
                return true;
            }
            try {
                Region region = session.getSelection(new LocalWorld(world));
                int count = worldEdit.setBlocks(world, region, block[0], block[1]);
                player.sendMessage("Operation completed (" + count + " blocks affected).");
            }
            catch (IncompleteRegionException e) {
                player.sendMessage("Make a region selection first.");
            }
        }
        else if (cmd.equals("/sphere")) {
            if (!localPlayer.hasPermission("worldedit.generation.sphere")) {
                player.sendMessage("You don't have permission for this command.");
                return true;
            }
            // Exactly two arguments are accepted here, so a third argument gets the usage message;
            // the real //sphere takes an optional third argument that raises the sphere.
            int[] block = (args.length == 2) ? parse_block(args[0]) : null;
            int radius = (args.length == 2) ? parse_radius(args[1]) : -1;
            if (block == null || radius < 0) {
                player.sendMessage("Usage: //sphere <id>[:data] <radius>");
                return true;
            }
            try {
                worldEdit.checkMaxRadius(radius);
                int count = worldEdit.makeSphere(world, here.getBlockX(), here.getBlockY(), here.getBlockZ(), radius, block[0], block[1]);
                player.sendMessage("Operation completed (" + count + " blocks affected).");
            }
            catch (MaxRadiusException e) {
                player.sendMessage("Maximum radius: " + WorldEdit.MAX_RADIUS + ".");
            }
        }
        else if (cmd.equals("/copy")) {
            if (!localPlayer.hasPermission("worldedit.clipboard.copy")) {
                player.sendMessage("You don't have permission for this command.");
                return true;
            }
            try {
                Region region = session.getSelection(new LocalWorld(world));
                Vector min = region.getMinimumPoint();
                Vector size = new Vector(region.getWidth(), region.getHeight(), region.getLength());
                Vector offset = new Vector(min.getBlockX() - here.getBlockX(), min.getBlockY() - here.getBlockY(), min.getBlockZ() - here.getBlockZ());
                CuboidClipboard clipboard = new CuboidClipboard(size, offset);
                clipboard.copy(world, min);
                session.setClipboard(clipboard);
                player.sendMessage((region.getWidth() * region.getHeight() * region.getLength()) + " block(s) were copied.");
            }
            catch (IncompleteRegionException e) {
                player.sendMessage("Make a region selection first.");
            }
        }
        else if (cmd.equals("/paste")) {
            if (!localPlayer.hasPermission("worldedit.clipboard.paste")) {
                player.sendMessage("You don't have permission for this command.");
                return true;
            }
            try {
                CuboidClipboard clipboard = session.getClipboard();
                Vector offset = clipboard.getOffset();
                Vector at = new Vector(here.getBlockX() + offset.getBlockX(), here.getBlockY() + offset.getBlockY(), here.getBlockZ() + offset.getBlockZ());
                int count = clipboard.paste(worldEdit, world, at);
                player.sendMessage("The clipboard has been pasted at (" + at.getBlockX() + ", " + at.getBlockY() + ", " + at.getBlockZ() + "), " + count + " blocks affected.");
            }
            catch (EmptyClipboardException e) {
                player.sendMessage("Your clipboard is empty. Use //copy first.");
            }
        }
        else if (cmd.equals("br") || cmd.equals("brush")) {
            if (!localPlayer.hasPermission("worldedit.brush.sphere")) {
                player.sendMessage("You don't have permission for this command.");
                return true;
            }
            int[] block = (args.length == 3 && args[0].equalsIgnoreCase("sphere")) ? parse_block(args[1]) : null;
            int radius = (args.length == 3) ? parse_radius(args[2]) : -1;
            if (block == null || radius < 0) {
                player.sendMessage("Usage: /br sphere <id>[:data] <radius>");
                return true;
            }
            ItemStack hand = player.getItemInHand();
            int item = (hand == null) ? 0 : hand.getTypeId();
            if (item == 0) {
                player.sendMessage("Hold the item to bind the brush to.");
                return true;
            }
            try {
                worldEdit.checkMaxRadius(radius);
                session.getBrushTool(item).setSphere(block[0], block[1], radius);
                player.sendMessage("Sphere brush shape equipped (" + radius + ").");
            }
            catch (MaxRadiusException e) {
                player.sendMessage("Maximum radius: " + WorldEdit.MAX_RADIUS + ".");
            }
        }
        else if (cmd.equals("sp") || cmd.equals("superpickaxe")) {
            if (!localPlayer.hasPermission("worldedit.superpickaxe")) {
                player.sendMessage("You don't have permission for this command.");
                return true;
            }
            if (args.length != 1 || !args[0].equalsIgnoreCase("single")) {
                player.sendMessage("Usage: /sp single");
                return true;
            }
            session.enableSuperPickAxe();
            player.sendMessage("Mode changed. Left click with a pickaxe.");
        }
        else {
            return false;
        }
        return true;
    }

    /**
     * "type[:data]" to {type, data}; null when it is no block of the server.
     */
    private static int[] parse_block(String text) {
        // Only numeric ids with an optional numeric data value are accepted here; the real
        // WorldEdit also accepts block names such as "stone" and block patterns.
        String[] parts = text.split(":");
        if (parts.length < 1 || parts.length > 2) {
            return null;
        }
        try {
            int type = Integer.parseInt(parts[0].trim());
            int data = (parts.length == 2) ? Integer.parseInt(parts[1].trim()) : 0;
            if (type < 0 || type > 255 || data < 0 || data > 15 || Material.getMaterial(type) == null) {
                return null;
            }
            return new int[] { type, data };
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A radius of digits only; -1 otherwise.
     */
    private static int parse_radius(String text) {
        String digits = text.trim();
        if (digits.length() < 1 || digits.length() > 9 || !digits.equals(digits.replaceAll("[^0-9]", ""))) {
            return -1;
        }
        return Integer.parseInt(digits);
    }
}
