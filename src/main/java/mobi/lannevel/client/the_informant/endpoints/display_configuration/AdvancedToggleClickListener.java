package mobi.lannevel.client.the_informant.endpoints.display_configuration;

import android.view.View;
import android.widget.Button;

import com.hypori.ace.client.demo.R;

/**
 * Switches the container between the simple and advanced fragments and updates the button text to
 * match.
 */
class AdvancedToggleClickListener implements View.OnClickListener {
    final DisplayConfigurationActivity activity;

    AdvancedToggleClickListener(DisplayConfigurationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Compared by reference, which works because the activity keeps exactly one instance of
        // each fragment.
        if (activity.currentFragment == activity.simpleFragment) {
            ((Button) v).setText(activity.getString(R.string.display_configuration_fewer_options));
            activity.currentFragment = activity.advancedFragment;
        } else {
            ((Button) v).setText(activity.getString(R.string.display_configuration_more_options));
            activity.currentFragment = activity.simpleFragment;
        }

        activity.getSupportFragmentManager()
                .beginTransaction().replace(R.id.fragment_container, activity.currentFragment, activity.currentFragment.getClass()
                .getCanonicalName())
                .commit();
    }
}
