/*
 * Data-access contract in continuation-passing form, where fetch, process and update each take a
 * Continuation and return Object.
 */
package app.store;

import app.model.Record;

import kotlin.coroutines.Continuation;

public interface Repository {

    Object fetch(String key, Continuation continuation);

    Object process(Document document, Continuation continuation);

    Object update(String key, UpdateInfo info, Record record, Continuation continuation);
}
