package mobi.lannevel.client;

import android.app.Application;
import android.content.Context;

import mobi.lannevel.accountmgr.AccountStore;
import mobi.lannevel.client.platform.ui.PermissionRequester;
import mobi.lannevel.client.the_informant.Endpoint;
import mobi.lannevel.client.the_informant.EndpointRegistry;
import mobi.lannevel.client.the_informant.EventBus;
import mobi.lannevel.client.the_informant.endpoints.camera.CameraEndpoint;
import mobi.lannevel.client.the_informant.endpoints.display_configuration.DisplayConfigurationEndpoint;
import mobi.lannevel.client.the_informant.endpoints.phone_dialer_bypass.PhoneDialerBypassEndpoint;
import mobi.lannevel.client.the_informant.endpoints.the_agent_connection.TheAgentConnectionEndpoint;

/**
 * The app's start: wires its parts together when the host creates it.
 */
public class DCClientApplication extends Application {

    private static DCClientApplication instance;
    private static volatile boolean exiting;

    public static DCClientApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static boolean isExiting() {
        return exiting;
    }

    /** An install that no administrator manages (the {@code unmanaged} setting). */
    public static boolean isUnmanaged() {
        return AccountStore.getInstance().getPreferences().getBoolean("unmanaged", true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        exiting = false;
        registerActivityLifecycleCallbacks(PermissionRequester.getInstance());
        // The agent connection comes first, so that it unblocks traffic before the other
        // endpoints answer a completed handshake.
        EndpointRegistry registry = new EndpointRegistry();
        EventBus bus = new EventBus(this, registry);
        for (Endpoint endpoint : new Endpoint[] {
                TheAgentConnectionEndpoint.constructEndpoint(registry),
                DisplayConfigurationEndpoint.constructEndpoint(registry),
                PhoneDialerBypassEndpoint.constructEndpoint(registry),
                CameraEndpoint.constructEndpoint(registry)}) {
            bus.addEndpoint(endpoint);
            endpoint.onStart();
        }
    }

    @Override
    public void onTerminate() {
        exiting = true;
        super.onTerminate();
    }
}
