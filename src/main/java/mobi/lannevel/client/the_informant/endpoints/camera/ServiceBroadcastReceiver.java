package mobi.lannevel.client.the_informant.endpoints.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in startService for REQUEST_PROCESSED broadcasts; each one goes to handleCommand.
 */
class ServiceBroadcastReceiver extends BroadcastReceiver {
    final CameraServiceClient owner;

    ServiceBroadcastReceiver(CameraServiceClient owner) {
        this.owner = owner;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        owner.handleCommand(intent);
    }
}
