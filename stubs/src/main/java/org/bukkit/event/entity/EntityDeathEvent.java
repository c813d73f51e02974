// Stand-in for the Bukkit server API (org.bukkit.event.entity.EntityDeathEvent): not the real server, see README.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

/** A living entity died. */
public class EntityDeathEvent extends EntityEvent {

    private final List<ItemStack> drops;

    /**
     * droppedExp is ignored here, while Bukkit keeps it for getDroppedExp().
     */
    public EntityDeathEvent(LivingEntity what, List<ItemStack> drops, int droppedExp) {
        super(what);
        this.drops = drops;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    /** @return the drops (a live list) */
    public List<ItemStack> getDrops() {
        return drops;
    }
}
