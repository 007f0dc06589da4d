package net.coreprotect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.TreeType;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.world.PortalCreateEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.InventoryHolder;

/**
 * Logs block changes: player breaks and placements, sign text, liquid flow, fire, leaf decay,
 * growth, portals and pistons. The static helpers below are shared with PlayerListener and
 * EntityListener.
 */
public class BlockListener implements Listener {

    /**
     * Offsets of the neighbours a block of track_blocks may hang on: the block below, then the four
     * sides (-x, +x, -z, +z).
     */
    static int[][] neighbours = {{0, -1, 0}, {-1, 0, 0}, {1, 0, 0}, {0, 0, -1}, {0, 0, 1}};

    public BlockListener(CoreProtect plugin){
    }
    
    static boolean inspecting(Player player){
        Boolean on = CoreProtect.inspecting.get(player.getName());
        return on != null && on;
    }
    
    /**
     * The lookup_cache key of a block: "x.y.z.world".
     */
    static String location_key(Block block){
        return block.getX() + "." + block.getY() + "." + block.getZ() + "." + block.getWorld().getName();
    }
    
    /**
     * A snapshot of block turned into type (a new type starts with data 0), for a block that is
     * about to be set.
     */
    static BlockState new_state(Block block, int type){
        BlockState state = block.getState();
        state.setTypeId(type);
        return state;
    }
    
    /**
     * The offset of the neighbour the block hangs on, read from its type and data (null when it
     * hangs on none of neighbours). Torches, levers, buttons: data 1-4 hang on -x, +x, -z, +z;
     * ladders and wall signs: data 2-5 hang on +z, -z, +x, -x; trapdoors: data 0-3 hang on +z, -z,
     * +x, -x; the rest of track_blocks stand on the block below.
     */
    static int[] support(int type, int data){
        if(type == 50 || type == 75 || type == 76 || type == 69 || type == 77){
            int d = data & 7;
            if(d >= 1 && d <= 4){
                return neighbours[d];
            }
            else if(d == 5 || (type == 69 && d == 6)){
                return neighbours[0];
            }
            return null;
        }
        else if(type == 65 || type == 68){
            if(data >= 2 && data <= 5){
                return neighbours[6 - data];
            }
            return null;
        }
        else if(type == 96){
            return neighbours[4 - (data & 3)];
        }
        return neighbours[0];
    }
    
    /**
     * Whether block is of track_blocks and hangs on its neighbour at (dx, dy, dz). Vines (106) hang
     * on the sides named by their data bits: 1 +z, 2 -x, 4 -z, 8 +x.
     */
    static boolean attached(Block block, int dx, int dy, int dz){
        int type = block.getTypeId();
        if(!CoreProtect.track_blocks.contains(type)){
            return false;
        }
        int data = block.getData();
        if(type == 106){
            return dy == 0 && ((dz == 1 && (data & 1) > 0) || (dx == -1 && (data & 2) > 0) || (dz == -1 && (data & 4) > 0) || (dx == 1 && (data & 8) > 0));
        }
        int[] s = support(type, data);
        return s != null && s[0] == dx && s[1] == dy && s[2] == dz;
    }
    
    /**
     * Logs one block as removed by user: a sign's text first, a container's items, then the block.
     */
    static void log_removal(String user, Block block){
        BlockState state = block.getState();
        int type = state.getTypeId();
        if(CoreProtect.sign_text == 1 && (type == 63 || type == 68) && state instanceof Sign){
            Sign sign = (Sign) state;
            Functions.sign_text(user, block, sign.getLine(0), sign.getLine(1), sign.getLine(2), sign.getLine(3), 0);
        }
        if(CoreProtect.item_logging == 1 && CoreProtect.containers.contains(type) && state instanceof InventoryHolder){
            Functions.log_container_break(user, block.getLocation(), Functions.get_container_state(((InventoryHolder) state).getInventory()));
        }
        Functions.log_break(user, state, type, state.getData().getData());
    }
    
