package K8;

import java.util.Collection;

import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.text.MatchGroup;

/**
 * Adds only indexed access returning MatchGroup to the collection contract.
 */
public interface MatchGroupCollection extends Collection, KMappedMarker {
    MatchGroup get(int index);
}
