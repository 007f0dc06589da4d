/*
 * Turns player clicks, commands, bucket use and container sessions into Functions log calls, or
 * into inspector lookups while the player is inspecting. A click first goes to the inspector
 * branch, which returns early; otherwise door-like use is logged and, with WorldEdit present, tool
 * states are compared. Container logging needs open before close: onInventoryOpen stores a
 * snapshot in CoreProtect.old_container under the player's name, and onInventoryClose removes it
 * and passes it to log_container with the current contents. Emptying a bucket can also record the
 * placer and time in lookup_cache, so the later liquid flow can be attributed to that player.
 */
package net.coreprotect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;

/**
 * The inspector, and what players do besides breaking and placing blocks: using doors and the
 * like, buckets, containers, and the WorldEdit hooks.
 */
public class PlayerListener implements Listener {
    
    /**
     * Used for the server handle in the command handler and passed to every
     * WorldEdit.compareStates and worldEditCommands call.
     */
    private CoreProtect plugin;
    
    /**
     * Doors, trapdoors, fence gates, levers, buttons and repeaters: right-clicking them is logged as
     * used (action 2).
     */
    static List<Integer> interact_blocks = Arrays.asList(64, 71, 96, 107, 69, 77, 143, 93, 94);

    public PlayerListener(CoreProtect plugin){
        this.plugin = plugin;
    }
    
