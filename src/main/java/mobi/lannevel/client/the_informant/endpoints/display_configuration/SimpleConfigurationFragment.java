package mobi.lannevel.client.the_informant.endpoints.display_configuration;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.hypori.ace.client.demo.R;

import mobi.lannevel.logging.Logger;

/**
 * Offers up to three of the best configurations, each under a quality and network usage label.
 */
public class SimpleConfigurationFragment extends Fragment {
    private static final String TAG = SimpleConfigurationFragment.class.getSimpleName();
    DisplayConfigurationEndpoint endpoint;
    LayoutInflater inflater;
    DisplayConfiguration currentConfiguration;
    DisplayConfiguration[] availableConfigurations;
    String[] optionLabels;
    private View rootView;
    private ListView listView;
    private TextView summaryText;

    public SimpleConfigurationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        endpoint = DisplayConfigurationEndpoint.getInstance();

        this.inflater = inflater;

        rootView = inflater.inflate(R.layout.display_configuration_simple_fragment, container, false);

        listView = rootView.findViewById(R.id.display_configuration_simple_list_view);
        summaryText = rootView.findViewById(R.id.display_configuration_simple_summary);

        listView.setOnItemClickListener(new SimpleItemClickListener(this));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        currentConfiguration = endpoint.getCurrentConfiguration();
        // The list is built from the best configurations, not from all available ones.
        availableConfigurations = endpoint.getBestConfigurations();

        // A missing list is replaced by an empty one, so the adapter's length checks never see
        // null.
        if (availableConfigurations == null || availableConfigurations.length < 1) {
            availableConfigurations = new DisplayConfiguration[0];
        }

        switch (availableConfigurations.length) {
            case 0:
                // Nothing to display;
                break;

            case 1:
                // Each label is used as a format string, with the width, height and density filled
                // in by the adapter.
                optionLabels = new String[]{getString(R.string.display_configuration_best_choice)};
                break;

            case 2:
                optionLabels = new String[]{getString(R.string.display_configuration_higher_quality_higher_network_usage), getString(R.string.display_configuration_lower_quality_lower_network_usage)};
                break;

            case 3:
                optionLabels = new String[]{
                        getString(R.string.display_configuration_higher_quality_higher_network_usage),
                        getString(R.string.display_configuration_medium_quality_medium_network_usage),
                        getString(R.string.display_configuration_lower_quality_lower_network_usage),
                };
                break;

            // More than three best configurations have no labels, so showing them fails with an
            // exception.
            default:
                String error = "Display configuration list size out of bounds: " + availableConfigurations.length;
                Logger.debug(TAG, error);
                throw new RuntimeException(error);
        }

        // Instructions appear when there are two or three choices, or a single choice different
        // from the current one. A lone choice equal to the current one shows the no-choices text.
        // currentConfiguration must be non-null here.
        if (availableConfigurations.length != 0 && (availableConfigurations.length != 1 || !currentConfiguration.equals(availableConfigurations[0]))) {
            summaryText.setText(R.string.display_configuration_instructions);
        } else {
            summaryText.setText(R.string.display_configuration_no_choices);
        }

        listView.setVisibility(View.VISIBLE);
        SimpleConfigurationAdapter adapter = new SimpleConfigurationAdapter(this);
        listView.setAdapter(adapter);
    }

}
