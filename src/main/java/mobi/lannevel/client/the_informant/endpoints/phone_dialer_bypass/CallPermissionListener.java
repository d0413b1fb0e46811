package mobi.lannevel.client.the_informant.endpoints.phone_dialer_bypass;

import android.Manifest;

import mobi.lannevel.client.platform.permission.PermissionListener;

/** Wakes the endpoint that waits in handleDial when the CALL_PHONE result comes, either way. */
class CallPermissionListener implements PermissionListener {

	private final PhoneDialerBypassEndpoint endpoint;

	CallPermissionListener(PhoneDialerBypassEndpoint endpoint) {
		this.endpoint = endpoint;
	}

	@Override
	public void onRequestStarted() {
	}

	@Override
	public void onRequestFinished() {
	}

	@Override
	public void onPermissionResult(String permission, boolean granted) {
		if (Manifest.permission.CALL_PHONE.equals(permission)) {
			synchronized (endpoint) {
				endpoint.notifyAll();
			}
		}
	}
}
