/*
 * Its length is zero, so one shared array exposes no element to change.
 */
package app.serialization;

import serialization.Serializer;

public abstract class EmptySerializers {
    public static final Serializer[] EMPTY = new Serializer[0];
}
