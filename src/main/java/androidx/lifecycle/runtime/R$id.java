/*
 * Declares one integer resource identifier constant for a view.
 */
package androidx.lifecycle.runtime;

public final class R$id {
    public static final int view_tree_lifecycle_owner = 0x7f0904ad;
}
