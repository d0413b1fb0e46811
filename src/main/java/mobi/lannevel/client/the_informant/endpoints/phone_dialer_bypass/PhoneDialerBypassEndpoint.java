package mobi.lannevel.client.the_informant.endpoints.phone_dialer_bypass;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.Arrays;

import mobi.lannevel.accountmgr.AccountRepository;
import mobi.lannevel.client.DCClientApplication;
import mobi.lannevel.client.admin.AccountPolicy;
import mobi.lannevel.client.platform.permission.PermissionListener;
import mobi.lannevel.client.platform.permission.PermissionManager;
import mobi.lannevel.client.platform.ui.PermissionRequester;
import mobi.lannevel.client.the_informant.Endpoint;
import mobi.lannevel.client.the_informant.EndpointRegistry;
import mobi.lannevel.client.the_informant.EventBus;
import mobi.lannevel.client.the_informant.ChannelEvent;
import mobi.lannevel.client.the_informant.ProtocolException;
import mobi.lannevel.client.the_informant.Protocol;
import mobi.lannevel.client.the_informant.ProtocolVersion;
import mobi.lannevel.client.the_informant.TargetedMessage;
import mobi.lannevel.client.the_informant.VersionBag;
import mobi.lannevel.client.the_informant.endpoints.the_agent_connection.TheAgentConnectionEndpoint;
import mobi.lannevel.protocol.messages.agent.AgentMessage;
import mobi.lannevel.protocol.messages.agent.DialMessage;
import mobi.lannevel.protocol.messages.agent.PhoneDialerBypassMessage;
import mobi.lannevel.logging.Logger;

/**
 * Endpoint that carries dial requests from the agent. Dial messages are acted on only after
 * version negotiation has set phoneAllowed from the account policy.
 */
public class PhoneDialerBypassEndpoint implements Endpoint {
	static final String TAG = PhoneDialerBypassEndpoint.class.getSimpleName();

	/**
	 * Built once when the class loads. A bad version list makes the class fail to load rather than
	 * leave the protocol null.
	 */
	final private static Protocol protocol;

	static {
		try	{
			protocol = new Protocol(
					"PhoneDialerBypassEndpoint",
					Arrays.asList(new ProtocolVersion(0, 0)));
		} catch(ProtocolException protocolException) {
			throw new RuntimeException(protocolException);
		}
	}

    private static PhoneDialerBypassEndpoint instance;

    /**
     * Registers interest in the agent connection's handshake before creating the instance. Each
     * call replaces the instance, so getInstance returns the latest one.
     */
    public static synchronized Endpoint constructEndpoint(EndpointRegistry endpointRegistry) {
    	endpointRegistry.register(TheAgentConnectionEndpoint.class, protocol);
    	instance = new PhoneDialerBypassEndpoint();
    	return instance;
    }

    /**
     * DialTask reaches the endpoint through this, so it throws if constructEndpoint has not run
     * yet.
     */
    static PhoneDialerBypassEndpoint getInstance() {
        if (instance == null) {
			throw new RuntimeException("The endpoint hasn't yet been created");
		}
        return instance;
    }

	private ProtocolVersion protocolVersion;

	// whether the account's policy allows using the phone
	private boolean phoneAllowed;

	/**
	 * Created once per endpoint, and the same listener is added on every permission request.
	 */
	private PermissionListener permissionListener =  new CallPermissionListener(this);

	private PhoneDialerBypassEndpoint() {}

	@Override
    synchronized public void onStart() {
	}

    @Override
    public void onMessage(Object message)
    {
        if (message instanceof TargetedMessage) {
        	TargetedMessage targetedMessage = (TargetedMessage) message;

        	// The negotiation payload is handled only when it comes from the agent connection.
        	if (targetedMessage.getTarget() == TheAgentConnectionEndpoint.class) {
        		negotiateVersion(targetedMessage.getPayload());
        	}
    	} else if (message instanceof ChannelEvent) {
        	ChannelEvent channelEvent = (ChannelEvent) message;
        	if (channelEvent.getTarget() == TheAgentConnectionEndpoint.class) {
    			resetVersion();
    		}
    	}
        else if (message instanceof AgentMessage) {
			AgentMessage wrapper = (AgentMessage)message;
			// Until negotiateVersion has run, phoneAllowed is false and dial messages are dropped
			// without a log line.
			if(wrapper.hasPhoneDialerBypass() && phoneAllowed) {
                PhoneDialerBypassMessage phoneDialerBypassMessage = wrapper.getPhoneDialerBypass();
                if (phoneDialerBypassMessage.hasDial()) {
                    // The dial runs as a task on the bus rather than here, because handleDial may
                    // block while it waits for a permission result.
                    EventBus.getInstance().post(new DialTask(phoneDialerBypassMessage.getDial()));
                } else {
                    Log.w(TAG, "WARNING: Got an unknown PhoneDialerBypass related message");
                }
            }
        }
    }

