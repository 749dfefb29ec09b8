// Stand-in for the host platform: database transactions over the in-memory store.
package kd.bos.db.tx;

public class TX {
    /** A new transaction, apart from any outer one. */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    /** The outer transaction, or a new one; here each handle keeps its own starting point. */
    public static TXHandle required() {
        return new TXHandle();
    }
}
