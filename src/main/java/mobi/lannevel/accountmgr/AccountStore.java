package mobi.lannevel.accountmgr;

import android.content.Context;
import android.content.SharedPreferences;

import mobi.lannevel.client.DCClientApplication;

/**
 * The app's settings: server host and ports, audio and display options, and the accounts.
 */
public final class AccountStore {

    private static final AccountStore instance = new AccountStore();

    public static AccountStore getInstance() {
        return instance;
    }

    public SharedPreferences getPreferences() {
        return DCClientApplication.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }
}