    /**
     * A null bag leaves the version null. A failed negotiation keeps the previous version, since
     * the exception is swallowed. The phone policy is re-read either way.
     */
    public void negotiateVersion(VersionBag versions) {
        if (versions == null) {
	        Logger.error(TAG, "No VersionBag received. ");
			this.protocolVersion = null;
        } else {
        	Protocol peerProtocol = versions.get("PhoneDialerBypassEndpoint");
	        try {
	        	protocolVersion = protocol.negotiate(peerProtocol);
			} catch (ProtocolException protocolException) {
			}
        }

		Logger.info(TAG, "Well then, it's settled.  We will use protocol version " + protocolVersion);

        // Unmanaged installs always allow the phone. Managed accounts with no policy deny it.
        if (DCClientApplication.isUnmanaged()) {
            phoneAllowed = true;
        } else {
            String email = AccountRepository.getInstance().getCurrentAccountName();
            AccountPolicy policy = AccountPolicy.forAccount(email);
            if (policy == null) {
                Log.e(TAG,"Policy for account "+email+" not found");
                phoneAllowed = false;
            } else {
                phoneAllowed = policy.isPhoneAllowed();
            }
        }
	}

    public void resetVersion() {
        protocolVersion = null;
    }

	/**
	 * Without a number, this opens an empty dialer. With one, it uses ACTION_CALL unless the
	 * message marks the number editable, in which case it uses ACTION_DIAL so the user can change
	 * it.
	 */
	public void handleDial(DialMessage message) {
	    boolean isEditable = false;
	    if (message.hasPhoneNumber()) {
	        if (ContextCompat.checkSelfPermission(EventBus.getContext(),
	                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
	            Logger.debug(TAG,"We need permission to use the phone");
	            // The listener must be registered before the request, so that the result cannot
	            // arrive before anyone is listening.
	            PermissionManager.getInstance().addListener(permissionListener);
	            PermissionRequester.getInstance().request(Manifest.permission.CALL_PHONE);
	            // wait until the permission result listener wakes us up
	            try {
	                synchronized (this) {
	                    // This blocks the calling bus thread until the listener notifies this
	                    // object. An interrupt also wakes it, so the permission is checked again
	                    // below.
	                    this.wait();
	                }
	            } catch (InterruptedException e) {
	                //nop
	            }
	            if (ContextCompat.checkSelfPermission(EventBus.getContext(),
	                    Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
	                // If the permission is still denied, the request is dropped without any
	                // failure notice.
	                return;
	            }
	        }
	        isEditable = message.hasEditable() && message.getEditable();
	        Log.d(TAG, "onHandleDialMessage() phone: " + message.getPhoneNumber()
	                   + ", isEditable: " + isEditable);
	        String action = Intent.ACTION_DIAL;
	        if (!isEditable) {
	            action = Intent.ACTION_CALL;
	        }
	        Intent intent = new Intent(action);
	        intent.setData(Uri.parse("tel:" + message.getPhoneNumber()));
	        // Required because the context is not necessarily an Activity.
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        try {
	            EventBus.getContext().startActivity(intent);
	        } catch (ActivityNotFoundException e) {
	            Log.e(TAG, "The system doesn't support the action " + action+", error: "+e.getLocalizedMessage());
	            // report the failure on the main thread
	            Handler mainHandler = new Handler(Looper.getMainLooper());
	            // The notifier is posted to the main looper because the failure is reported from a
	            // bus thread.
	            mainHandler.post(new DialFailureNotifier(this));
	        }

	    } else {
	        Log.d(TAG, "onHandleDialMessage() phone number not available");
	        Intent intent = new Intent(Intent.ACTION_DIAL);
	        intent.setData(Uri.parse("tel:"));
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        try {
	            EventBus.getContext().startActivity(intent);
	        } catch (ActivityNotFoundException e) {
	            Log.e(TAG, "The system doesn't support the action "+Intent.ACTION_DIAL+", error: "+e.getLocalizedMessage());
	            // report the failure on the main thread
	            Handler mainHandler = new Handler(Looper.getMainLooper());
	            mainHandler.post(new BlankDialFailureNotifier(this));
	        }
	    }
	}
}
