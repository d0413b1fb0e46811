package mobi.lannevel.client.the_informant.endpoints.display_configuration;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.hypori.ace.client.demo.R;

/**
 * Shows the physical display next to the current virtual one, plus a list of configurations to
 * choose from.
 */
public class AdvancedConfigurationFragment extends Fragment {
    private static final String TAG = AdvancedConfigurationFragment.class.getSimpleName();
    DisplayConfigurationEndpoint endpoint;
    DisplayConfiguration currentConfiguration;
    DisplayConfiguration[] availableConfigurations;
    DisplayConfiguration[] bestConfigurations;
    private View rootView;
    private TextView physicalText;
    private TextView virtualText;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        endpoint = DisplayConfigurationEndpoint.getInstance();

        rootView = inflater.inflate(R.layout.display_configuration_advanced_fragment, container, false);
        physicalText = rootView.findViewById(R.id.physical_display_configuration);
        virtualText = rootView.findViewById(R.id.virtual_display_configuration);
        listView = rootView.findViewById(R.id.display_configuration_advanced_list_view);
        listView.setOnItemClickListener(new AdvancedItemClickListener(this));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The endpoint's data is copied on every call to onResume, so it reflects the latest info
        // when the list is rebuilt.
        currentConfiguration = endpoint.getCurrentConfiguration();
        availableConfigurations = endpoint.getAvailableConfigurations();
        bestConfigurations = endpoint.getBestConfigurations();

        WindowManager windowManager = (WindowManager) mobi.lannevel.client.the_informant.EventBus.getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay()
                .getRotation();
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay()
                .getMetrics(metrics);
        int width;
        int height;
        // Same orientation rule as the physical report: at 90 or 270 degrees width and height are
        // swapped.
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        } else {
            width = metrics.heightPixels;
            height = metrics.widthPixels;
        }
        int dpi = metrics.densityDpi;

        DisplayConfiguration physicalConfiguration = new DisplayConfiguration(width, height, dpi);

        physicalText.setText(physicalConfiguration.toString());
        // With no current configuration known, for example after a reset, the virtual one shows
        // empty.
        virtualText.setText(currentConfiguration == null ? "" : currentConfiguration.toString());

        AdvancedConfigurationAdapter adapter = new AdvancedConfigurationAdapter(this);
        listView.setAdapter(adapter);
    }
}
