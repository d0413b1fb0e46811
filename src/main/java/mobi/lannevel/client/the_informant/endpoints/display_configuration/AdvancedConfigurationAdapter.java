package mobi.lannevel.client.the_informant.endpoints.display_configuration;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hypori.ace.client.demo.R;

/**
 * List rows for the advanced fragment: every available configuration, the current one activated.
 */
class AdvancedConfigurationAdapter extends BaseAdapter {
    final AdvancedConfigurationFragment fragment;

    AdvancedConfigurationAdapter(AdvancedConfigurationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return fragment.availableConfigurations == null ? 0 : fragment.availableConfigurations.length;
    }

    @Override
    public Object getItem(int position) {
        return fragment.availableConfigurations[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.display_configuration_list_entry, parent, false);
        }
        DisplayConfiguration item = (DisplayConfiguration) getItem(position);
        ((TextView) view.findViewById(R.id.display_configuration_item)).setText(item.toString());
        view.setActivated(item.equals(fragment.currentConfiguration));
        return view;
    }
}
