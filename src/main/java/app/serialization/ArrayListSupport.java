/*
 * Capacity support for a list-like type that reports its size and accepts a new capacity. The
 * static ensureCapacity takes the receiver as $this, rejects any non-null trailing object, and
 * otherwise uses a bit mask to pick between the given capacity and size + 1.
 */
package app.serialization;

public abstract class ArrayListSupport {

  public abstract int size();

  public abstract void setCapacity(int newCapacity);

  
  public abstract Object getValue();
  
  public static void ensureCapacity(ArrayListSupport $this, int capacity, int i, Object obj) {
    int newSize;
    // Checked first, so a non-null obj throws before size() or setCapacity runs.
    if (obj != null) {
        throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: ensureCapacity");
    }
    // bit 0 of the mask means the default argument (size + 1) is used
    if ((i & 1) != 0) {
        newSize = $this.size() + 1;
    } else {
        newSize = capacity;
    }
    // Example: with size 5, mask 1 sets capacity 6 and ignores the capacity argument; mask 0 with
    // capacity 10 sets 10; mask 3 also has bit 0 set and gives 6.
    $this.setCapacity(newSize);
}
  

}
