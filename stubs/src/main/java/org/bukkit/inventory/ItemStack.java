// Stand-in for the Bukkit server API (org.bukkit.inventory.ItemStack): not the real server, see README.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** A stack of items: type, amount and metadata. */
public class ItemStack implements Cloneable {

    private Material type;
    private int amount;
    private ItemMeta meta;

    /** One item of the type. */
    public ItemStack(Material type) {
        this(type, 1);
    }

    /** A stack of the type. */
    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** @return a copy of the metadata (fresh metadata when none is set; null for AIR) */
    public ItemMeta getItemMeta() {
        if (meta != null) {
            return meta.clone();
        }
        return Bukkit.getItemFactory().getItemMeta(type);
    }

    /** @return whether metadata was set */
    public boolean hasItemMeta() {
        // Any set metadata counts here; Bukkit treats metadata that holds nothing as none.
        return meta != null;
    }

    /** Stores a copy of the metadata (null clears it); returns true. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        // Always true here; Bukkit returns false when the metadata does not fit the type.
        this.meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    /** @return whether the other stack has the same type and metadata (amount ignored) */
    public boolean isSimilar(ItemStack stack) {
        if (stack == null) {
            return false;
        }
        if (stack == this) {
            return true;
        }
        return type == stack.type && Objects.equals(meta, stack.meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ItemStack)) {
            return false;
        }
        ItemStack o = (ItemStack) obj;
        return amount == o.amount && isSimilar(o);
    }

    @Override
    public int hashCode() {
        int h = 1;
        h = 31 * h + (type == null ? 0 : type.hashCode());
        h = 31 * h + amount;
        h = 31 * h + (meta == null ? 0 : meta.hashCode());
        return h;
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }
}
