package mobi.lannevel.client.the_informant.endpoints.camera;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import mobi.lannevel.logging.Logger;

class RemoteServiceConnection implements ServiceConnection {
    final CameraServiceClient owner;

    RemoteServiceConnection(CameraServiceClient owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // We've bound to the RemoteCameraService, cast the IBinder and get the
        // service instance
        LocalBinder binder = (LocalBinder) service;
        // The cast requires the service to return a LocalBinder. A protocol version set before
        // binding is handed over here.
        owner.service = binder.getService();

        if (owner.protocolVersion != null)
            owner.service.setProtocolVersion(owner.protocolVersion);

        // bound is set and waiters are woken under lock, which releases waitForBind. started is
        // cleared because the pending start is done.
        synchronized (owner.lock) {
            owner.bound = true;
            owner.started = false;
            Logger.debug(owner.tag, "mService should be good");
            owner.lock.notifyAll();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        owner.bound = false;
        owner.started = false;
    }
}
