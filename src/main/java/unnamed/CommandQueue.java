/*
 * First-in, first-out queue of script commands backed by a Vector. The constructors start it empty
 * or queue each parsed command in order, and next removes from the front. count mirrors the
 * Vector's size after every change, so callers can test it directly.
 */
package unnamed;

import java.util.Vector;

/**
 * First in, first out list of script commands (String[]).
 */
public final class CommandQueue {
    private Vector commands;
    public int count;

    public CommandQueue(int capacity) {
        this.commands = new Vector(capacity);
    }

    /**
     * Queues each String[] of a split script, as "cserial" hands it in.
     */
    public CommandQueue(Object[] script) {
        // Every element must be a String[], as GameData.split produces, or the cast throws.
        this(script.length);
        for (int i = 0; i < script.length; i++) {
            this.enqueue((String[]) script[i]);
        }
    }

    public void enqueue(String[] command) {
        this.commands.addElement(command);
        this.count = this.commands.size();
    }

    /**
     * The oldest command, removed from the queue; null when empty.
     */
    public Object next() {
        if (this.count == 0) {
            return null;
        }

        Object command = this.commands.elementAt(0);
        this.commands.removeElementAt(0);
        this.count = this.commands.size();
        return command;
    }

    public void clear() {
        this.commands.removeAllElements();
        this.count = 0;
    }
}
