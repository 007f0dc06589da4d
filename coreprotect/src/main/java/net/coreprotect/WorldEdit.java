/*
 * Captures, before a WorldEdit edit runs, the block states that edit may change, so that a
 * background thread can compare them with the world afterwards and log the difference. A command
 * parser reads the command word and its size arguments. It leaves a vertical extent in
 * CoreProtect.brush_height or a super-pickaxe radius in CoreProtect.pickaxe_radius, keyed by
 * player name, then calls compareStates with a numeric mode and a radius. compareStates resolves
 * the tool, clipboard or selection from the player's WorldEdit session and collects BlockState
 * objects on the calling thread, starting separate threads that log any sign text and container
 * contents it meets. Last, it sets the player's thread_monitor entry to false and starts a
 * WorldEditComparisonThread over the list. Parser and snapshot each exist twice: a boolean pair
 * that checks permissions and stops after 30 seconds, and a void pair that does neither.
 */
package net.coreprotect;

import com.sk89q.worldedit.BlockVector;
import com.sk89q.worldedit.CuboidClipboard;
import com.sk89q.worldedit.EmptyClipboardException;
import com.sk89q.worldedit.IncompleteRegionException;
import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.LocalWorld;
import com.sk89q.worldedit.MaxRadiusException;
import com.sk89q.worldedit.Vector;
import com.sk89q.worldedit.bukkit.BukkitPlayer;
import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.tools.BlockReplacer;
import com.sk89q.worldedit.tools.BlockTool;
import com.sk89q.worldedit.tools.BrushTool;
import com.sk89q.worldedit.tools.FloatingTreeRemover;
import com.sk89q.worldedit.tools.LongRangeBuildTool;
import com.sk89q.worldedit.tools.Tool;
import com.sk89q.worldedit.tools.TreePlanter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.BrewingStand;
import org.bukkit.block.Chest;
import org.bukkit.block.Dispenser;
import org.bukkit.block.Furnace;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;

/**
 * Links WorldEdit commands and tools to CoreProtect logging. It reads each command's size
 * arguments and keeps per-player values in CoreProtect.brush_height (vertical half-extent) and
 * CoreProtect.pickaxe_radius. It then snapshots the blocks an edit may touch, before the edit
 * runs.
 */
public class WorldEdit {
    /**
     * Static, so each new instance replaces the previous value. compareStates does not read it; it
     * uses its own Plugin argument.
     */
    public static CoreProtect plugin;

    /**
     * Only the static field is assigned; no WorldEdit lookup happens here, so an instance can be
     * built whether or not WorldEdit is loaded.
     */
    public WorldEdit(CoreProtect plugin) {
        WorldEdit.plugin = plugin;
    }

    /**
     * Returns null when no plugin named "WorldEdit" is loaded, or when the one found is not a
     * WorldEditPlugin.
     */
    public static WorldEditPlugin getWorldEdit(Server server) {
        // The plugin is looked up by this exact name on every call, so nothing is cached between
        // snapshots.
        Plugin pl = server.getPluginManager().getPlugin("WorldEdit");
        // instanceof is already false for null, so either test alone turns a missing plugin into a
        // null result.
        if (pl == null || !(pl instanceof WorldEditPlugin)) {
            return null;
        }
        return (WorldEditPlugin) pl;
    }
    
