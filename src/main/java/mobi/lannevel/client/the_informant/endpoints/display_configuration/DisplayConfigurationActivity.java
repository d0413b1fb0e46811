package mobi.lannevel.client.the_informant.endpoints.display_configuration;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.hypori.ace.client.demo.R;

import mobi.lannevel.accountmgr.AccountStore;
import mobi.lannevel.client.DCClientApplication;
import mobi.lannevel.client.launcher.BaseActivity;
import mobi.lannevel.client.ui.ConnectingActivity;
import mobi.lannevel.client.widget.SystemUiController;
import mobi.lannevel.logging.Logger;

/**
 * Screen for choosing the virtual display configuration, showing a simple or an advanced fragment
 * in one container; when the application is exiting it finishes right away and sets nothing up.
 */
public class DisplayConfigurationActivity extends BaseActivity {
    private static final String TAG = DisplayConfigurationActivity.class.getSimpleName();
    private SharedPreferences preferences;
    private DisplayConfigurationEndpoint endpoint;
    private SystemUiController systemUiController;
    Fragment simpleFragment;
    Fragment advancedFragment;
    Fragment currentFragment;
    private DisplayConfiguration pendingConfiguration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG,
                "onCreate " + hashCode());
        super.onCreate(savedInstanceState);
        if (DCClientApplication.isExiting()) {
            finish();
        } else {
            preferences = AccountStore.getInstance()
                    .getPreferences();

            endpoint = DisplayConfigurationEndpoint.getInstance();

            setContentView(R.layout.display_configuration_activity);

            // Reuse a fragment already registered under its class name, for instance one restored
            // with the activity, instead of creating a second copy.
            simpleFragment = getSupportFragmentManager().findFragmentByTag(SimpleConfigurationFragment.class.getCanonicalName());
            if (simpleFragment == null) {
                simpleFragment = new SimpleConfigurationFragment();
            }

            advancedFragment = getSupportFragmentManager().findFragmentByTag(AdvancedConfigurationFragment.class.getCanonicalName());
            if (advancedFragment == null) {
                advancedFragment = new AdvancedConfigurationFragment();
            }

            currentFragment = simpleFragment;

            // The fragment is registered under its class's canonical name, the tag that the
            // lookups above use to find it again.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, currentFragment, currentFragment.getClass().getCanonicalName()).commit();

            // The advanced toggle stays hidden unless this preference is true; it defaults to
            // false.
            if (preferences.getBoolean("enable-advanced-display-configuration", false)) {
                View advancedButton = findViewById(R.id.advanced_button);
                if (advancedButton != null) {
                    advancedButton.setVisibility(View.VISIBLE);
                    advancedButton.setOnClickListener(new AdvancedToggleClickListener(this));
                }
            }

            View navbar = findViewById(R.id.display_configuration_navbar);
            systemUiController = new SystemUiController(getWindow()
                    .getDecorView(), navbar);
            systemUiController.attach();
        }
    }

    @Override
    public void onBackPressed() {
        // This is only reached when onCreate did not finish early, because otherwise the
        // controller is never created.
        systemUiController.handleBackPressed();
    }

    /**
     * Stores the proposal and sends it at once when it differs from the endpoint's current
     * configuration; a proposal equal to the current one stays pending.
     */
    void proposeConfiguration(DisplayConfiguration configuration) {

        pendingConfiguration = configuration;

        if (!configuration.equals(endpoint.getCurrentConfiguration())) {
            applyPendingConfiguration();
        }
    }

    /**
     * Consumes the pending proposal, so a second call without a new proposal throws. Nothing is
     * sent when the proposal already matches the current configuration.
     */
    void applyPendingConfiguration() {
        if (pendingConfiguration == null) {
            Logger.debug(TAG, "A new display configuration hasn't been proposed yet");
            throw new RuntimeException("A new display configuration hasn't been proposed yet");
        }

        DisplayConfiguration configuration = pendingConfiguration;
        // Cleared before sending, so the same proposal is never sent twice.
        pendingConfiguration = null;
        if (!configuration.equals(endpoint.getCurrentConfiguration())) {
            DisplayConfigurationEndpoint
                    .getInstance().sendConfigurationMessage(configuration);
            Intent intent = new Intent(this, ConnectingActivity.class);
            // Brings an existing connecting screen to the front rather than stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("mobi.lannevel.client.central_command.uievent.type", 0);
            startActivity(intent);
        }


    }
}
