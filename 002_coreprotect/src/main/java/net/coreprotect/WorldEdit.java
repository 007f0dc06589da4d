package net.coreprotect;

import com.sk89q.worldedit.BlockVector;
import com.sk89q.worldedit.CuboidClipboard;
import com.sk89q.worldedit.EmptyClipboardException;
import com.sk89q.worldedit.IncompleteRegionException;
import com.sk89q.worldedit.LocalPlayer;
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

public class WorldEdit {
	
	public static CoreProtect plugin;

	public WorldEdit(CoreProtect instance) {
		plugin = instance;
	}
	
	public static WorldEditPlugin getWorldEdit(Server server) {
		Plugin pl = server.getPluginManager().getPlugin("WorldEdit");
		if (pl != null && pl instanceof WorldEditPlugin) {
			return (WorldEditPlugin) pl;
		}
		return null;
	}
	
	public static void worldEditCommands(Plugin plugin, Player player, String[] split) {
		if (split.length < 1) {
			return;
		}
		String cmd = split[0].trim().substring(1).toLowerCase();

		if (cmd.equals("/paste")) {
			compareStates(plugin, player, 2, -1, null);
		}
		else if (cmd.equals("/faces") || cmd.equals("/naturalize") || cmd.equals("/hollow") || cmd.equals("/generate") || cmd.equals("/gen") || cmd.equals("/g") || cmd.equals("/cut") || cmd.equals("/set") || cmd.equals("/replace") || cmd.equals("/walls") || cmd.equals("/outline") || cmd.equals("/smooth") || cmd.equals("/regen")) {
			compareStates(plugin, player, 3, -1, null);
		}
		else if (cmd.equals("/overlay")) {
			compareStates(plugin, player, 4, 1, null);
		}
		else if (cmd.equals("/move")) {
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
					String cmd3 = split[2].trim().toLowerCase(); String h = "";
					int minl = 4; if (cmd3.equals("-h")) { minl = 5; }
					if (split.length > minl) { h = split[minl].trim().toLowerCase(); }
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
						String h_temp = h.replaceAll("[^0-9]", "");
						if ((h_temp.length() > 0) && (h.equals(h_temp))) {
							CoreProtect.brush_height.put(player.getName(), Integer.parseInt(h));
							customheight = 1;
						}
					}
					else {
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
						if (h.equals("yes")) {
							int rad = Integer.parseInt(rad_parse); rad *= 2;
							CoreProtect.brush_height.put(player.getName(), rad);
							customheight = 1;
						}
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
				CoreProtect.brush_height.put(player.getName(), 255);
				customheight = 1;
			}
			int rad = Integer.parseInt(rad_parse);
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
						if ((rad_temp.length() > 0) && (rad_temp.equals(rad_parse))) {
							CoreProtect.pickaxe_radius.put(player.getName(), Integer.parseInt(rad_temp));
						}
					}
				}
			}
		}
	}
	
	public static void compareStates(Plugin pl, Player player, int usebrush, int radius, Location lo) {
		try {
			WorldEditPlugin wep = getWorldEdit(player.getServer());
			BukkitPlayer player1 = wep.wrapPlayer(player);
			LocalSession ls = wep.getSession(player);
			LocalWorld lw = ls.getSelectionWorld();
			Location loc = player.getLocation();

			CuboidClipboard ccb = null;
			Region region = null;
			int valid = 0;
			int up = -1;
			int down = -1;
			
			if (usebrush == 1 || usebrush == 11) {
				int handid = player.getItemInHand().getTypeId();
				Tool t = ls.getTool(handid);
				if ((t != null) && (t.canUse((LocalPlayer) (Object) player1))) {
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
						valid = 1; usebrush = 1;
						LongRangeBuildTool brush = (LongRangeBuildTool) t;
						int range = brush.getRange();
						Block block = player.getTargetBlock(null, range);
						loc = block.getLocation();
					}
					else {
						valid = 1; BrushTool brush = ls.getBrushTool(handid);
						radius = (int) brush.getSize();
						int range = brush.getRange();
						Block block = player.getTargetBlock(null, range);
						loc = block.getLocation();
					}
				}
			}
			else if (usebrush == 2) {
				try {
					ccb = ls.getClipboard();
					if (ccb != null) {
						valid = 1;
					}
				}
				catch (EmptyClipboardException e) {
					 // Do nothing if the clipboard is empty.
				}
			}
			else if (usebrush == 10) {
				BlockTool t = ls.getSuperPickaxe();
				if ((t != null) && (t.canUse((LocalPlayer) (Object) player1))) {
					if (ls.hasSuperPickAxe() && ((LocalPlayer) (Object) player1).isHoldingPickAxe()) {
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
			else if (usebrush > 2) {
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
			
			if (usebrush == 0) {
				try {
					wep.getWorldEdit().checkMaxRadius(radius);
				}
				catch (MaxRadiusException e) {
					 // Skip logging if the radius is too big.
					valid = 0;
				}
			}
			if (usebrush == 11) {
				valid = 0;
			}
			if (valid == 1) {

				List<BlockState> nb = new ArrayList<BlockState>();
				int tx, ty, tz, xmin, xmax, ymin, ymax, zmin, zmax;
				final Player p = player;
				
				if (usebrush == 3) {
					Iterator<BlockVector> rIter = region.iterator();
					while (rIter.hasNext()) {
						BlockVector v1 = rIter.next();
						int x, y, z;
						x = v1.getBlockX();
						y = v1.getBlockY();
						z = v1.getBlockZ();

						Block block = player.getWorld().getBlockAt(x, y, z);
		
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
									
									net.coreprotect.Functions.checkWorld(block.getWorld().getName());
									
									class BasicThread implements Runnable {
								        public void run() {
											net.coreprotect.Functions.sign_text(p.getName(), blocksign, line1, line2, line3, line4, 1);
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
		
						if (CoreProtect.item_logging == 1 && CoreProtect.containers.contains(bt)) {
							try {
								Object o = null; Dispenser d1 = null; Chest d2 = null; Furnace d3 = null; BrewingStand d4 = null;
								if (bt == 23) { d1 = (Dispenser) block.getState(); o = d1.getInventory(); }
								else if (bt == 54) { d2 = (Chest) block.getState(); o = d2.getInventory(); }
								else if (bt == 61 || bt == 62) { d3 = (Furnace) block.getState(); o = d3.getInventory(); }
								else if (bt == 117) { d4 = (BrewingStand) block.getState(); o = d4.getInventory(); }
								
								if (o != null) {
									final ArrayList<ArrayList<Integer>> cv = net.coreprotect.Functions.get_container_state((Inventory) o);
									final Location l = (block.getLocation());
									net.coreprotect.Functions.checkWorld(block.getWorld().getName());
									
									class BasicThread implements Runnable {
								        public void run() {
								        	net.coreprotect.Functions.log_container_break(p.getName(), l, cv);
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
					tx = loc.getBlockX();
					ty = loc.getBlockY();
					tz = loc.getBlockZ();
					xmin = tx - (radius + 1);
					xmax = tx + (radius + 1);
					zmin = tz - (radius + 1);
					zmax = tz + (radius + 1);
					ymin = ty - (radius + 1);
					ymax = ty + (radius + 1);
					if (CoreProtect.brush_height.get(player.getName()) != null) {
						int brush_height = CoreProtect.brush_height.get(player.getName());
						ymin = ty - (brush_height + 1);
						ymax = ty + (brush_height + 1);
					}
					if (usebrush == 1) {
						if (up > -1) {
							ymax = ty + up;
						}
						if (down > -1) {
							ymin = ty - down;
						}
					}

					if (usebrush == 2) {
						Vector v1 = ccb.getOffset();
						int x1, y1, z1; x1 = v1.getBlockX(); y1 = v1.getBlockY(); z1 = v1.getBlockZ();
						tx = loc.getBlockX() + x1; ty = loc.getBlockY() + y1; tz = loc.getBlockZ() + z1;
						xmin = tx - 1; xmax = tx + (ccb.getWidth() + 1);
						zmin = tz - 1; zmax = tz + (ccb.getLength() + 1);
						ymin = ty - 1; ymax = ty + (ccb.getHeight() + 1);
					}
					else if (usebrush == 4 || usebrush == 5 || usebrush == 6) {
						Vector v1 = region.getMinimumPoint();
						int x1, y1, z1, l, w, h, s; x1 = v1.getBlockX(); y1 = v1.getBlockY(); z1 = v1.getBlockZ();
						if (usebrush == 6) {
							w = region.getWidth(); l = region.getLength(); h = region.getHeight();
							s = w; if (l > s) { s = l; } if (h > s) { s = h; }
							radius *= s;
						}
						xmin = x1 - radius; xmax = x1 + (region.getWidth() + radius);
						ymin = y1 - radius; ymax = y1 + (region.getHeight() + radius);
						zmin = z1 - radius; zmax = z1 + (region.getLength() + radius);
					}

					if (ymin < 0) { ymin = 0; }
					if (ymax > 256) { ymax = 256; }
		
					while (xmin <= xmax) {
						int zl = zmin; int zm = zmax;
						while (zl <= zm) {
							int yl = ymin; int ym = ymax;
							while (yl <= ym) {
		
								Block block = player.getWorld().getBlockAt(xmin, yl, zl);
								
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
											
											net.coreprotect.Functions.checkWorld(block.getWorld().getName());
											
											class BasicThread implements Runnable {
										        public void run() {
								        			net.coreprotect.Functions.sign_text(p.getName(), blocksign, line1, line2, line3, line4, 1);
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
											final ArrayList<ArrayList<Integer>> cv = net.coreprotect.Functions.get_container_state((Inventory) o);
											final Location l = (block.getLocation());
											net.coreprotect.Functions.checkWorld(block.getWorld().getName());
											
											class BasicThread implements Runnable {
										        public void run() {
										        	net.coreprotect.Functions.log_container_break(p.getName(), l, cv);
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
								yl++;
							}
							zl++;
						}
						xmin++;
					}
				}

				final List<BlockState> blocks = nb; final Plugin plugin = pl;

				net.coreprotect.CoreProtect.thread_monitor.put(player.getName(), false);

			    Runnable runnable = new WorldEdit$5BasicThread(p, plugin, blocks);
			    Thread thread = new Thread(runnable);
			    thread.start();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}


}