    /**
     * Logs blocks as removed by user. With natural_block_break on, the blocks of track_blocks that
     * hang on them (on top or on a side) go with them, and so on (the upper half of a door). The
     * hanging blocks are logged first, so a rollback (newest first) puts their support back first.
     */
    static void log_removed(String user, List<Block> blocks){
        if(blocks.size() == 0){
            return;
        }
        Functions.checkWorld(blocks.get(0).getWorld().getName());
        List<Block> removed = new ArrayList<Block>(blocks);
        List<String> keys = new ArrayList<String>();
        for(Block block : blocks){
            keys.add(location_key(block));
        }
        if(CoreProtect.natural_block_break == 1){
            for(int i = 0; i < removed.size(); i++){
                Block block = removed.get(i);
                for(int[] n : neighbours){
                    // The block above, then the four sides; each must hang on this block.
                    Block b = block.getRelative(-n[0], -n[1], -n[2]);
                    String key = location_key(b);
                    if(!keys.contains(key) && attached(b, n[0], n[1], n[2])){
                        keys.add(key);
                        removed.add(b);
                    }
                }
            }
        }
        for(int i = removed.size() - 1; i >= 0; i--){
            if(removed.get(i).getTypeId() > 0){
                log_removal(user, removed.get(i));
            }
        }
    }
    
    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event){
        Player player = event.getPlayer();
        if(inspecting(player)){
            // The inspector shows history on the left-click instead (PlayerListener).
            event.setCancelled(true);
            return;
        }
        if(CoreProtect.player_block_break == 1){
            log_removed(player.getName(), Arrays.asList(event.getBlock()));
        }
    }
    
    @EventHandler(ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event){
        Player player = event.getPlayer();
        Block block = event.getBlockPlaced();
        BlockState replaced = event.getBlockReplacedState();
        if(inspecting(player)){
            event.setCancelled(true);
            if(replaced != null && replaced.getTypeId() > 0){
                // Placed into a liquid (etc): who placed that.
                PlayerListener.inspect(player, block, 7);
            }
            else {
                PlayerListener.inspect(player, block, 3);
            }
            return;
        }
        if(CoreProtect.player_block_place == 1){
            Functions.checkWorld(block.getWorld().getName());
            int type = block.getTypeId();
            World world = block.getWorld();
            if(CoreProtect.block_movement == 1 && CoreProtect.falling_block_types.contains(type) && block.getY() > 0 && world.getBlockAt(block.getX(), block.getY() - 1, block.getZ()).getTypeId() == 0){
                // It falls: logged where it lands, above the first non-air block below.
                int y = block.getY() - 1;
                while(y > 0 && world.getBlockAt(block.getX(), y - 1, block.getZ()).getTypeId() == 0){
                    y--;
                }
                if(replaced != null && replaced.getTypeId() > 0){
                    Functions.log_break(player.getName(), replaced, replaced.getTypeId(), replaced.getData().getData());
                }
                Functions.log_place(player.getName(), world.getBlockAt(block.getX(), y, block.getZ()), null, block.getState(), 0);
            }
            else {
                Functions.log_place(player.getName(), block, replaced, block.getState(), 0);
            }
        }
    }
    
    @EventHandler(ignoreCancelled = true)
    public void onSignChange(SignChangeEvent event){
        if(CoreProtect.sign_text == 1){
            Block block = event.getBlock();
            Functions.checkWorld(block.getWorld().getName());
            Functions.sign_text(event.getPlayer().getName(), block, event.getLine(0), event.getLine(1), event.getLine(2), event.getLine(3), 0);
        }
    }
    
    @EventHandler(ignoreCancelled = true)
    public void onBlockFromTo(BlockFromToEvent event){
        Block block = event.getBlock();
        Block to = event.getToBlock();
        int type = block.getTypeId();
        int to_type = to.getTypeId();
        String user = null;
        if((type == 8 || type == 9) && CoreProtect.water_flow == 1){
            user = "#water";
        }
        else if((type == 10 || type == 11) && CoreProtect.lava_flow == 1){
            user = "#lava";
        }
        if(user == null || (to_type >= 8 && to_type <= 11)){
            return;
        }
        if(CoreProtect.liquid_tracking == 1){
            // A liquid a player poured flows under that player; the block it flows to inherits the
            // entry.
            String[] data = CoreProtect.lookup_cache.get(location_key(block));
            if(data != null){
                user = data[1];
                int unixtimestamp = (int) (System.currentTimeMillis() / 1000L);
                CoreProtect.lookup_cache.put(location_key(to), new String[]{ "" + unixtimestamp, user });
            }
        }
        // Flowing liquid is 8 (water) or 10 (lava).
        if(type == 9 || type == 11){
            type--;
        }
        Functions.checkWorld(to.getWorld().getName());
        Functions.log_place(user, to, to.getState(), new_state(to, type), 0);
    }
    
    @EventHandler(ignoreCancelled = true)
    public void onBlockBurn(BlockBurnEvent event){
        if(CoreProtect.block_burn == 1){
            log_removed("#fire", Arrays.asList(event.getBlock()));
        }
    }
    
    @EventHandler(ignoreCancelled = true)
    public void onBlockIgnite(BlockIgniteEvent event){
        if(CoreProtect.block_ignite == 1){
            Block block = event.getBlock();
            String user = "#" + event.getCause().name().toLowerCase();
            if(event.getPlayer() != null){
                user = event.getPlayer().getName();
            }
            else if(event.getCause() == BlockIgniteEvent.IgniteCause.SPREAD){
                user = "#fire";
            }
            Functions.checkWorld(block.getWorld().getName());
            Functions.log_place(user, block, block.getState(), new_state(block, 51), 0);
        }
    }
    
    @EventHandler(ignoreCancelled = true)
    public void onLeavesDecay(LeavesDecayEvent event){
        if(CoreProtect.leaf_decay == 1){
            log_removed("#decay", Arrays.asList(event.getBlock()));
        }
    }
    
    @EventHandler(ignoreCancelled = true)
    public void onStructureGrow(StructureGrowEvent event){
        String user = "#tree";
        int logging = CoreProtect.tree_growth;
        if(event.getSpecies() == TreeType.RED_MUSHROOM || event.getSpecies() == TreeType.BROWN_MUSHROOM){
            user = "#mushroom";
            logging = CoreProtect.mushroom_growth;
        }
        if(logging == 1){
            if(event.getPlayer() != null){
                user = event.getPlayer().getName();
            }
            Functions.checkWorld(event.getWorld().getName());
            for(BlockState state : event.getBlocks()){
                Block block = state.getBlock();
                if(block.getTypeId() != state.getTypeId() || block.getData() != state.getData().getData()){
                    Functions.log_place(user, block, block.getState(), state, 0);
                }
            }
        }
    }
    
    @EventHandler(ignoreCancelled = true)
    public void onBlockSpread(BlockSpreadEvent event){
        if(CoreProtect.vine_growth == 1 && event.getNewState().getTypeId() == 106){
            Block block = event.getBlock();
            Functions.checkWorld(block.getWorld().getName());
            Functions.log_place("#vine", block, block.getState(), event.getNewState(), 0);
        }
    }
    
    @EventHandler(ignoreCancelled = true)
    public void onPortalCreate(PortalCreateEvent event){
        if(CoreProtect.portals == 1){
            Functions.checkWorld(event.getWorld().getName());
            for(Block block : event.getBlocks()){
                // The obsidian frame stays; the rest becomes portal (90).
                if(block.getTypeId() != 49){
                    Functions.log_place("#portal", block, block.getState(), new_state(block, 90), 0);
                }
            }
        }
    }
    
    /**
     * Logs a piston move of block one step towards face: removed at its spot, placed at the next.
     */
    static void log_move(Block block, BlockFace face){
        BlockState state = block.getState();
        Functions.log_break("#piston", state, state.getTypeId(), state.getData().getData());
        Functions.log_place("#piston", block.getRelative(face), null, state, 0);
    }
    
    @EventHandler(ignoreCancelled = true)
    public void onBlockPistonExtend(BlockPistonExtendEvent event){
        if(CoreProtect.pistons == 1){
            BlockFace face = event.getDirection();
            List<Block> blocks = event.getBlocks();
            Functions.checkWorld(event.getBlock().getWorld().getName());
            // What stands where the row (or the head) ends up is broken.
            Block end = event.getBlock().getRelative(face, blocks.size() + 1);
            if(end.getTypeId() > 0){
                log_removal("#piston", end);
            }
            // The farthest block first, so a rollback (newest first) moves the row back in order.
            for(int i = blocks.size() - 1; i >= 0; i--){
                log_move(blocks.get(i), face);
            }
        }
    }
    
    @EventHandler(ignoreCancelled = true)
    public void onBlockPistonRetract(BlockPistonRetractEvent event){
        if(CoreProtect.pistons == 1 && event.isSticky()){
            Block block = event.getRetractLocation().getBlock();
            int type = block.getTypeId();
            // A sticky piston does not pull air, liquids, bedrock, obsidian, fire, piston parts,
            // containers or the blocks of track_blocks.
            if(type > 0 && type != 7 && (type < 8 || type > 11) && type != 34 && type != 36 && type != 49 && type != 51 && !CoreProtect.containers.contains(type) && !CoreProtect.track_blocks.contains(type)){
                Functions.checkWorld(block.getWorld().getName());
                log_move(block, event.getDirection().getOppositeFace());
            }
        }
    }
}