    /**
     * Shows the inspector's page 1 for block to the player, on a new thread. type is the lookup type
     * kept for "/co l <page>": 1 chest_transactions, 7 who_placed, 2 and 3 block_lookup; it is also
     * passed on as the lookups' type, which they keep in lookup_command.
     */
    static void inspect(final Player player, final Block block, final int type){
        Functions.checkWorld(block.getWorld().getName());
        CoreProtect.lookup_type.put(player.getName(), type);
        class BasicThread implements Runnable {
            @Override
            public void run() {
                try{
                    String blockdata = null;
                    if(type == 1){
                        blockdata = Functions.chest_transactions(block.getLocation(), player.getName(), type, 1);
                    }
                    else if(type == 7){
                        blockdata = Functions.who_placed(block, type, 0, player.getName(), 0, 1);
                    }
                    else {
                        blockdata = Functions.block_lookup(block, type, 0, player.getName(), 0, 1);
                    }
                    // An empty result sends nothing; otherwise each newline-separated line arrives
                    // as its own chat message.
                    if(blockdata.length() > 0){
                        for(String b : blockdata.split("\n")){
                            player.sendMessage(b);
                        }
                    }
                }
                catch(Exception e){
                    System.err.println("Got an exception when checking block data! (Inspector)");
                    e.printStackTrace();
                }
            }
        }
        Runnable runnable = new BasicThread();
        // Each inspect call starts its own thread, so the event handler returns without waiting
        // for the lookup, and the messages are sent from that thread.
        Thread thread = new Thread(runnable);
        thread.start();
    }
    
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event){
        Player player = event.getPlayer();
        Action action = event.getAction();
        Block block = event.getClickedBlock();
        // Every inspector action ends at the return below, so an inspecting player's clicks are
        // never logged as interactions and never reach the WorldEdit comparison; air clicks are
        // not cancelled.
        if(BlockListener.inspecting(player)){
            if(action == Action.LEFT_CLICK_BLOCK){
                event.setCancelled(true);
                // Cancelling keeps the left click from damaging the block while it shows who
                // placed it.
                inspect(player, block, 7);
            }
            else if(action == Action.RIGHT_CLICK_BLOCK){
                int type = block.getTypeId();
                int hand = player.getItemInHand().getTypeId();
                // Containers are checked before interact_blocks, so a block id in both lists would
                // show chest transactions.
                if(CoreProtect.containers.contains(type)){
                    event.setCancelled(true);
                    inspect(player, block, 1);
                }
                else if(interact_blocks.contains(type)){
                    event.setCancelled(true);
                    inspect(player, block, 2);
                }
                else if(hand == 0 || hand > 255){
                    // With a block in hand the placement shows the lookup (BlockListener).
                    event.setCancelled(true);
                    inspect(player, block.getRelative(event.getBlockFace()), 2);
                }
            }
            return;
        }
        // The handler does not ignore cancelled events, so the cancel check here stops logging a
        // use that another plugin blocked; logging also needs player_interact set to 1.
        if(action == Action.RIGHT_CLICK_BLOCK && CoreProtect.player_interact == 1 && !event.isCancelled() && interact_blocks.contains(block.getTypeId())){
            Functions.checkWorld(block.getWorld().getName());
            Functions.log_interact(player.getName(), block);
        }
        if(CoreProtect.worldedit == 1 && WorldEdit.getWorldEdit(player.getServer()) != null){
            // Snapshots what a WorldEdit tool may change before WorldEdit acts on the click.
            Location lo = null;
            // Air clicks have no clicked block, so lo stays null for them.
            if(block != null){
                lo = block.getLocation();
            }
            if(action == Action.RIGHT_CLICK_BLOCK || action == Action.RIGHT_CLICK_AIR){
                WorldEdit.compareStates(plugin, player, 1, -1, lo, "right click");
            }
            else if(action == Action.LEFT_CLICK_BLOCK || action == Action.LEFT_CLICK_AIR){
                // Left clicks run two comparisons, code 11 and then code 10, both on the same
                // location.
                WorldEdit.compareStates(plugin, player, 11, -1, lo, "left click");
                WorldEdit.compareStates(plugin, player, 10, -1, lo, "left click");
            }
        }
    }
    
    @EventHandler(ignoreCancelled = true)
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event){
        if(CoreProtect.worldedit == 1 && WorldEdit.getWorldEdit(plugin.getServer()) != null){
            String message = event.getMessage();
            // The message is split on single spaces for arguments, and the full text is passed as
            // well; a true result cancels the command so it goes no further.
            if(WorldEdit.worldEditCommands(plugin, event.getPlayer(), message.split(" "), message)){
                event.setCancelled(true);
            }
        }
    }
    
    @EventHandler(ignoreCancelled = true)
    public void onPlayerBucketEmpty(PlayerBucketEmptyEvent event){
        Player player = event.getPlayer();
        // Liquid goes into the block next to the clicked face, not into the clicked block.
        Block block = event.getBlockClicked().getRelative(event.getBlockFace());
        // Legacy ids: 8 is water and 10 is lava, so any bucket other than lava is logged as water.
        int type = 8;
        if(event.getBucket() == Material.LAVA_BUCKET){
            type = 10;
        }
        if(CoreProtect.player_buckets == 1){
            Functions.checkWorld(block.getWorld().getName());
            // The old state is the target's current state and the new one is built with the liquid
            // id, so the log shows the liquid replacing what was there.
            Functions.log_place(player.getName(), block, block.getState(), BlockListener.new_state(block, type), 0);
        }
        if(CoreProtect.liquid_tracking == 1){
            // Its flow is logged under the player (BlockListener.onBlockFromTo) until the cache
            // cleaner drops the entry.
            int unixtimestamp = (int) (System.currentTimeMillis() / 1000L);
            // Keyed by location; the value holds the time in whole seconds and the player name,
            // both as strings.
            CoreProtect.lookup_cache.put(BlockListener.location_key(block), new String[]{ "" + unixtimestamp, player.getName() });
        }
    }
    
    @EventHandler(ignoreCancelled = true)
    public void onPlayerBucketFill(PlayerBucketFillEvent event){
        if(CoreProtect.player_buckets == 1){
            BlockState state = event.getBlockClicked().getState();
            Functions.checkWorld(state.getWorld().getName());
            // The clicked liquid block is logged as broken by the player, using its current id and
            // data byte.
            Functions.log_break(event.getPlayer().getName(), state, state.getTypeId(), state.getData().getData());
        }
    }
    
    @EventHandler(ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event){
        Inventory inventory = event.getInventory();
        // Only inventories held by a block state are snapshotted, so player inventories and other
        // holders are skipped.
        if(CoreProtect.item_logging == 1 && inventory.getHolder() instanceof BlockState){
            CoreProtect.old_container.put(event.getPlayer().getName(), Functions.get_container_state(inventory));
        }
    }
    
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event){
        String name = event.getPlayer().getName();
        Inventory inventory = event.getInventory();
        // The snapshot is removed even when item logging is off, so no stale entry stays behind; a
        // close with no stored snapshot leaves before null and nothing is logged.
        ArrayList<ArrayList<Integer>> before = CoreProtect.old_container.remove(name);
        if(CoreProtect.item_logging == 1 && before != null && inventory.getHolder() instanceof BlockState){
            Location location = ((BlockState) inventory.getHolder()).getLocation();
            Functions.checkWorld(location.getWorld().getName());
            Functions.log_container(name, location, before, Functions.get_container_state(inventory));
        }
    }
}
