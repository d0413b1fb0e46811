/*
 * Stand-in for the support library's obfuscated fragment transaction, which no registry serves:
 * a(containerId, fragment, tag) replaces, b() commits.
 */
package android.support.v4.b;

public class FragmentTransaction {
    private final android.app.FragmentTransaction transaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    public FragmentTransaction a(int containerViewId, u fragment, String tag) {
        transaction.replace(containerViewId, fragment, tag);
        return this;
    }

    public int b() {
        return transaction.commit();
    }
}