    /**
     * Turns one typed command into a compareStates mode and size. split[0] is the command word and
     * fullCommand is only used in the timeout message. The result is true only when compareStates
     * gave up after 30 seconds. Unknown commands, failed permission checks and bad arguments all
     * return false.
     */
    @SuppressWarnings("deprecation")
    public static boolean worldEditCommands(Plugin plugin, Player player, String split[], String fullCommand) {
        // An empty token array returns before split[0] is read.
        if (split.length < 1) {
            return false;
        }
        // The first character is dropped, so "//SET " becomes "/set" and "/br" becomes "br". That
        // is why the branches below compare against a single leading slash or none.
        String cmd = split[0].trim().substring(1).toLowerCase();
        // Stays false unless one of the compareStates calls below reports the 30-second timeout.
        boolean abort = false;
        // Starts false. The op check below may set it for every branch, and each branch may set it
        // from its own node; once true it is never reset.
        boolean permission = false;
        
        // Op or worldedit.* passes every branch. Otherwise each branch adds its own permission
        // node.
        if (player.isOp() || player.hasPermission("worldedit.*")) {
            permission = true;
        }
        // Mode 2 takes its bounds from the clipboard, so the radius is -1.
        if (cmd.equals("/paste")) {
            if (player.hasPermission("worldedit.clipboard.paste")) {
                permission = true;
            }
            if (permission) {
                abort = compareStates(plugin, player, 2, -1, null, fullCommand);
            }
        } else if (cmd.equals("/faces") || cmd.equals("/outline")) {
            // Both command words share one permission node and the same whole-selection snapshot.
            if (player.hasPermission("worldedit.region.faces")) {
                permission = true;
            }
            if (permission) {
                // Mode 3 walks each block of the current selection, so the radius argument of -1
                // is never read.
                abort = compareStates(plugin, player, 3, -1, null, fullCommand);
            }
        } else if (cmd.equals("/naturalize")) {
            if (player.hasPermission("worldedit.region.naturalize")) {
                permission = true;
            }
            if (permission) {
                abort = compareStates(plugin, player, 3, -1, null, fullCommand);
            }
        } else if (cmd.equals("/hollow")) {
            if (player.hasPermission("worldedit.region.hollow")) {
                permission = true;
            }
            if (permission) {
                abort = compareStates(plugin, player, 3, -1, null, fullCommand);
            }
        } else if (cmd.equals("/generate") || cmd.equals("/gen") || cmd.equals("/g")) {
            // These three words check the same node as /regen further down and snapshot the
            // selection the same way.
            if (player.hasPermission("worldedit.regen")) {
                permission = true;
            }
            if (permission) {
                abort = compareStates(plugin, player, 3, -1, null, fullCommand);
            }
        } else if (cmd.equals("/cut")) {
            if (player.hasPermission("worldedit.clipboard.cut")) {
                permission = true;
            }
            if (permission) {
                abort = compareStates(plugin, player, 3, -1, null, fullCommand);
            }
        } else if (cmd.equals("/set")) {
            if (player.hasPermission("worldedit.region.set")) {
                permission = true;
            }
            if (permission) {
                abort = compareStates(plugin, player, 3, -1, null, fullCommand);
            }            
        } else if (cmd.equals("/replace") || cmd.equals("/re") || cmd.equals("/rep")) {
            if (player.hasPermission("worldedit.region.replace")) {
                permission = true;
            }
            if (permission) {
                abort = compareStates(plugin, player, 3, -1, null, fullCommand);
            }
        } else if (cmd.equals("/walls")) {
            if (player.hasPermission("worldedit.region.walls")) {
                permission = true;
            }
            if (permission) {
                abort = compareStates(plugin, player, 3, -1, null, fullCommand);
            }
        } else if (cmd.equals("/smooth")) {
            if (player.hasPermission("worldedit.region.smooth")) {
                permission = true;
            }
            if (permission) {
                abort = compareStates(plugin, player, 3, -1, null, fullCommand);
            }
        } else if (cmd.equals("/regen")) {
            if (player.hasPermission("worldedit.regen")) {
                permission = true;
            }
            if (permission) {
                abort = compareStates(plugin, player, 3, -1, null, fullCommand);
            }
        } else if (cmd.equals("/overlay")) {
            // No command-specific node is checked here, so only op or worldedit.* reaches
            // compareStates. Mode 4 pads the selection box by 1 on every side.
            if (permission) {
                abort = compareStates(plugin, player, 4, 1, null, fullCommand);
            }
        } else if (cmd.equals("/move")) {
            // The distance defaults to 1. An argument containing any non-digit makes rad empty,
            // and then nothing is snapshotted. Mode 5 pads the selection box by the distance on
            // every side.
            String rad = "";
            // The node is checked before the distance is parsed, so permission does not depend on
            // the argument.
            if (player.hasPermission("worldedit.region.move")) {
                permission = true;
            }
            boolean customheight = false; 
            rad = "1";
            if (split.length > 1) {
                rad = split[1].trim().toLowerCase();
                // Stripping non-digits and comparing with the original rejects signs and decimals
                // too. For example "-3" strips to "3", which differs from "-3", so rad becomes
                // empty.
                String rad2 = rad.replaceAll("[^0-9]", "");
                if (!(rad.equals(rad2))) {
                    rad = "";
                }
                else {
                    rad = rad2;
                }
            }
            // Nine digits is at most 999,999,999, which fits in an int, so Integer.parseInt cannot
            // overflow on the truncated string.
            if (rad.length() > 9) {
                rad = rad.substring(0, 9);
            }
            if (rad.length() > 0 && permission) {
                // rad is one to nine digits at this point, so parseInt cannot throw. For example
                // "/move 3" on a selection with minimum x 10 and width 5 snapshots x 7 to 18.
                abort = compareStates(plugin, player, 5, Integer.parseInt(rad), null, fullCommand);
            }
            // This command never sets a height, so any height left by an earlier command is
            // removed. Otherwise compareStates would read it for the next radius-based snapshot.
            if (!customheight && CoreProtect.brush_height.get(player.getName()) != null) { CoreProtect.brush_height.remove(player.getName()); }
        } else if (cmd.equals("/stack")) {
            // Mode 6 multiplies the count by the largest selection dimension. For example, count 3
            // on a 5x2x4 selection gives 3*5 = 15 of padding on every side.
            String rad = "";
            // The stack node is checked before the count is parsed, like the move node above.
            if (player.hasPermission("worldedit.region.stack")) {
                permission = true;
            }
            boolean customheight = false; 
            rad = "1";
            if (split.length > 1) {
                // Only the first argument is read as the count; any direction token after it is
                // not parsed here.
                rad = split[1].trim().toLowerCase();
                String rad2 = rad.replaceAll("[^0-9]", "");
                if (!(rad.equals(rad2))) {
                    rad = "";
                }
                else {
                    rad = rad2;
                }
            }
            if (rad.length() > 9) {
                rad = rad.substring(0, 9);
            }
            if (rad.length() > 0 && permission) {
                // The raw count is passed, not the padding; compareStates multiplies it by the
                // selection's largest side once it has the region.
                abort = compareStates(plugin, player, 6, Integer.parseInt(rad), null, fullCommand);
            }
            if (!customheight && CoreProtect.brush_height.get(player.getName()) != null) { CoreProtect.brush_height.remove(player.getName()); }
        } else if (cmd.equals("brush") || cmd.equals("/brush") || cmd.equals("br") || cmd.equals("/br")) {
            // Only records a cylinder brush height and never calls compareStates. The brush tool
            // itself is snapshotted later through the tool modes.
            boolean customheight = false;
            // At least five tokens are needed. For example "/br cylinder stone 3 5" has length 5,
            // and the height is read from split[4] as 5.
            if (split.length > 4) {
                String cmd2 = split[1].trim().toLowerCase();
                if (cmd2.equals("cylinder")) {
                    String cmd3 = split[2].trim().toLowerCase();
                    // The height is the fifth token, or the sixth when "-h" comes first.
                    // Non-digits are stripped rather than rejected, so "5x" is read as 5.
                    int minl = 4;
                    if (cmd3.equals("-h")) {
                        minl = 5;
                    }
                    if (split.length > minl) {
                        // With "-h" the tokens shift by one, so "/br cylinder -h stone 3 5" reads
                        // the height from split[5].
                        String height = split[minl].trim().toLowerCase();
                        height = height.replaceAll("[^0-9]", "");
                        if (height.length() > 9) {
                            height = height.substring(0, 9);
                        }
                        if (height.length() > 0) {
                            // This height outlives the command. Later tool snapshots (mode 1) and
                            // radius snapshots read it as their vertical extent until another
                            // command replaces or removes it.
                            CoreProtect.brush_height.put(player.getName(), Integer.parseInt(height));
                            customheight = true;
                        }
                    }
                }
            }
            // Any brush command without a usable cylinder height removes the stored one, so a
            // brush set later does not inherit a cylinder height.
            if (!customheight && CoreProtect.brush_height.get(player.getName()) != null) { CoreProtect.brush_height.remove(player.getName()); }
        } else if (cmd.equals("/hcyl") || cmd.equals("/cyl")) {
            boolean customheight = false; 
            // The node is checked even when the radius argument turns out unusable; compareStates
            // is then simply not called.
            if (player.hasPermission("worldedit.generation.cylinder")) {
                permission = true;
            }
            if (split.length > 2) {
                // The radius is split[2]. A comma form keeps its largest part that is all digits,
                // so "3,7" gives radius 7.
                String rad = split[2].trim().toLowerCase();
                // Without a comma, the radius token must be all digits or rad becomes empty.
                if (!(rad.indexOf(",") > -1)) {
                    String rad2 = rad.replaceAll("[^0-9]", "");
                    if (!(rad.equals(rad2))) {
                        rad = "";
                    }
                    else {
                        rad = rad2;
                    }
                }
                else {
                    // max starts below zero so that a part of "0" can still be chosen as the
                    // radius.
                    int max = -1;
                    String[] parts = rad.split(",");
                    rad = "";
                    for (String item : parts) {
                        // Parts with signs or letters are skipped. For "-2,5", "-2" strips to "2",
                        // which differs, and "5" is kept. When no part qualifies, rad stays empty
                        // and nothing is snapshotted.
                        String digits = item.replaceAll("[^0-9]","");
                        // Cutting digits before the equality test below means a part longer than
                        // nine digits never equals its item and is skipped.
                        if (digits.length() > 9) {
                            digits = digits.substring(0, 9);
                        }
                        if (digits.length() > 0) {
                            if (digits.equals(item)) {
                                int value = Integer.parseInt(digits);
                                if (value > max) {
                                    max = value;
                                    rad = digits;
                                }
                            }
                        }
                    }
                }
                // Radius is capped at 9 digits here as well, so parseInt fits in an int.
                if (rad.length() > 9) {
                    rad = rad.substring(0, 9);
                }
                // Heights are stored only after a usable radius is found, so a bad radius never
                // leaves a height behind.
                if (rad.length() > 0) {
                    // split[3] is read as the cylinder height.
                    if (split.length > 3) {
                        String h = split[3].trim().toLowerCase();
                        String h2 = h.replaceAll("[^0-9]", "");
                        // h is cut after h2 was built from the full token. So only an all-digit
                        // height of at most 9 characters is stored.
                        if (h.length() > 9) {
                            h = h.substring(0, 9);
                        }
                        // A height token like "4b" strips to "4", fails the equality test and
                        // stores nothing, so the vertical extent falls back to the radius.
                        if (h2.length() > 0) {
                            if (h.equals(h2)) {
                                CoreProtect.brush_height.put(player.getName(), Integer.parseInt(h));
                                customheight = true;
                            }
                        }
                    }
                    else {
                        // With no height argument, 0 is stored, so the snapshot covers only ty-1
                        // to ty+1 vertically.
                        CoreProtect.brush_height.put(player.getName(), 0);
                        customheight = true;
                    }
                    if (permission) {
                        // Mode 0 centres the box on the player, since no location is passed. For
                        // example radius 5 and height 3 at y 70 give x from tx-6 to tx+6 and y
                        // from 66 to 74.
                        abort = compareStates(plugin, player, 0, Integer.parseInt(rad), null, fullCommand);
                    }
                    // The height serves this command's snapshot only; a brush or pickaxe used later must not read it.
                    CoreProtect.brush_height.remove(player.getName());
                }
            }
            // Only reaches a stored height when the radius was unusable or missing, because the
            // parsed path already removed it.
            if (!customheight && CoreProtect.brush_height.get(player.getName()) != null) { CoreProtect.brush_height.remove(player.getName()); }
        } else if (cmd.equals("/sphere") || cmd.equals("/hsphere")) {
            boolean customheight = false;
            if (player.hasPermission("worldedit.generation.sphere")) {
                permission = true;
            }
            if (split.length > 2) {
                // Sphere radius is split[2], parsed with the same comma rule as the cylinder: the
                // largest all-digit part wins.
                String rad = split[2].trim().toLowerCase();
                if (!(rad.indexOf(",") > -1)) {
                    String rad2 = rad.replaceAll("[^0-9]", "");
                    if (!(rad.equals(rad2))) {
                        rad = "";
                    }
                    else {
                        rad = rad2;
                    }
                }
                else {
                    int max = -1;
                    String[] parts = rad.split(",");
                    rad = "";
                    for (String item : parts) {
                        String digits = item.replaceAll("[^0-9]","");
                        if (digits.length() > 9) {
                            digits = digits.substring(0, 9);
                        }
                        if (digits.length() > 0) {
                            if (digits.equals(item)) {
                                int value = Integer.parseInt(digits);
                                if (value > max) {
                                    max = value;
                                    rad = digits;
                                }
                            }
                        }
                    }
                }
                if (rad.length() > 9) {
                    rad = rad.substring(0, 9);
                }
                if (rad.length() > 0) {
                    if (split.length > 3) {
                        String h = split[3].trim().toLowerCase();
                        // "yes" as the fourth token stores a height of twice the radius. For
                        // example, radius 5 gives height 10, so the snapshot spans ty-11 to ty+11.
                        // Without it, the vertical extent follows the radius.
                        if (h.equals("yes")) {
                            // rad has at most nine digits, so doubling reaches at most
                            // 1,999,999,998, which still fits in an int.
                            int h2 = (Integer.parseInt(rad) * 2);                        
                            CoreProtect.brush_height.put(player.getName(), h2);
                            customheight = true;
                        }
                    }
                    // Mode 0 checks the radius against WorldEdit's maximum, so a sphere larger
                    // than that is not snapshotted.
                    if (permission) {
                        abort = compareStates(plugin, player, 0, Integer.parseInt(rad), null, fullCommand);
                    }
                    // The height serves this command's snapshot only; a brush or pickaxe used later must not read it.
                    CoreProtect.brush_height.remove(player.getName());
                }
            }
            // As in the cylinder branch, this only finds a height when no usable radius was
            // parsed.
            if (!customheight && CoreProtect.brush_height.get(player.getName()) != null) { CoreProtect.brush_height.remove(player.getName()); }
        } else if (cmd.equals("/pyramid") || cmd.equals("/hpyramid")) {
            boolean customheight = false;
            if (player.hasPermission("worldedit.generation.pyramid")) {
                permission = true;
            }
            // Fewer than three tokens means no size, so the whole branch only clears any stored
            // height.
            if (split.length > 2) {
                // Pyramid size is split[2]. It must be all digits, or nothing is snapshotted.
                String rad = split[2].trim().toLowerCase();
                String rad2 = rad.replaceAll("[^0-9]", "");
                if (!(rad.equals(rad2))) {
                    rad = "";
                }
                else {
                    rad = rad2;
                }
                if (rad.length() > 9) {
                    rad = rad.substring(0, 9);
                }
                // A size of 4, with no stored height, gives a cube from tx-5 to tx+5 on each axis,
                // 11 blocks per side.
                if (rad.length() > 0 && permission) {
                    abort = compareStates(plugin, player, 0, Integer.parseInt(rad), null, fullCommand);
                }
            }
            // Removes a height left by an earlier brush command after the snapshot, not before, so
            // the pyramid snapshot still uses such a height.
            if (!customheight && CoreProtect.brush_height.get(player.getName()) != null) { CoreProtect.brush_height.remove(player.getName()); }
        } else if (cmd.equals("forestgen") || cmd.equals("pumpkins") || cmd.equals("snow") || cmd.equals("thaw") || cmd.equals("/forestgen") || cmd.equals("/pumpkins") || cmd.equals("/snow") || cmd.equals("/thaw") || cmd.equals("ex") || cmd.equals("/ex") || cmd.equals("ext") || cmd.equals("/ext") || cmd.equals("extinguish") || cmd.equals("/extinguish")) {
            // All these aliases share one parser. Only the permission node depends on which name
            // was typed.
            if (cmd.equals("forestgen") || cmd.equals("/forestgen")) {
                // Each alias group checks only its own node; a name outside these groups never
                // reaches this branch.
                if (player.hasPermission("worldedit.generation.forest")) {
                    permission = true;
                }
            }
            else if (cmd.equals("pumpkins") || cmd.equals("/pumpkins")) {
                if (player.hasPermission("worldedit.generation.pumpkins")) {
                    permission = true;
                }
            }
            else if (cmd.equals("snow") || cmd.equals("/snow")) {
                if (player.hasPermission("worldedit.snow")) {
                    permission = true;
                }
            }
            else if (cmd.equals("thaw") || cmd.equals("/thaw")) {
                if (player.hasPermission("worldedit.thaw")) {
                    permission = true;
                }
            }
            else if (cmd.equals("ex") || cmd.equals("/ex") || cmd.equals("ext") || cmd.equals("/ext")|| cmd.equals("extinguish") || cmd.equals("/extinguish")) {
                if (player.hasPermission("worldedit.extinguish")) {
                    permission = true;
                }
            }
            boolean customheight = false;
            // With no argument, radius 10 is used. An argument with any non-digit skips the
            // snapshot.
            String rad = "10";
            // For example "/snow 5" gives radius 5, a box from tx-6 to tx+6, while "/snow" alone
            // uses 10, which is 23 blocks per side.
            if (split.length > 1) {
                rad = split[1].trim().toLowerCase();
                String rad2 = rad.replaceAll("[^0-9]", "");
                if (!(rad.equals(rad2))) {
                    rad = "";
                }
                else {
                    rad = rad2;
                }
            }
            if (rad.length() > 9) {
                rad = rad.substring(0, 9);
            }
            // A radius over WorldEdit's maximum is dropped inside compareStates, not here.
            if (rad.length() > 0 && permission) {
                abort = compareStates(plugin, player, 0, Integer.parseInt(rad), null, fullCommand);
            }
            if (!customheight && CoreProtect.brush_height.get(player.getName()) != null) { CoreProtect.brush_height.remove(player.getName()); }            
        } else if (cmd.equals("/fill")) {
            boolean customheight = false;
            if (player.hasPermission("worldedit.fill")) {
                permission = true;
            }
            // The block type sits in split[1], so the radius needs at least three tokens.
            if (split.length > 2) {
                // The radius is split[2] and the depth in split[3] is stored as the height. With
                // no depth, height 0 keeps the box to ty-1 to ty+1.
                String rad = split[2].trim().toLowerCase();
                String rad2 = rad.replaceAll("[^0-9]", "");
                if (!(rad.equals(rad2))) {
                    rad = "";
                }
                else {
                    rad = rad2;
                }
                if (rad.length() > 9) {
                    rad = rad.substring(0, 9);
                }
                // A height is only considered once the radius is usable.
                if (rad.length() > 0) {
                    if (split.length > 3) {
                        String h = split[3].trim().toLowerCase();
                        String h2 = h.replaceAll("[^0-9]", "");
                        if (h.length() > 9) {
                            h = h.substring(0, 9);
                        }
                        if (h2.length() > 0) {
                            if (h.equals(h2)) {
                                CoreProtect.brush_height.put(player.getName(), Integer.parseInt(h));
                                customheight = true;
                            }
                        }
                    }
                    else {
                        // Height 0 limits the snapshot to three layers around the player's feet,
                        // ty-1 to ty+1.
                        CoreProtect.brush_height.put(player.getName(), 0);
                        customheight = true;
                    }
                    if (permission) {
                        // For example "/fill water 4 2" at y 64 gives x from tx-5 to tx+5 and y
                        // from 61 to 67.
                        abort = compareStates(plugin, player, 0, Integer.parseInt(rad), null, fullCommand);
                    }
                    // The height serves this command's snapshot only; a brush or pickaxe used later must not read it.
                    CoreProtect.brush_height.remove(player.getName());
                }
            }
            if (!customheight && CoreProtect.brush_height.get(player.getName()) != null) { CoreProtect.brush_height.remove(player.getName()); }
        } else if (cmd.equals("/fillr")) {
            boolean customheight = false;
            if (player.hasPermission("worldedit.fill.recursive")) {
                permission = true;
            }
            // As in /fill, split[1] is the block and split[2] the radius.
            if (split.length > 2) {
                // Recursive fill stores no height, so the vertical extent follows the radius.
                String rad = split[2].trim().toLowerCase();
                String rad2 = rad.replaceAll("[^0-9]", "");
                if (!(rad.equals(rad2))) {
                    rad = "";
                }
                else {
                    rad = rad2;
                }
                if (rad.length() > 9) {
                    rad = rad.substring(0, 9);
                }
                // With no stored height, radius 6 gives y from ty-7 to ty+7.
                if (rad.length() > 0 && permission) {
                    abort = compareStates(plugin, player, 0, Integer.parseInt(rad), null, fullCommand);
                }
            }
            if (!customheight && CoreProtect.brush_height.get(player.getName()) != null) { CoreProtect.brush_height.remove(player.getName()); }
        } else if (cmd.equals("/drain")) {
            boolean customheight = false;
            if (player.hasPermission("worldedit.drain")) {
                permission = true;
            }
            // The radius is split[1] here, not split[2].
            if (split.length > 1) {
                // The radius is required here; with no argument, compareStates is not called.
                String rad = split[1].trim().toLowerCase();
                String rad2 = rad.replaceAll("[^0-9]", "");
                if (!(rad.equals(rad2))) {
                    rad = "";
                }
                else {
                    rad = rad2;
                }
                if (rad.length() > 9) {
                    rad = rad.substring(0, 9);
                }
                if (rad.length() > 0 && permission) {
                    abort = compareStates(plugin, player, 0, Integer.parseInt(rad), null, fullCommand);
                }
                // The height cleanup sits inside the argument check, so a bare "/drain" leaves any
                // stored height as it was.
                if (!customheight && CoreProtect.brush_height.get(player.getName()) != null) { CoreProtect.brush_height.remove(player.getName()); }
            }
        } else if (cmd.equals("fixwater") || cmd.equals("/fixwater")) {
            boolean customheight = false;
            if (player.hasPermission("worldedit.fixwater")) {
                permission = true;
            }
            // Parsed exactly like /drain: the radius in split[1] is required and must be all
            // digits.
            if (split.length > 1) {
                String rad = split[1].trim().toLowerCase();
                String rad2 = rad.replaceAll("[^0-9]", "");
                if (!(rad.equals(rad2))) {
                    rad = "";
                }
                else {
                    rad = rad2;
                }
                if (rad.length() > 9) {
                    rad = rad.substring(0, 9);
                }
                if (rad.length() > 0 && permission) {
                    abort = compareStates(plugin, player, 0, Integer.parseInt(rad), null, fullCommand);
                }
                // Like /drain, the cleanup only runs when a radius argument was given.
                if (!customheight && CoreProtect.brush_height.get(player.getName()) != null) { CoreProtect.brush_height.remove(player.getName()); }
            }
        } else if (cmd.equals("fixlava") || cmd.equals("/fixlava")) {
            boolean customheight = false;
            if (player.hasPermission("worldedit.fixlava")) {
                permission = true;
            }
            if (split.length > 1) {
                // Same parsing as /fixwater; only the permission node differs.
                String rad = split[1].trim().toLowerCase();
                String rad2 = rad.replaceAll("[^0-9]", "");
                if (!(rad.equals(rad2))) {
                    rad = "";
                }
                else {
                    rad = rad2;
                }
                if (rad.length() > 9) {
                    rad = rad.substring(0, 9);
                }
                if (rad.length() > 0 && permission) {
                    abort = compareStates(plugin, player, 0, Integer.parseInt(rad), null, fullCommand);
                }
                if (!customheight && CoreProtect.brush_height.get(player.getName()) != null) { CoreProtect.brush_height.remove(player.getName()); }
            }
        } else if (cmd.equals("replacenear") || cmd.equals("/replacenear")) {
            boolean customheight = false;
            if (player.hasPermission("worldedit.replacenear")) {
                permission = true;
            }
            // For example "/replacenear 8 stone air" has four tokens and reads 8 from split[1].
            if (split.length > 3) {
                // split[1] is the size unless it is the "-h" flag; then split[2] is used. At least
                // four tokens are needed.
                String rad = split[1].trim().toLowerCase();
                // With the flag, "/replacenear -h 8 stone air" reads 8 from split[2].
                if (rad.equals("-h")) {
                    rad = split[2].trim().toLowerCase();
                }
                // A size such as "8.5" strips to "85", differs from the token and skips the
                // snapshot.
                String rad2 = rad.replaceAll("[^0-9]", "");
                if (!(rad.equals(rad2))) {
                    rad = "";
                }
                else {
                    rad = rad2;
                }
                if (rad.length() > 9) {
                    rad = rad.substring(0, 9);
                }
                // No height is stored here, so the vertical extent follows the radius unless an
                // earlier brush height is still present.
                if (rad.length() > 0 && permission) {
                    abort = compareStates(plugin, player, 0, Integer.parseInt(rad), null, fullCommand);
                }
                if (!customheight && CoreProtect.brush_height.get(player.getName()) != null) { CoreProtect.brush_height.remove(player.getName()); }
            }
        } else if (cmd.equals("removeabove") || cmd.equals("/removeabove")) {
            boolean customheight = false;
            if (player.hasPermission("worldedit.removeabove")) {
                permission = true;
            }
            String rad = "";
            // The size is split[1]; the height, if any, is split[2].
            if (split.length > 1) {
                rad = split[1].trim().toLowerCase();
                String rad2 = rad.replaceAll("[^0-9]", "");
                if (!(rad.equals(rad2))) {
                    rad = "";
                }
                else {
                    rad = rad2;
                }
            }
            if (rad.length() > 9) {
                rad = rad.substring(0, 9);
            }
            // A missing or non-numeric size becomes radius 0 rather than skipping the snapshot.
            if (rad.length() < 1) {
                rad = "0";
            }
            // A height is read whether or not the size was usable, since the size already defaults
            // to 0.
            if (split.length > 2) {
                String h = split[2].trim().toLowerCase();
                String h2 = h.replaceAll("[^0-9]", "");
                if (h.length() > 9) {
                    h = h.substring(0, 9);
                }
                if (h2.length() > 0) {
                    if (h.equals(h2)) {
                        // For example "/removeabove 2 10" at y 64 gives x from tx-3 to tx+3 and y
                        // from 53 to 75.
                        CoreProtect.brush_height.put(player.getName(), Integer.parseInt(h));
                        customheight = true;
                    }
                }
            }
            else {
                // With no height argument, 255 is stored, so the box spans ty-256 to ty+256 before
                // clamping. At ty 64 that clamps to y 0 to 256.
                CoreProtect.brush_height.put(player.getName(), 255);
                customheight = true;
            }
            if (permission) {
                // Radius 0 still gives a three-block footprint, tx-1 to tx+1, because the box
                // always adds one.
                abort = compareStates(plugin, player, 0, Integer.parseInt(rad), null, fullCommand);
            }
            // The height serves this command's snapshot only; a brush or pickaxe used later must not read it.
            CoreProtect.brush_height.remove(player.getName());
            if (!customheight && CoreProtect.brush_height.get(player.getName()) != null) { CoreProtect.brush_height.remove(player.getName()); }            
        } else if (cmd.equals("removebelow") || cmd.equals("/removebelow")) {
            // Parsed like removeabove, including the stored 255 when no height is given, so the
            // box is symmetric around ty either way.
            boolean customheight = false;
            if (player.hasPermission("worldedit.removebelow")) {
                permission = true;
            }
            String rad = "";
            if (split.length > 1) {
                rad = split[1].trim().toLowerCase();
                String rad2 = rad.replaceAll("[^0-9]", "");
                if (!(rad.equals(rad2))) {
                    rad = "";
                }
                else {
                    rad = rad2;
                }
            }
            if (rad.length() > 9) {
                rad = rad.substring(0, 9);
            }
            // Missing or non-numeric sizes become 0 here too, so this command always reaches
            // compareStates when permitted.
            if (rad.length() < 1) {
                rad = "0";
            }
            if (split.length > 2) {
                String h = split[2].trim().toLowerCase();
                String h2 = h.replaceAll("[^0-9]", "");
                if (h.length() > 9) {
                    h = h.substring(0, 9);
                }
                if (h2.length() > 0) {
                    if (h.equals(h2)) {
                        CoreProtect.brush_height.put(player.getName(), Integer.parseInt(h));
                        customheight = true;
                    }
                }
            }
            else {
                // Height 255 spans ty-256 to ty+256 before the y range is clamped.
                CoreProtect.brush_height.put(player.getName(), 255);
                customheight = true;
            }
            if (permission) {
                // Mode 0 still checks radius 0 against the maximum, which it passes.
                abort = compareStates(plugin, player, 0, Integer.parseInt(rad), null, fullCommand);
            }
            // The height serves this command's snapshot only; a brush or pickaxe used later must not read it.
            CoreProtect.brush_height.remove(player.getName());
            if (!customheight && CoreProtect.brush_height.get(player.getName()) != null) { CoreProtect.brush_height.remove(player.getName()); }                        
        } else if (cmd.equals("removenear") || cmd.equals("/removenear")) {
            boolean customheight = false;
            if (player.hasPermission("worldedit.removenear")) {
                permission = true;
            }
            // Radius 50 is the default, but compareStates runs only when at least a block argument
            // (split[1]) was given.
            String rad = "50";
            // The radius is the third token, after the block in split[1].
            if (split.length > 2) {
                rad = split[2].trim().toLowerCase();
                String rad2 = rad.replaceAll("[^0-9]", "");
                if (!(rad.equals(rad2))) {
                    rad = "";
                }
                else {
                    rad = rad2;
                }
            }
            if (rad.length() > 9) {
                rad = rad.substring(0, 9);
            }
            // For example "/removenear stone" keeps radius 50, which gives 103 blocks per side
            // before clamping, unless WorldEdit's maximum rejects it.
            if (rad.length() > 0 && split.length > 1 && permission) {
                abort = compareStates(plugin, player, 0, Integer.parseInt(rad), null, fullCommand);
            }
            if (!customheight && CoreProtect.brush_height.get(player.getName()) != null) {
                CoreProtect.brush_height.remove(player.getName());
            }
        } else if ((cmd.equals("sp") || cmd.equals("/sp") || cmd.equals("superpickaxe") || cmd.equals("/superpickaxe") || cmd.equals("pickaxe") || cmd.equals("/pickaxe")) && split.length > 1) {
            // Only records the super-pickaxe radius that mode 10 reads later. It never snapshots,
            // so this branch returns false.
            String cmd2 = split[1].trim().toLowerCase();
            // "single" stores 0, so a mode 10 snapshot covers a 3x3x3 box around the target.
            if (cmd2.equals("single")) {
                CoreProtect.pickaxe_radius.put(player.getName(), 0);
            }
            else if ((cmd2.equals("area") || cmd2.equals("recur")) && split.length > 2) {
                // Only area and recur read a radius; other mode names leave pickaxe_radius as it
                // was.
                String cmd3 = split[2].trim().toLowerCase();
                String radius = cmd3;
                // radius keeps the original token, so the equality test below can tell whether any
                // character was stripped.
                cmd3 = cmd3.replaceAll("[^0-9]","");
                
                if (cmd3.length() > 9) {
                    cmd3 = cmd3.substring(0, 9);
                }
                if (cmd3.length() > 0) {
                    // The radius is stored only when the token is all digits and at most 9
                    // characters long. Otherwise the previous value stays.
                    if (cmd3.equals(radius)) {
                        // For example "/sp area 2" stores 2, so a later mode 10 snapshot covers a
                        // 7x7x7 box around the target block.
                        CoreProtect.pickaxe_radius.put(player.getName(), Integer.parseInt(cmd3));
                    }
                }
            }
        }
        
        // Every branch that does not snapshot, and every snapshot that finishes, returns false
        // here.
        return abort;
    }
    
