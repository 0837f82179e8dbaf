// Stand-in host (console server side) for this project's build and tests; not a real Minecraft server.
package standin;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A player's inventory; only the main hand is modelled, and it is empty (AIR). */
public final class StandInInventory implements PlayerInventory {
    private volatile ItemStack mainHand = new ItemStack(Material.AIR);

    @Override
    public ItemStack getItemInMainHand() {
        return mainHand;
    }
}
