/*
 * Stand-in for the support library's obfuscated fragment manager, which no registry serves:
 * a(String) finds a fragment by tag, a() begins a transaction.
 */
package android.support.v4.b;

public class FragmentManager {
    private final android.app.FragmentManager manager;

    FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public u a(String tag) {
        return (u) manager.findFragmentByTag(tag);
    }

    public FragmentTransaction a() {
        return new FragmentTransaction(manager.beginTransaction());
    }
}
