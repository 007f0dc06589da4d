/*
 * Turns entity events into block log rows: explosions are logged as removals under a pseudo-user
 * picked from the exploding entity, and enderman block changes as removals or placements. Each
 * handler acts only when its CoreProtect switch equals 1, and cancelled events are skipped.
 */
package net.coreprotect;

import java.util.Arrays;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;

/**
 * Logs what entities do to blocks: explosions and endermen.
 */
public class EntityListener implements Listener {

    public EntityListener(CoreProtect plugin){
    }
    
    @EventHandler(ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event){
        if(CoreProtect.explosions == 1){
            Entity entity = event.getEntity();
            String user = "#explosion";
            // The entity can be null, and other entity types also keep "#explosion"; every block
            // in the event's list is logged as removed.
            if(entity != null && entity.getType() == EntityType.PRIMED_TNT){
                user = "#tnt";
            }
            else if(entity != null && entity.getType() == EntityType.CREEPER){
                user = "#creeper";
            }
            BlockListener.log_removed(user, event.blockList());
        }
    }
    
    @EventHandler(ignoreCancelled = true)
    public void onEntityChangeBlock(EntityChangeBlockEvent event){
        if(CoreProtect.entity_change == 1 && event.getEntity().getType() == EntityType.ENDERMAN){
            Block block = event.getBlock();
            int type = event.getTo().getId();
            if(type == 0){
                // The enderman takes the block.
                BlockListener.log_removed("#enderman", Arrays.asList(block));
            }
            else {
                Functions.checkWorld(block.getWorld().getName());
                // log_place logs the block's current state as removed when it is not air, then the
                // new state as placed, both under "#enderman".
                Functions.log_place("#enderman", block, block.getState(), BlockListener.new_state(block, type), 0);
            }
        }
    }
}
