package mobi.lannevel.client.ui;

import android.os.Bundle;

import com.hypori.ace.client.demo.R;

import mobi.lannevel.client.DCClientApplication;
import mobi.lannevel.client.channel.Session;
import mobi.lannevel.client.launcher.BaseActivity;
import mobi.lannevel.client.the_informant.endpoints.display_configuration.DisplayConfigurationEndpoint;
import mobi.lannevel.client.the_informant.endpoints.display_configuration.DisplayConfigurationEvent;
import mobi.lannevel.client.the_informant.endpoints.the_agent_connection.Transport;

/**
 * The launcher: the first time it comes up in the application, it connects the channels and the agent to the server
 * in the settings and has the display configuration checked whenever the agent's info is valid.
 */
public class ConnectingActivity extends BaseActivity {
    private static DCClientApplication connectedApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DCClientApplication.isExiting()) {
            finish();
            return;
        }
        setContentView(R.layout.connecting_activity);
        synchronized (ConnectingActivity.class) {
            if (connectedApplication != DCClientApplication.getInstance()) {
                connectedApplication = DCClientApplication.getInstance();
                new Session().connect();
                Transport.getInstance().connect();
                DisplayConfigurationEndpoint.getInstance().subscribe(event -> {
                    if (event == DisplayConfigurationEvent.VirtualDisplayInfoIsValid) {
                        DisplayConfigurationEndpoint.getInstance().checkConfigurationMatch();
                    }
                });
            }
        }
    }
}
