package K8;

import java.util.Collection;

/**
 * Adds only indexed access returning g_2 to the collection contract.
 */
public interface h_2 extends Collection, C8.a_2 {
    g_2 get(int index);
}