    // Snapshots the block states in the area a WorldEdit action may touch, then
    // hands them to a background thread that logs what changed afterwards.
    @SuppressWarnings("deprecation")
    public static boolean compareStates(Plugin pl, final Player player, int mode, int radius, Location lo, final String command) {
        // Modes: 0 is radius around the player and is limit-checked; 1 and 11 use the tool in
        // hand, and 11 never snapshots. 2 is the clipboard, 3 is each selection block, 4/5/6 are
        // the padded selection box, and 10 is the super pickaxe. Any exception is printed and
        // false is returned.
        try {
            // When WorldEdit is not loaded, wep is null, the next call throws, and the outer catch
            // prints the trace and returns false.
            WorldEditPlugin wep = WorldEdit.getWorldEdit(player.getServer());
            BukkitPlayer localPlayer = wep.wrapPlayer(player);            
            // The session holds the player's bound tools, clipboard, selection and super-pickaxe
            // state that the modes below read.
            LocalSession ls = wep.getSession(player);
            // The selection is later fetched for this world, while blocks are read from the
            // player's current world.
            LocalWorld lw = ls.getSelectionWorld();
            // The player's own position is the centre for mode 0; tool and pickaxe modes may
            // replace it with a target block.
            Location location = player.getLocation();
            CuboidClipboard clipboard = null;
            Region region = null;
            // Stays 0 unless the mode finds what it needs (tool, clipboard, selection or radius).
            // With 0, no snapshot is taken.
            int valid = 0;
            // -1 means unset. Only TreePlanter sets up, and down is never set in this method.
            int up = -1;
            int down = -1;
            
            if (mode == 1 || mode == 11) {
                // Tools are bound per item id, so the id of the held item selects the tool.
                int handid = player.getItemInHand().getTypeId();
                // A missing tool, or one the player may not use, leaves valid at 0 and skips the
                // snapshot.
                Tool tool = ls.getTool(handid);
                if (tool != null && tool.canUse(localPlayer)) {                    
                    // Tree planting gets a fixed radius of 8 and extends 40 blocks above the
                    // target instead of radius+1.
                    if (tool instanceof TreePlanter) {
                        // With radius 8, x and z run from 9 below to 9 above the target, and y
                        // from ty-9 to ty+40 unless a stored height changes the bottom.
                        valid = 1;
                        up = 40;
                        radius = 8;
                        if (lo != null) {
                            location = lo;
                        }
                        else {
                            // Without a given location, the block looked at within 10 blocks is
                            // used. If there is none, the player's own location stays.
                            Block target = player.getTargetBlock(null, 10);
                            // When no block is targeted, the player's own location remains the
                            // centre.
                            if (target != null) {
                                location = target.getLocation();
                            }
                        }
                    }
                    
                    else if (tool instanceof FloatingTreeRemover) {
                        // Radius 50 gives a box 103 blocks wide on x and z, before the y clamp.
                        valid = 1;
                        radius = 50;
                        if (lo != null) {
                            location = lo;
                        }
                        else {
                            Block target = player.getTargetBlock(null, 10);
                            if (target != null) {
                                location = target.getLocation();
                            }
                        }
                    }
                    else if (tool instanceof BlockReplacer) {
                        // BlockReplacer keeps the caller's radius, so the box size depends on what
                        // the caller passed.
                        valid = 1;
                        if (lo != null) {
                            location = lo;
                        }
                        else {
                            Block target = player.getTargetBlock(null, 10);
                            if (target != null) {
                                location = target.getLocation();
                            }
                        }
                    }
                    else if (tool instanceof LongRangeBuildTool) {
                        valid = 1;
                        // Forcing mode 1 here lets a mode-11 call with this tool pass the mode-11
                        // check below and be snapshotted.
                        mode = 1;
                        LongRangeBuildTool brush = (LongRangeBuildTool) tool;
                        // The tool's own range is used instead of 10, so a distant block can be
                        // the centre.
                        int range = brush.getRange();
                        // The target is not null-checked here; if it is null, the outer catch
                        // reports the failure and no snapshot is taken.
                        Block target = player.getTargetBlock(null, range);
                        location = target.getLocation();
                    }
                    else {
                        valid = 1;
                        // Any other tool is treated as a brush. Its size is truncated to an int,
                        // so 2.5 becomes radius 2.
                        BrushTool brush = ls.getBrushTool(handid);
                        radius = (int) (brush.getSize());
                        // The brush range decides how far the target block may be.
                        int range = brush.getRange();
                        Block target = player.getTargetBlock(null, range);
                        location = target.getLocation();
                    }
                }
            }
            else if (mode == 2) {
                try {
                    // An empty clipboard throws, and the catch leaves valid at 0.
                    clipboard = ls.getClipboard();
                    if (clipboard != null) {
                        valid = 1;
                    }
                }
                catch (EmptyClipboardException e) {
                }
            }
            else if (mode == 10) {
                // A session without a super pickaxe leaves bt null, and the snapshot is skipped.
                BlockTool bt = ls.getSuperPickaxe();
                // Counts only when the super pickaxe is enabled and a pickaxe is held. A recorded
                // pickaxe radius replaces the caller's radius.
                if (bt != null && bt.canUse(localPlayer) && ls.hasSuperPickAxe() && localPlayer.isHoldingPickAxe()) {
                    valid = 1;
                    // Without a recorded radius, the caller's radius is kept.
                    if (CoreProtect.pickaxe_radius.get(player.getName()) != null) {
                        final int pickaxe_radius = CoreProtect.pickaxe_radius.get(player.getName());
                        radius = pickaxe_radius;
                    }
                    if (lo != null) {
                        location = lo;
                    }
                    else {
                        Block target = player.getTargetBlock(null, 10);
                        if (target != null) {
                            location = target.getLocation();
                        }
                    }
                }
            }
            else if (mode > 2) {
                try {
                    // A selection missing a corner throws, and the catch leaves valid at 0.
                    region = ls.getSelection(lw);
                    if (region != null) {
                        valid = 1;
                    }
                }
                catch (IncompleteRegionException e) {
                }
            }
            else if (radius > -1) {
                // For mode 0, a negative radius means no size was given, so nothing is
                // snapshotted.
                valid = 1;
            }
            
            // Only radius mode is held to WorldEdit's maximum. A radius over it is skipped,
            // matching the command WorldEdit itself refuses.
            if (mode == 0) {
                try {
                    // WorldEdit throws MaxRadiusException when the radius exceeds its configured
                    // maximum.
                    wep.getWorldEdit().checkMaxRadius(radius);
                }
                catch (MaxRadiusException e) {
                    valid = 0;
                }                
            }
            
            // Mode 11 runs the tool lookup but never snapshots, unless the long-range branch above
            // switched it to mode 1.
            if (mode == 11) {
                valid = 0;
            }
            
            if (valid == 1) {
                // Filled on this thread, then handed whole to the comparison thread below.
                final List<BlockState> nb = new ArrayList<BlockState>();
                final Player p = player;
                // Whole seconds since the epoch, used for the 30-second cutoff below.
                final int time_start = (int) (System.currentTimeMillis() / 1000L);
                // Mode 3 follows the region's own shape. Every other mode scans a cuboid box.
                if (mode == 3) {
                    // The region's own iterator decides which blocks are visited, so no padding is
                    // added in this mode.
                    Iterator<BlockVector> rIter = region.iterator();
                    while (rIter.hasNext()) {
                        BlockVector v1 = rIter.next();
                        int x = v1.getBlockX();
                        int y = v1.getBlockY();
                        int z = v1.getBlockZ();
                        // The coordinates come from the selection, but the block is looked up in
                        // the player's current world.
                        Block block = player.getWorld().getBlockAt(x, y, z);
                        // The chunk is loaded first, so getState reads the real block.
                        if (!block.getChunk().isLoaded()) {
                            block.getWorld().loadChunk(block.getChunk());
                        }
                        // The type id decides both the sign check and the container check below.
                        int bt = block.getTypeId();
                        if (CoreProtect.sign_text == 1) {
                            // These ids are read as signs. The four lines are copied now, so the
                            // logging thread records the text from before the edit.
                            if (bt == 63 || bt == 68) {
                                try {
                                    Sign sign = (Sign) block.getState();
                                    final String line1 = sign.getLine(0);
                                    final String line2 = sign.getLine(1);
                                    final String line3 = sign.getLine(2);
                                    final String line4 = sign.getLine(3);
                                    final Block blocksign = block;
                                    // checkWorld is given the world name on this thread before the
                                    // logging thread starts.
                                    Functions.checkWorld(block.getWorld().getName());
    
                                    // A local class lets the thread capture the final copies of
                                    // the lines and the block.
                                    class BasicThread implements Runnable {
                                        public void run() {
                                            Functions.sign_text(p.getName(), blocksign, line1, line2, line3, line4, 1);
                                        }
                                    }
                                    Runnable runnable = new BasicThread();
                                    Thread thread = new Thread(runnable);
                                    // One thread is started for each sign found, so many signs in
                                    // the area start as many threads.
                                    thread.start();
                                } catch (Exception e) {
                                    System.out.println("Error with logging sign text on worldedit 1.");
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (CoreProtect.item_logging == 1) {
                            // Contents are read now on this thread and only logged on a new
                            // thread. The log therefore holds the items present before the edit.
                            if (CoreProtect.containers.contains(bt)) {
                                try {
                                    Object o = null;
                                    // Each container id is cast to its own state type. An id in
                                    // containers that matches none of them leaves o null and is
                                    // skipped.
                                    if (bt == 23) {
                                        // Each cast matches the state type for that id, so
                                        // getState is expected to return that type; a mismatch is
                                        // caught below and printed.
                                        Dispenser chest = (Dispenser) block.getState();
                                        o = chest.getInventory();
                                    }
                                    else {
                                        if (bt == 54) {
                                            Chest chest = (Chest) block.getState();
                                            o = chest.getInventory();
                                        }
                                        else if (bt == 61 || bt == 62) {
                                            Furnace chest = (Furnace) block.getState();
                                            o = chest.getInventory();
                                        }
                                        else if (bt == 117) {
                                            BrewingStand chest = (BrewingStand) block.getState();
                                            o = chest.getInventory();
                                        }
                                    }
                                    if (o != null) {
                                        // get_container_state is called here, so the contents
                                        // captured are those present before the edit.
                                        final ArrayList<ArrayList<Integer>> cv = Functions.get_container_state((Inventory)o);
                                        final Location l = block.getLocation();
                                        Functions.checkWorld(block.getWorld().getName());
                                        class BasicThread implements Runnable {
                                            public void run() {
                                                Functions.log_container_break(p.getName(), l, cv);
                                                // The list is emptied once this thread has logged
                                                // it.
                                                cv.clear();
                                            }
                                        }
                                        Runnable runnable = new BasicThread();
                                        Thread thread = new Thread(runnable);
                                        thread.start();
                                    }
                                } catch (Exception e) {
                                    System.out.println("Error with logging chest items on block break.");
                                    e.printStackTrace();
                                }
                            }
                        }
                        // The plain state is kept for every block, whether or not it is a sign or
                        // container, so the comparison sees all of them.
                        BlockState bs = block.getState();
                        // Blocks are added in visiting order, so the list order follows the region
                        // iterator.
                        nb.add(bs);
                        
                        // Check for runaway process
                        int unixtimestamp = (int) (System.currentTimeMillis() / 1000L);
                        int total_time = unixtimestamp - time_start;
                        
                        // Both times are truncated to whole seconds, so the cutoff fires when the
                        // difference reaches 31, that is after more than 30 real seconds.
                        if (total_time > 30) {
                            System.out.println("------------------------------");
                            System.out.println("[CoreProtect] Server appears to be hanging!");
                            System.out.println("[CoreProtect] Command used by " + player.getName() + ": " + command);
                            System.out.println("[CoreProtect] Gracefully aborting command.");
                            System.out.println("------------------------------");
                            // Returning true drops the partial snapshot, and no comparison thread
                            // is started.
                            return true;
                        }
                    }
                }
                else {
                    // The block coordinates of the chosen centre; mode 2 shifts them by the
                    // clipboard offset below.
                    int tx = location.getBlockX();
                    int ty = location.getBlockY();
                    int tz = location.getBlockZ();            
    
                    // The box reaches radius+1 past the centre. For example, radius 3 at x=100
                    // gives 96 to 104, which is 9 columns.
                    int xmin = tx - (radius + 1);
                    int xmax = tx + (radius + 1);
                    int zmin = tz - (radius + 1);
                    int zmax = tz + (radius + 1);
                    int ymin = ty - (radius + 1);
                    int ymax = ty + (radius + 1);
                    
                    // A stored height replaces the vertical half-extent. For example, height 10 at
                    // ty 64 gives y 53 to 75.
                    if (CoreProtect.brush_height.get(player.getName()) != null) {
                        // The stored height changes only y; x and z still follow the radius.
                        int brush_height = CoreProtect.brush_height.get(player.getName());
                        ymin = ty - (brush_height + 1);
                        ymax = ty + (brush_height + 1);
                    }
                    
                    // Only TreePlanter sets up, which moves the top to ty+40.
                    if (mode == 1) {
                        if (up > -1) {
                            ymax = ty + up;
                        }
                        if (down > -1) {
                            ymin = ty - down;
                        }
                    }
                    
                    // The clipboard box starts at the location plus the clipboard offset, padded
                    // by one. For example, offset x -2 and width 5 at x 100 gives tx 98 and x 97
                    // to 104.
                    if (mode == 2) {
                        Vector v1 = clipboard.getOffset();
                        
                        // Offsets are taken as block coordinates and added to the player's
                        // location.
                        int x1 = v1.getBlockX();
                        int y1 = v1.getBlockY();
                        int z1 = v1.getBlockZ();
                        
                        tx = location.getBlockX() + x1;
                        ty = location.getBlockY() + y1;
                        tz = location.getBlockZ() + z1;
    
                        xmin = tx - 1;
                        // The far sides add size plus one, so the box is width+3 columns wide;
                        // width 5 gives 8.
                        xmax = tx + (clipboard.getWidth() + 1);
                        zmin = tz - 1;
                        zmax = tz + (clipboard.getLength() + 1);
                        ymin = ty - 1;
                        ymax = ty + (clipboard.getHeight() + 1);
                    }
                    else if (mode == 4 || mode == 5 || mode == 6) {
                        // Modes 4 to 6 pad the selection's minimum point and size by radius. This
                        // replaces the radius box and any stored height set above.
                        Vector v1 = region.getMinimumPoint();
                        
                        int x1 = v1.getBlockX();
                        int y1 = v1.getBlockY();
                        int z1 = v1.getBlockZ();
    
                        if (mode == 6) {
                            // The selection's width, length and height give the factor for
                            // stacking.
                            int w = region.getWidth();
                            int l = region.getLength();
                            int h = region.getHeight();
                            
                            int s = w;
                            if (l > s) {
                                s = l;
                            }
                            if (h > s) {
                                s = h;
                            }
                            
                            // Only mode 0 is checked against WorldEdit's maximum, so this product
                            // is used as computed.
                            radius = radius * s;
                        }
                        
                        // For /move 3 with minimum x 10 and width 5, x runs from 7 to 18.
                        xmin = x1 - radius;
                        xmax = x1 + (region.getWidth() + radius);
                        ymin = y1 - radius;
                        ymax = y1 + (region.getHeight() + radius);
                        zmin = z1 - radius;
                        zmax = z1 + (region.getLength() + radius);
                    }
                    // The y range is clamped to 0 to 256. The loops are inclusive, so 256 itself
                    // is visited.
                    if (ymin < 0) {
                        ymin = 0;
                    }
                    if (ymax > 256) {
                        ymax = 256;
                    }
                    
                    // All bounds are inclusive. For radius 3 this is 9*9*9 = 729 states held in
                    // memory until the comparison ends.
                    for (int xi = xmin; xi <= xmax; xi++) {
                        for (int zi = zmin; zi <= zmax; zi++) {
                            for (int yi = ymin; yi <= ymax; yi++) {
                                Block block = player.getWorld().getBlockAt(xi, yi, zi);
                                
                                // The chunk is loaded before the type and state are read, so an
                                // unloaded area still yields its real blocks.
                                if (!block.getWorld().isChunkLoaded(block.getChunk())) {
                                    block.getWorld().loadChunk(block.getChunk());
                                }
                                // Read once per block and reused for the sign and container
                                // checks.
                                int bt = block.getTypeId(); 
                                if (CoreProtect.sign_text == 1) {
                                    if (bt == 63 || bt == 68) {
                                        try {
                                            Sign sign = (Sign) block.getState();
                                            final String line1 = sign.getLine(0);
                                            final String line2 = sign.getLine(1);
                                            final String line3 = sign.getLine(2);
                                            final String line4 = sign.getLine(3);
                                            final Block blocksign = block;
                                            Functions.checkWorld(block.getWorld().getName());
            
                                            class BasicThread implements Runnable {
                                                public void run() {
                                                    Functions.sign_text(p.getName(), blocksign, line1, line2, line3, line4, 1);
                                                }
                                            }
                                            Runnable runnable = new BasicThread();
                                            Thread thread = new Thread(runnable);
                                            thread.start();
                                        } catch (Exception e) {
                                            System.out.println("Error with logging sign text on worldedit 2.");
                                            e.printStackTrace();
                                        }
                                    }
                                }                    
                                if (CoreProtect.item_logging == 1) {
                                    if (CoreProtect.containers.contains(bt)) {
                                        try {
                                            Object o = null;
                                            if (bt == 23) {
                                                Dispenser chest = (Dispenser) block.getState();
                                                o = chest.getInventory();
                                            }
                                            else {
                                                if (bt == 54) {
                                                    Chest chest = (Chest) block.getState();
                                                    o = chest.getInventory();
                                                }
                                                else if (bt == 61 || bt == 62) {
                                                    Furnace chest = (Furnace) block.getState();
                                                    o = chest.getInventory();
                                                }
                                                else if (bt == 117) {
                                                    BrewingStand chest = (BrewingStand) block.getState();
                                                    o = chest.getInventory();
                                                }
                                            }
                                            if (o != null) {
                                                final ArrayList<ArrayList<Integer>> cv = Functions.get_container_state((Inventory)o);
                                                final Location l = block.getLocation();
                                                Functions.checkWorld(block.getWorld().getName());
                                                class BasicThread implements Runnable {
                                                    public void run() {
                                                        Functions.log_container_break(p.getName(), l, cv);
                                                        cv.clear();
                                                    }
                                                }
                                                Runnable runnable = new BasicThread();
                                                Thread thread = new Thread(runnable);
                                                thread.start();
                                            }
                                        } catch (Exception e) {
                                            System.out.println("Error with logging chest items on block break.");
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // Every visited block's state is kept, so the comparison sees the
                                // whole box.
                                BlockState bs = block.getState();
                                nb.add(bs);
                                
                                // Check for runaway process
                                int unixtimestamp = (int) (System.currentTimeMillis() / 1000L);
                                int total_time = unixtimestamp - time_start;
                                
                                // Same cutoff as in the region loop: the partial list is dropped
                                // and the caller gets true.
                                if (total_time > 30) {
                                    System.out.println("------------------------------");
                                    System.out.println("[CoreProtect] Server appears to be hanging!");
                                    System.out.println("[CoreProtect] Command used by " + player.getName() + ": " + command);
                                    System.out.println("[CoreProtect] Gracefully aborting command.");
                                    System.out.println("------------------------------");
                                    return true;
                                }
                            }
                        }
                    }
                }

                // Final copies are needed because they are passed into the comparison Runnable.
                final List<BlockState> blocks = nb;
                final Plugin plu = pl;
                // The comparison thread waits until the main thread turns this flag true. It must
                // be false before the thread starts.
                CoreProtect.thread_monitor.put(p.getName(), false);
                // checkWorld runs with the player's world name before the comparison thread
                // starts, as for each logging thread above.
                Functions.checkWorld(p.getWorld().getName());
                // The thread receives the player, the plugin and the full list of states taken
                // before the edit.
                Runnable runnable = new WorldEditComparisonThread(p, plu, blocks);
                Thread thread = new Thread(runnable);
                // Started after the monitor flag is set, so the thread sees false when it begins.
                thread.start();
            }
        }
        catch (Exception e) {
            // Any failure ends here, with no comparison thread started and false returned.
            e.printStackTrace();
        }
        // False on every path except the 30-second timeout above.
        return false;
    }
	
	/**
	 * A void command parser with the same dispatch idea but no permission checks and no command
	 * text; it calls the five-argument compareStates and returns nothing.
	 */
	public static void worldEditCommands(Plugin plugin, Player player, String[] split) {
		if (split.length < 1) {
			return;
		}
		// The first character is dropped here too, so the same single-slash forms are compared.
		String cmd = split[0].trim().substring(1).toLowerCase();

		if (cmd.equals("/paste")) {
			compareStates(plugin, player, 2, -1, null);
		}
		else if (cmd.equals("/faces") || cmd.equals("/naturalize") || cmd.equals("/hollow") || cmd.equals("/generate") || cmd.equals("/gen") || cmd.equals("/g") || cmd.equals("/cut") || cmd.equals("/set") || cmd.equals("/replace") || cmd.equals("/walls") || cmd.equals("/outline") || cmd.equals("/smooth") || cmd.equals("/regen")) {
			// All thirteen words share mode 3, the whole-selection walk.
			compareStates(plugin, player, 3, -1, null);
		}
		else if (cmd.equals("/overlay")) {
			compareStates(plugin, player, 4, 1, null);
		}
		else if (cmd.equals("/move")) {
			int rad;
			// An int flag: 0 means no height was set by this command, 1 means one was.
			int customheight = 0;
			String rad_parse = "1";
			if (split.length > 1) {
				rad_parse = split[1].trim().toLowerCase();
				String rad_temp = rad_parse.replaceAll("[^0-9]", "");
				
				if (!(rad_parse.equals(rad_temp))) {
					rad_parse = "";
				}
				else {
					rad_parse = rad_temp;
				}
			}
			if (rad_parse.length() > 0) {
				rad = Integer.parseInt(rad_parse);
				// For example "/move 2" pads the selection box by 2 on every side.
				compareStates(plugin, player, 5, rad, null);
			}
			if (customheight == 0) {
				if (CoreProtect.brush_height.get(player.getName()) != null) {
					CoreProtect.brush_height.remove(player.getName());
				}
			}
		}
		else if (cmd.equals("/stack")) {
			int rad;
			int customheight = 0;
			String rad_parse = "1";
			if (split.length > 1) {
				rad_parse = split[1].trim().toLowerCase();
				String rad_temp = rad_parse.replaceAll("[^0-9]", "");
				
				if (!(rad_parse.equals(rad_temp))) {
					rad_parse = "";
				}
				else {
					rad_parse = rad_temp;
				}
			}
			if (rad_parse.length() > 0) {
				rad = Integer.parseInt(rad_parse);
				compareStates(plugin, player, 6, rad, null);
			}
			if (customheight == 0) {
				if (CoreProtect.brush_height.get(player.getName()) != null) {
					CoreProtect.brush_height.remove(player.getName());
				}
			}
		}
		else if (cmd.equals("brush") || cmd.equals("/brush")) {
			int customheight = 0;
			if (split.length > 4) {
				String cmd2 = split[1].trim().toLowerCase();
				if (cmd2.equals("cylinder")) {
					// h starts empty, so a missing token strips to empty and stores nothing.
					String cmd3 = split[2].trim().toLowerCase(); String h = "";
					int minl = 4; if (cmd3.equals("-h")) { minl = 5; }
					if (split.length > minl) { h = split[minl].trim().toLowerCase(); }
					// As in the other parser, a token such as "h10" still yields 10.
					h = h.replaceAll("[^0-9]", "");
					if (h.length() > 0) {
						CoreProtect.brush_height.put(player.getName(), Integer.parseInt(h));
						customheight = 1;
					}
				}
			}
			if (customheight == 0) {
				if (CoreProtect.brush_height.get(player.getName()) != null) {
					CoreProtect.brush_height.remove(player.getName());
				}
			}
		}
		else if (cmd.equals("/hcyl") || cmd.equals("/cyl")) {
			int customheight = 0;
			if (split.length > 2) {
				String rad_parse = split[2].trim().toLowerCase();
				// biggest starts at 0, so only parts above zero replace rad_parse.
				if (rad_parse.indexOf(",") > -1) { int biggest = 0;
					for (String radr : rad_parse.split(",")) {
						String radc = radr.replaceAll("[^0-9]", "");
						if ((radc.length() > 0) && (radc.equals(radr))) { 
							int rad = Integer.parseInt(radc); if (rad > biggest) { biggest = rad; rad_parse = radc; }
						}
					}
				}
				else {
					String rad_temp = rad_parse.replaceAll("[^0-9]", "");
					if (!(rad_parse.equals(rad_temp))) {
						rad_parse = "";
					}
					else {
						rad_parse = rad_temp;
					}
				}
				// A height is stored only when the radius is usable.
				if (rad_parse.length() > 0) {
					if (split.length > 3) {
						String h = split[3].trim().toLowerCase();
						String h_temp = h.replaceAll("[^0-9]", "");
						if ((h_temp.length() > 0) && (h.equals(h_temp))) {
							CoreProtect.brush_height.put(player.getName(), Integer.parseInt(h));
							customheight = 1;
						}
					}
					else {
						// Height 0 keeps the box to three layers around the player.
						CoreProtect.brush_height.put(player.getName(), 0);
						customheight = 1;
					}
					int rad = Integer.parseInt(rad_parse);
					// The stored height is left in place after this call, so later tool and radius
					// snapshots read it until another command removes it.
					compareStates(plugin, player, 0, rad, null);
				}
			}
			if (customheight == 0) {
				if (CoreProtect.brush_height.get(player.getName()) != null) {
					CoreProtect.brush_height.remove(player.getName());
				}
			}
		}
		else if (cmd.equals("/sphere") || cmd.equals("/hsphere")) {
			int customheight = 0;
			if (split.length > 2) {
				String rad_parse = split[2].trim().toLowerCase();
				if (rad_parse.indexOf(",") > -1) { int biggest = 0;
					for (String radr : rad_parse.split(",")) {
						String radc = radr.replaceAll("[^0-9]", "");
						if ((radc.length() > 0) && (radc.equals(radr))) { 
							int rad = Integer.parseInt(radc); if (rad > biggest) { biggest = rad; rad_parse = radc; }
						}
					}
				}
				else {
					String rad_temp = rad_parse.replaceAll("[^0-9]", "");
					if (!(rad_parse.equals(rad_temp))) {
						rad_parse = "";
					}
					else {
						rad_parse = rad_temp;
					}
				}
				if (rad_parse.length() > 0) {
					if (split.length > 3) {
						String h = split[3].trim().toLowerCase();
						// For example radius 4 with "yes" stores 8, so y runs from ty-9 to ty+9.
						if (h.equals("yes")) {
							int rad = Integer.parseInt(rad_parse); rad *= 2;
							CoreProtect.brush_height.put(player.getName(), rad);
							customheight = 1;
						}
					}
					// Parsed again from the same string, since the doubled value above replaced
					// rad only inside that block.
					int rad = Integer.parseInt(rad_parse);
					compareStates(plugin, player, 0, rad, null);
				}
			}
			if (customheight == 0) {
				if (CoreProtect.brush_height.get(player.getName()) != null) {
					CoreProtect.brush_height.remove(player.getName());
				}
			}
		}
		else if (cmd.equals("/pyramid") || cmd.equals("/hpyramid")) {
			int customheight = 0;
			if (split.length > 2) {
				String rad_parse = split[2].trim().toLowerCase();
				String rad_temp = rad_parse.replaceAll("[^0-9]", "");
				
				if (!(rad_parse.equals(rad_temp))) {
					rad_parse = "";
				}
				else {
					rad_parse = rad_temp;
				}

				// With no stored height, size 4 gives 11 blocks per side.
				if (rad_parse.length() > 0) { 
					int rad = Integer.parseInt(rad_parse);
					compareStates(plugin, player, 0, rad, null);
				}
			}
			if (customheight == 0) {
				if (CoreProtect.brush_height.get(player.getName()) != null) {
					CoreProtect.brush_height.remove(player.getName());
				}
			}
		}
		else if (cmd.equals("forestgen") || cmd.equals("pumpkins") || cmd.equals("snow") || cmd.equals("thaw") || cmd.equals("/forestgen") || cmd.equals("/pumpkins") || cmd.equals("/snow") || cmd.equals("/thaw") || cmd.equals("/ex")) {
			int customheight = 0;
			// With no argument, radius 10 is used.
			String rad_parse = "10";
			if (split.length > 1) {
				rad_parse = split[1].trim().toLowerCase();
				String rad_temp = rad_parse.replaceAll("[^0-9]", "");
				
				if (!(rad_parse.equals(rad_temp))) {
					rad_parse = "";
				}
				else {
					rad_parse = rad_temp;
				}
			}
			if (rad_parse.length() > 0) {
				int rad = Integer.parseInt(rad_parse);
				compareStates(plugin, player, 0, rad, null);
			}
			if (customheight == 0) {
				if (CoreProtect.brush_height.get(player.getName()) != null) {
					CoreProtect.brush_height.remove(player.getName());
				}
			}
		}
		else if (cmd.equals("/fill")) {
			
			int customheight = 0;
			if (split.length > 2) {
				String rad_parse = split[2].trim().toLowerCase();
				String rad_temp = rad_parse.replaceAll("[^0-9]", "");
				
				if (!(rad_parse.equals(rad_temp))) {
					rad_parse = "";
				}
				else {
					rad_parse = rad_temp;
				}

				if (rad_parse.length() > 0) {
					if (split.length > 3) {
						String h = split[3].trim().toLowerCase();
						String h_temp = h.replaceAll("[^0-9]", "");
						if ((h_temp.length() > 0) && (h.equals(h_temp))) {
							CoreProtect.brush_height.put(player.getName(), Integer.parseInt(h));
							customheight = 1;
						}
					}
					else {
						// Height 0 limits the box to ty-1 to ty+1.
						CoreProtect.brush_height.put(player.getName(), 0);
						customheight = 1;
					}
					int rad = Integer.parseInt(rad_parse);
					compareStates(plugin, player, 0, rad, null);
				}
			}
			if (customheight == 0) {
				if (CoreProtect.brush_height.get(player.getName()) != null) {
					CoreProtect.brush_height.remove(player.getName());
				}
			}
		}
		else if (cmd.equals("/fillr")) {
			
			int customheight = 0;
			if (split.length > 2) {
				String rad_parse = split[2].trim().toLowerCase();
				String rad_temp = rad_parse.replaceAll("[^0-9]", "");
				
				if (!(rad_parse.equals(rad_temp))) {
					rad_parse = "";
				}
				else {
					rad_parse = rad_temp;
				}

				if (rad_parse.length() > 0) {
					int rad = Integer.parseInt(rad_parse);
					compareStates(plugin, player, 0, rad, null);
				}
			}
			if (customheight == 0) {
				if (CoreProtect.brush_height.get(player.getName()) != null) {
					CoreProtect.brush_height.remove(player.getName());
				}
			}
		}
		else if (cmd.equals("/drain") || cmd.equals("fixwater") || cmd.equals("fixlava") || cmd.equals("/fixwater") || cmd.equals("/fixlava")) {
			
			// /drain and both fix commands share one parser with the radius in split[1].
			int customheight = 0;
			if (split.length > 1) {
				String rad_parse = split[1].trim().toLowerCase();
				String rad_temp = rad_parse.replaceAll("[^0-9]", "");
				
				if (!(rad_parse.equals(rad_temp))) {
					rad_parse = "";
				}
				else {
					rad_parse = rad_temp;
				}
				if (rad_parse.length() > 0) {
					int rad = Integer.parseInt(rad_parse);
					compareStates(plugin, player, 0, rad, null);
				}
				if (customheight == 0) {
					if (CoreProtect.brush_height.get(player.getName()) != null) {
						CoreProtect.brush_height.remove(player.getName());
					}
				}
			}
		}
		else if (cmd.equals("replacenear") || cmd.equals("/replacenear")) {
			
			int customheight = 0;
			if (split.length > 3) {
				// split[1] is the size unless it is "-h"; then split[2] is read.
				String rad_parse = split[1].trim().toLowerCase();
				if (rad_parse.equals("-h")) {
					rad_parse = split[2].trim().toLowerCase();
				}
				String rad_temp = rad_parse.replaceAll("[^0-9]", "");
				if (!(rad_parse.equals(rad_temp))) {
					rad_parse = "";
				}
				else {
					rad_parse = rad_temp;
				}
				if (rad_parse.length() > 0) {
					int rad = Integer.parseInt(rad_parse);
					compareStates(plugin, player, 0, rad, null);
				}
				if (customheight == 0) {
					if (CoreProtect.brush_height.get(player.getName()) != null) {
						CoreProtect.brush_height.remove(player.getName());
					}
				}
			}
		}
		else if (cmd.equals("removeabove") || cmd.equals("removebelow") || cmd.equals("/removeabove") || cmd.equals("/removebelow")) {
			
			int customheight = 0;
			String rad_parse = "";
			if (split.length > 1) {
				rad_parse = split[1].trim().toLowerCase();
				String rad_temp = rad_parse.replaceAll("[^0-9]", "");
				
				if (!(rad_parse.equals(rad_temp))) {
					rad_parse = "";
				}
				else {
					rad_parse = rad_temp;
				}
			}
			// A missing or non-numeric size becomes 0, so compareStates always runs for these
			// words.
			if (rad_parse.length() < 1) {
				rad_parse = "0";
			}
			if (split.length > 2) {
				String h = split[2].trim().toLowerCase();
				String h_temp = h.replaceAll("[^0-9]", "");
				if ((h_temp.length() > 0) && (h.equals(h_temp))) {
					CoreProtect.brush_height.put(player.getName(), Integer.parseInt(h));
					customheight = 1;
				}
			}
			else {
				// Height 255 spans ty-256 to ty+256 before clamping and stays stored after this
				// call.
				CoreProtect.brush_height.put(player.getName(), 255);
				customheight = 1;
			}
			int rad = Integer.parseInt(rad_parse);
			// Runs whether or not a height token was usable.
			compareStates(plugin, player, 0, rad, null);
			if (customheight == 0) {
				if (CoreProtect.brush_height.get(player.getName()) != null) {
					CoreProtect.brush_height.remove(player.getName());
				}
			}
		}
		else if (cmd.equals("removenear") || cmd.equals("/removenear")) {
			
			int customheight = 0;
			String rad_parse = "50";
			if (split.length > 2) {
				rad_parse = split[2].trim().toLowerCase();
				String rad_temp = rad_parse.replaceAll("[^0-9]", "");
				
				if (!(rad_parse.equals(rad_temp))) {
					rad_parse = "";
				}
				else {
					rad_parse = rad_temp;
				}
			}
			if (rad_parse.length() > 0) {
				// A bare "removenear" with no block does not snapshot, though rad_parse holds 50.
				if (split.length > 1) {
					int rad = Integer.parseInt(rad_parse);
					compareStates(plugin, player, 0, rad, null);
				}
			}
			if (customheight == 0) {
				if (CoreProtect.brush_height.get(player.getName()) != null) {
					CoreProtect.brush_height.remove(player.getName());
				}
			}
		}
		else if (cmd.equals("sp") || cmd.equals("/sp") || cmd.equals("superpickaxe") || cmd.equals("/superpickaxe")) {
			
			if (split.length > 1) {
				String cmd2 = split[1].trim().toLowerCase(); 
				
				if (cmd2.equals("single")) {
					CoreProtect.pickaxe_radius.put(player.getName(), 0);
				}
				else if (cmd2.equals("area") || cmd2.equals("recur")) {
					if (split.length > 2) {
						String rad_parse = split[2].trim().toLowerCase();
						String rad_temp = rad_parse.replaceAll("[^0-9]", "");
						// Only an all-digit radius is stored; anything else keeps the previous
						// value.
						if ((rad_temp.length() > 0) && (rad_temp.equals(rad_parse))) {
							CoreProtect.pickaxe_radius.put(player.getName(), Integer.parseInt(rad_temp));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Same modes and box arithmetic as the boolean compareStates, but it reports nothing back and
	 * has no elapsed-time check.
	 */
	public static void compareStates(Plugin pl, Player player, int mode, int radius, Location lo) {
		try {
			WorldEditPlugin wep = getWorldEdit(player.getServer());
			BukkitPlayer localPlayer = wep.wrapPlayer(player);
			LocalSession ls = wep.getSession(player);
			LocalWorld lw = ls.getSelectionWorld();
			Location loc = player.getLocation();

			CuboidClipboard ccb = null;
			Region region = null;
			int valid = 0;
			int up = -1;
			int down = -1;
			
			if (mode == 1 || mode == 11) {
				int handid = player.getItemInHand().getTypeId();
				Tool t = ls.getTool(handid);
				// A missing or unusable tool leaves valid at 0.
				if ((t != null) && (t.canUse(localPlayer))) {
					if (t instanceof TreePlanter) {
						valid = 1; up = 40;
						radius = 8;
						if (lo != null) {
							loc = lo;
						}
						else {
							Block block = player.getTargetBlock(null, 10);
							if (block != null) {
								loc = block.getLocation();
							}
						}
					}
					else if (t instanceof FloatingTreeRemover) {
						valid = 1;
						radius = 50;
						if (lo != null) {
							loc = lo;
						}
						else {
							Block block = player.getTargetBlock(null, 10);
							if (block != null) {
								loc = block.getLocation();
							}
						}
					}
					else if (t instanceof BlockReplacer) {
						valid = 1;
						if (lo != null) {
							loc = lo;
						}
						else {
							Block block = player.getTargetBlock(null, 10);
							if (block != null) {
								loc = block.getLocation();
							}
						}
					}
					else if (t instanceof LongRangeBuildTool) {
						// Switching to mode 1 lets this tool pass the mode 11 reset below.
						valid = 1; mode = 1;
						LongRangeBuildTool brush = (LongRangeBuildTool) t;
						int range = brush.getRange();
						Block block = player.getTargetBlock(null, range);
						loc = block.getLocation();
					}
					else {
						valid = 1; BrushTool brush = ls.getBrushTool(handid);
						// The size is truncated, so 2.5 becomes 2.
						radius = (int) brush.getSize();
						int range = brush.getRange();
						Block block = player.getTargetBlock(null, range);
						loc = block.getLocation();
					}
				}
			}
			else if (mode == 2) {
				try {
					// An empty clipboard throws and leaves valid at 0.
					ccb = ls.getClipboard();
					if (ccb != null) {
						valid = 1;
					}
				}
				catch (EmptyClipboardException e) {
					 // Do nothing if the clipboard is empty.
				}
			}
			else if (mode == 10) {
				BlockTool t = ls.getSuperPickaxe();
				if ((t != null) && (t.canUse(localPlayer))) {
					// The super pickaxe must be enabled and a pickaxe held for the snapshot to
					// count.
					if (ls.hasSuperPickAxe() && localPlayer.isHoldingPickAxe()) {
						valid = 1;
						if (CoreProtect.pickaxe_radius.get(player.getName()) != null) {
							radius = CoreProtect.pickaxe_radius.get(player.getName()); 
						}
						if (lo != null) {
							loc = lo;
						}
						else {
							Block block = player.getTargetBlock(null, 10);
							if (block != null) {
								loc = block.getLocation();
							}
						}
					}
				}
			}
			else if (mode > 2) {
				try {
					region = ls.getSelection(lw);
					if (region != null) {
						valid = 1;
					}
				}
				catch (IncompleteRegionException e) {
					 // Do nothing if the selection is not made.
				}
			}
			else {
				if (radius > -1) {
					valid = 1;
				}
			}
			
			if (mode == 0) {
				try {
					wep.getWorldEdit().checkMaxRadius(radius);
				}
				catch (MaxRadiusException e) {
					 // Skip logging if the radius is too big.
					valid = 0;
				}
			}
			if (mode == 11) {
				valid = 0;
			}
			// Only a mode that found its tool, clipboard, selection or radius gets here.
			if (valid == 1) {

				// Collected on this thread and handed to the comparison thread at the end.
				List<BlockState> nb = new ArrayList<BlockState>();
				int tx, ty, tz, xmin, xmax, ymin, ymax, zmin, zmax;
				final Player p = player;
				
				// Mode 3 follows the selection's own blocks; every other mode scans a cuboid box.
				if (mode == 3) {
					Iterator<BlockVector> rIter = region.iterator();
					while (rIter.hasNext()) {
						BlockVector v1 = rIter.next();
						int x, y, z;
						x = v1.getBlockX();
						y = v1.getBlockY();
						z = v1.getBlockZ();

						Block block = player.getWorld().getBlockAt(x, y, z);
		
						// The type id selects the sign and container handling below.
						int bt = block.getTypeId();
		
						if (CoreProtect.sign_text == 1) {
							if (bt == 63 || bt == 68) {
								try {
									final Sign sign = (Sign) block.getState();
									final String line1 = sign.getLine(0);
									final String line2 = sign.getLine(1);
									final String line3 = sign.getLine(2);
									final String line4 = sign.getLine(3);
									
									final Block blocksign = block;
									
									Functions.checkWorld(block.getWorld().getName());
									
									class BasicThread implements Runnable {
								        public void run() {
											Functions.sign_text(p.getName(), blocksign, line1, line2, line3, line4, 1);
								        }
								    }
								    Runnable runnable = new BasicThread();
								    Thread thread = new Thread(runnable);
								    thread.start();
								}
								catch (Exception e) {
									System.out.println("Error with logging sign text on worldedit 1.");
									e.printStackTrace();
								}
							}
						}
		
						// Both flags are tested at once; the id chain below picks the state type,
						// and any other container id leaves o null.
						if (CoreProtect.item_logging == 1 && CoreProtect.containers.contains(bt)) {
							try {
								// Only the variable matching the id is assigned; the others stay
								// null.
								Object o = null; Dispenser d1 = null; Chest d2 = null; Furnace d3 = null; BrewingStand d4 = null;
								if (bt == 23) { d1 = (Dispenser) block.getState(); o = d1.getInventory(); }
								else if (bt == 54) { d2 = (Chest) block.getState(); o = d2.getInventory(); }
								else if (bt == 61 || bt == 62) { d3 = (Furnace) block.getState(); o = d3.getInventory(); }
								else if (bt == 117) { d4 = (BrewingStand) block.getState(); o = d4.getInventory(); }
								
								// Contents are read here and logged on a new thread.
								if (o != null) {
									final ArrayList<ArrayList<Integer>> cv = Functions.get_container_state((Inventory) o);
									final Location l = block.getLocation();
									Functions.checkWorld(block.getWorld().getName());
									
									class BasicThread implements Runnable {
								        public void run() {
								        	Functions.log_container_break(p.getName(), l, cv);
								        	cv.clear();
								        }
								    }
								    Runnable runnable = new BasicThread();
								    Thread thread = new Thread(runnable);
								    thread.start();
								}
							}
							catch (Exception e) {
								System.out.println("Error with logging chest items on block break.");
								e.printStackTrace();
							}
						}
		
						BlockState bs = block.getState();
						nb.add(bs);
					}
				}
				else {
					// Centre of the box for radius-based modes.
					tx = loc.getBlockX();
					ty = loc.getBlockY();
					tz = loc.getBlockZ();
					xmin = tx - (radius + 1);
					xmax = tx + (radius + 1);
					zmin = tz - (radius + 1);
					zmax = tz + (radius + 1);
					ymin = ty - (radius + 1);
					ymax = ty + (radius + 1);
					// A stored height replaces only the vertical half-extent.
					if (CoreProtect.brush_height.get(player.getName()) != null) {
						int brush_height = CoreProtect.brush_height.get(player.getName());
						ymin = ty - (brush_height + 1);
						ymax = ty + (brush_height + 1);
					}
					if (mode == 1) {
						if (up > -1) {
							ymax = ty + up;
						}
						if (down > -1) {
							ymin = ty - down;
						}
					}

					// The clipboard box is padded by one on the low side and by size plus one on
					// the high side.
					if (mode == 2) {
						Vector v1 = ccb.getOffset();
						int x1, y1, z1; x1 = v1.getBlockX(); y1 = v1.getBlockY(); z1 = v1.getBlockZ();
						tx = loc.getBlockX() + x1; ty = loc.getBlockY() + y1; tz = loc.getBlockZ() + z1;
						xmin = tx - 1; xmax = tx + (ccb.getWidth() + 1);
						zmin = tz - 1; zmax = tz + (ccb.getLength() + 1);
						ymin = ty - 1; ymax = ty + (ccb.getHeight() + 1);
					}
					else if (mode == 4 || mode == 5 || mode == 6) {
						// The selection's minimum point anchors the padded box.
						Vector v1 = region.getMinimumPoint();
						int x1, y1, z1, l, w, h, s; x1 = v1.getBlockX(); y1 = v1.getBlockY(); z1 = v1.getBlockZ();
						if (mode == 6) {
							w = region.getWidth(); l = region.getLength(); h = region.getHeight();
							s = w; if (l > s) { s = l; } if (h > s) { s = h; }
							radius *= s;
						}
						xmin = x1 - radius; xmax = x1 + (region.getWidth() + radius);
						ymin = y1 - radius; ymax = y1 + (region.getHeight() + radius);
						zmin = z1 - radius; zmax = z1 + (region.getLength() + radius);
					}

					// y is clamped to 0 to 256 inclusive.
					if (ymin < 0) { ymin = 0; }
					if (ymax > 256) { ymax = 256; }
		
					// xmin itself is the x counter and is advanced each pass, so after the loop it
					// no longer holds the lower bound.
					while (xmin <= xmax) {
						// z and y are reset from the fixed bounds on each outer pass, so every
						// column is scanned in full.
						int zl = zmin; int zm = zmax;
						while (zl <= zm) {
							int yl = ymin; int ym = ymax;
							while (yl <= ym) {
		
								// Blocks are read from the player's current world.
								Block block = player.getWorld().getBlockAt(xmin, yl, zl);
								
								// The chunk is loaded first, so the state read is the real block.
								if (!(block.getWorld().isChunkLoaded(block.getChunk()))) {
									block.getWorld().loadChunk(block.getChunk()); 
								}

								int bt = block.getTypeId();
		
								if (CoreProtect.sign_text == 1) {
									if (bt == 63 || bt == 68) {
										try {
											final Sign sign = (Sign) block.getState();
											final String line1 = sign.getLine(0);
											final String line2 = sign.getLine(1);
											final String line3 = sign.getLine(2);
											final String line4 = sign.getLine(3);
											
											final Block blocksign = block;
											
											Functions.checkWorld(block.getWorld().getName());
											
											class BasicThread implements Runnable {
										        public void run() {
								        			Functions.sign_text(p.getName(), blocksign, line1, line2, line3, line4, 1);
										        }
										    }
										    Runnable runnable = new BasicThread();
										    Thread thread = new Thread(runnable);
										    thread.start();
										}
										catch (Exception e) {
											System.out.println("Error with logging sign text on worldedit 2.");
											e.printStackTrace();
										}
									}
								}
		
								if (CoreProtect.item_logging == 1 && CoreProtect.containers.contains(bt)) {
									try {
										Object o = null; Dispenser d1 = null; Chest d2 = null; Furnace d3 = null; BrewingStand d4 = null;
										if (bt == 23) { d1 = (Dispenser) block.getState(); o = d1.getInventory(); }
										else if (bt == 54) { d2 = (Chest) block.getState(); o = d2.getInventory(); }
										else if (bt == 61 || bt == 62) { d3 = (Furnace) block.getState(); o = d3.getInventory(); }
										else if (bt == 117) { d4 = (BrewingStand) block.getState(); o = d4.getInventory(); }
										
										if (o != null) {
											final ArrayList<ArrayList<Integer>> cv = Functions.get_container_state((Inventory) o);
											final Location l = block.getLocation();
											Functions.checkWorld(block.getWorld().getName());
											
											class BasicThread implements Runnable {
										        public void run() {
										        	Functions.log_container_break(p.getName(), l, cv);
										        	cv.clear();
										        }
										    }
										    Runnable runnable = new BasicThread();
										    Thread thread = new Thread(runnable);
										    thread.start();
										}
									}
									catch (Exception e) {
										System.out.println("Error with logging chest items on block break.");
										e.printStackTrace();
									}
								}
		
								// Every block's state is stored, not only signs and containers.
								BlockState bs = block.getState();
								nb.add(bs);
								yl++;
							}
							zl++;
						}
						// Advances the x counter; the loop ends once it passes xmax.
						xmin++;
					}
				}

				// Final copies for the Runnable constructor.
				final List<BlockState> blocks = nb; final Plugin plugin = pl;

				// Set to false before the thread starts, since the comparison thread waits on this
				// flag.
				CoreProtect.thread_monitor.put(player.getName(), false);

			    // The thread gets the player, the plugin and the states taken before the edit.
			    Runnable runnable = new WorldEditComparisonThread(p, plugin, blocks);
			    Thread thread = new Thread(runnable);
			    thread.start();
			}
		}
		catch (Exception e) {
			// Any failure is printed and no comparison thread is started.
			e.printStackTrace();
		}
	}
}
