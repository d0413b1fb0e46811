package mobi.lannevel.client.admin;

import android.content.SharedPreferences;

import mobi.lannevel.accountmgr.AccountStore;

/**
 * An account's administrative policy, kept in the settings under
 * {@code policy.<account>.phone-allowed}.
 */
public final class AccountPolicy {

    private final boolean phoneAllowed;

    private AccountPolicy(boolean phoneAllowed) {
        this.phoneAllowed = phoneAllowed;
    }

    /** The account's policy, or null when the account has none. */
    public static AccountPolicy forAccount(String account) {
        SharedPreferences preferences = AccountStore.getInstance().getPreferences();
        String key = "policy." + account + ".phone-allowed";
        if (account == null || !preferences.contains(key)) {
            return null;
        }
        return new AccountPolicy(preferences.getBoolean(key, false));
    }

    public boolean isPhoneAllowed() {
        return phoneAllowed;
    }
}
