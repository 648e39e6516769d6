/*
 * Signals an unknown field, from a ready message or from a field index.
 */
package serialization;

public final class UnknownFieldException extends SerializationException {
    public UnknownFieldException(String string) {
        super(string);
    }

    /**
     * Index 3 gives the message An unknown field for index 3.
     */
    public UnknownFieldException(int index) {
        this(
                "An unknown field for index " + index
        );
    }
};
