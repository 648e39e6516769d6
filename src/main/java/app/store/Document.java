/*
 * Contract for an identified document that tests and parses raw maps into Records.
 */
package app.store;

import java.util.Map;

import app.model.Record;

public interface Document {
    String getId();

    Record parse(Map data);

    boolean matches(Map data);

}
