/*
 * Keeps two bounded stacks of EditRecord objects, one for undo and one for redo, and tells one
 * optional listener after each change. recordEdit adds a new edit and empties the redo stack. undo
 * and redo only pop and return the newest record. Putting that record onto the opposite stack is
 * left to the caller through pushRedo or pushUndoOnly, which leave the other stack untouched.
 */
package com.dalsabex.pelnedex.editor3d;

import java.util.ArrayList;

public final class EditHistory {
    /**
     * The newest record sits at the end of each list and index 0 holds the oldest, which is the
     * one trimStack drops.
     */
    private final ArrayList undoStack = new ArrayList();
    private final ArrayList redoStack = new ArrayList();
    private EditHistory.HistoryListener listener;

    /**
     * The field is read once into a local, so the null check and the call use the same listener;
     * with no listener set, changes are silent.
     */
    private void notifyListener() {
        EditHistory.HistoryListener l = this.listener;
        if (l != null) {
            l.onHistoryChanged(this);
        }

    }

    // Keeps at most 200 entries, dropping the oldest first.
    private void trimStack(ArrayList stack) {
        // Every add is followed by a trim, so a stack never holds more than 201 entries and this
        // loop removes at most one per call.
        while(stack.size() > 200) {
            stack.remove(0);
        }

    }

    public boolean canRedo() {
        return !this.redoStack.isEmpty();
    }

    public boolean canUndo() {
        return !this.undoStack.isEmpty();
    }

    public void clear() {
        this.undoStack.clear();
        this.redoStack.clear();
        this.notifyListener();
    }

    /**
     * An empty redo stack returns null and does not notify.
     */
    public EditRecord redo() {
        if (!this.redoStack.isEmpty()) {
            EditRecord result = (EditRecord)this.redoStack.remove(this.redoStack.size() - 1);
            this.notifyListener();
            return result;
        } else {
            return null;
        }
    }

    public EditRecord undo() {
        if (!this.undoStack.isEmpty()) {
            EditRecord result = (EditRecord)this.undoStack.remove(this.undoStack.size() - 1);
            this.notifyListener();
            return result;
        } else {
            return null;
        }
    }

    /**
     * A new edit makes the redo history invalid, so the redo stack is cleared; a null record is
     * ignored and sends no notification.
     */
    public void recordEdit(EditRecord record) {
        if (record == null) {
            return;
        }
        this.undoStack.add(record);
        this.trimStack(this.undoStack);
        this.redoStack.clear();
        this.notifyListener();
    }

    public void pushRedo(EditRecord record) {
        if (record == null) {
            return;
        }

        this.redoStack.add(record);
        this.trimStack(this.redoStack);
        this.notifyListener();
    }

    /**
     * Unlike recordEdit, this keeps the redo stack, so redo history survives when a record taken
     * by redo goes back onto the undo stack.
     */
    public void pushUndoOnly(EditRecord record) {
        if (record == null) {
            return;
        }

        this.undoStack.add(record);
        this.trimStack(this.undoStack);
        this.notifyListener();
    }

    public void setListener(EditHistory.HistoryListener listener) {
        this.listener = listener;
    }

    public interface HistoryListener {
        void onHistoryChanged(EditHistory history);
    }
}
