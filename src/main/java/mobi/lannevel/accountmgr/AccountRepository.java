package mobi.lannevel.accountmgr;

/**
 * The signed-in account, kept in the settings under {@code account-name}.
 */
public final class AccountRepository {

    private static final AccountRepository instance = new AccountRepository();

    public static AccountRepository getInstance() {
        return instance;
    }

    public String getCurrentAccountName() {
        return AccountStore.getInstance().getPreferences().getString("account-name", null);
    }
}
