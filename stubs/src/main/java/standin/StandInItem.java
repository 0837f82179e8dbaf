// Stand-in host (console server side) for this project's build and tests; not a real Minecraft server.
package standin;

import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** A dropped or caught item entity; it has no EntityType. */
public class StandInItem extends StandInEntity implements Item {
    private final ItemStack stack;

    public StandInItem(StandInServer server, ItemStack stack, String world, double x, double y, double z) {
        super(server, "Item", null, null, world, x, y, z);
        this.stack = stack;
    }

    @Override
    public ItemStack getItemStack() {
        return stack;
    }
}
