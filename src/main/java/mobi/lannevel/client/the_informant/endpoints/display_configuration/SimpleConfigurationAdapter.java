package mobi.lannevel.client.the_informant.endpoints.display_configuration;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hypori.ace.client.demo.R;

/**
 * List rows for the simple fragment, indexed in the same order as its configurations and
 * optionLabels.
 */
class SimpleConfigurationAdapter extends BaseAdapter {
    final SimpleConfigurationFragment fragment;

    SimpleConfigurationAdapter(SimpleConfigurationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return fragment.availableConfigurations.length;
    }

    @Override
    public Object getItem(int position) {
        return position < fragment.availableConfigurations.length ? fragment.availableConfigurations[position] : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = fragment.inflater.inflate(R.layout.display_configuration_list_entry, parent, false);
        } else {
            view = convertView;
        }

        DisplayConfiguration item = (DisplayConfiguration) getItem(position);
        if (item != null) {
            TextView textView = view.findViewById(R.id.display_configuration_item);
            // optionLabels must have at least as many entries as availableConfigurations; the
            // fragment sets up both together.
            textView.setText(String.format(fragment.optionLabels[position], item.width, item.height,
                    item.density));

            boolean isCurrent = fragment.currentConfiguration.equals(item);
            view.setActivated(isCurrent);
            // Only the current configuration's row is enabled and activated; all other rows are
            // disabled.
            view.setEnabled(isCurrent);
        }

        return view;
    }
}
