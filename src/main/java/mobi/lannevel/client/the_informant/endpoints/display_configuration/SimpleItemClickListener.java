package mobi.lannevel.client.the_informant.endpoints.display_configuration;

import android.view.View;
import android.widget.AdapterView;

/**
 * Proposes the configuration chosen in the simple list to the display configuration screen.
 */
class SimpleItemClickListener implements AdapterView.OnItemClickListener {
    final SimpleConfigurationFragment fragment;

    SimpleItemClickListener(SimpleConfigurationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((DisplayConfigurationActivity) fragment.getActivity())
                .proposeConfiguration(fragment.availableConfigurations[position]);
    }
}
