package mobi.lannevel.client.the_informant.endpoints.phone_dialer_bypass;

import android.widget.Toast;

import com.hypori.ace.client.demo.R;

import mobi.lannevel.client.the_informant.EventBus;

/** Run on the main thread when no activity handles the dial: tells the user. */
class BlankDialFailureNotifier implements Runnable {

	private final PhoneDialerBypassEndpoint endpoint;

	BlankDialFailureNotifier(PhoneDialerBypassEndpoint endpoint) {
		this.endpoint = endpoint;
	}

	@Override
	public void run() {
		Toast.makeText(EventBus.getContext(), R.string.blank_dial_failure, Toast.LENGTH_LONG).show();
	}
}
