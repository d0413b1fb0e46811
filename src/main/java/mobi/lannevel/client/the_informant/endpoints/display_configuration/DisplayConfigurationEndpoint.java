package mobi.lannevel.client.the_informant.endpoints.display_configuration;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;

import mobi.lannevel.client.activity.launch.ActivityLauncher;
import mobi.lannevel.client.the_informant.ChannelEvent;
import mobi.lannevel.client.the_informant.Endpoint;
import mobi.lannevel.client.the_informant.EndpointRegistry;
import mobi.lannevel.client.the_informant.EventBus;
import mobi.lannevel.client.the_informant.Protocol;
import mobi.lannevel.client.the_informant.ProtocolException;
import mobi.lannevel.client.the_informant.ProtocolVersion;
import mobi.lannevel.client.the_informant.TargetedMessage;
import mobi.lannevel.client.the_informant.VersionBag;
import mobi.lannevel.client.the_informant.endpoints.the_agent_connection.TheAgentConnectionEndpoint;
import mobi.lannevel.logging.Logger;
import mobi.lannevel.protocol.messages.agent.AgentMessage;
import mobi.lannevel.protocol.messages.agent.DisplayConfigurationInfo;
import mobi.lannevel.protocol.messages.agent.DisplayConfigurationStatus;
import mobi.lannevel.protocol.messages.agent.VirtualDisplay;
import mobi.lannevel.protocol.messages.client.ClientMessage;
import mobi.lannevel.protocol.messages.client.ClientMessageBuilder;
import mobi.lannevel.protocol.messages.client.DisplayHandshake;
import mobi.lannevel.protocol.messages.client.DisplayHandshakeBuilder;
import mobi.lannevel.protocol.messages.client.DisplayInfo;
import mobi.lannevel.protocol.messages.client.DisplayInfoBuilder;
import mobi.lannevel.protocol.messages.client.DisplayReport;
import mobi.lannevel.protocol.messages.client.DisplayReportBuilder;
import mobi.lannevel.protocol.messages.client.TargetDisplayConfiguration;
import mobi.lannevel.protocol.messages.client.TargetDisplayConfigurationBuilder;

/**
 * Single endpoint tracking the virtual display's current, available and best configurations,
 * reported by the agent connection. It forwards changes to subscribers.
 */
public class DisplayConfigurationEndpoint implements Endpoint {
    private static final String TAG = DisplayConfigurationEndpoint.class.getSimpleName();
    private static Protocol protocol;

    static {
        try {
            protocol = new Protocol("DisplayConfigurationEndpoint",
                    Arrays.asList(new ProtocolVersion(0, 0)));
        } catch (ProtocolException e) {
            throw new RuntimeException(e);
        }
    }

    private static DisplayConfigurationEndpoint instance;

    /**
     * Replaces the shared instance each time it is called; getInstance returns null until this has
     * run.
     */
    public static synchronized Endpoint constructEndpoint(EndpointRegistry registry) {
        registry.register(TheAgentConnectionEndpoint.class, protocol);
        instance = new DisplayConfigurationEndpoint();
        return instance;
    }

    public static DisplayConfigurationEndpoint getInstance() {
        return instance;
    }

    /**
     * Told of each event by publish, in the order they subscribed.
     */
    private ArrayList<DisplayConfigurationSubscriber> subscribers;
    private DisplayConfiguration currentConfiguration;
    private DisplayConfiguration[] availableConfigurations;
    private DisplayConfiguration[] bestConfigurations;
    private boolean hasDisplayInfo;
    private ProtocolVersion protocolVersion;

    private DisplayConfigurationEndpoint() {
        hasDisplayInfo = false;
        subscribers = new ArrayList<>();
    }

    @Override
    public synchronized void onStart() {
    }

    /**
     * A version bag from the agent connection starts negotiation and the display reports; any
     * channel event from it clears all state.
     */
    @Override
    public void onMessage(Object message) {
        if (message instanceof TargetedMessage) {
            TargetedMessage targetedMessage = (TargetedMessage) message;
            if (targetedMessage.getTarget() == TheAgentConnectionEndpoint.class) {
                negotiateProtocol(targetedMessage.getPayload());
            }
        } else if (message instanceof ChannelEvent) {
            ChannelEvent channelEvent = (ChannelEvent) message;
            if (channelEvent.getTarget() == TheAgentConnectionEndpoint.class) {
                reset();
            }
        } else if (message instanceof AgentMessage) {
            AgentMessage agentMessage = (AgentMessage) message;
            if (agentMessage.hasDisplayConfigurationInfo()) {
                handleDisplayInfo(agentMessage.getDisplayConfigurationInfo());
            } else if (agentMessage.hasDisplayConfigurationStatus()) {
                handleStatusMessage(agentMessage.getDisplayConfigurationStatus());
            }
        }
    }

    public synchronized void subscribe(DisplayConfigurationSubscriber subscriber) {
        Logger.trace(TAG, "Subscribing " + subscriber.getClass().getSimpleName());
        if (subscribers.contains(subscriber)) {
            Logger.trace(TAG, "Subscriber " + subscriber.getClass().getSimpleName() + " already subscribed.");
        } else {
            subscribers.add(subscriber);
        }
        // A subscriber that joins after the info arrived still receives the valid event, even when
        // it was already subscribed.
        if (hasDisplayInfo) {
            subscriber.onDisplayConfigurationEvent(DisplayConfigurationEvent.VirtualDisplayInfoIsValid);
        }
    }

    private synchronized void publish(DisplayConfigurationEvent event) {
        for (DisplayConfigurationSubscriber subscriber : subscribers) {
            Logger.debug(TAG, "Publishing event %s to %s", event, subscriber.getClass().getCanonicalName());
            subscriber.onDisplayConfigurationEvent(event);
        }
    }

    /**
     * Subscribers hear VirtualDisplayReconfigured before the message is sent, and no reply is
     * awaited here.
     */
    public synchronized void sendConfigurationMessage(DisplayConfiguration configuration) {
        publish(DisplayConfigurationEvent.VirtualDisplayReconfigured);

        // Tell the target that it should use this configuration.
        DisplayInfoBuilder displayInfo = DisplayInfo.newBuilder();
        displayInfo.setWidth(configuration.width);
        displayInfo.setHeight(configuration.height);
        displayInfo.setDensity(configuration.density);

        TargetDisplayConfigurationBuilder target = TargetDisplayConfiguration.newBuilder();
        target.setDisplayInfo(displayInfo);

        ClientMessageBuilder clientMessage = ClientMessage.newBuilder();
        clientMessage.setTargetDisplayConfiguration(target);
        Logger.debug(TAG, "Sending the target display configuration message");

        EventBus.getInstance()
                .send(clientMessage);
    }

    /**
     * Publishes NoChange when the best list is empty or missing, when no current configuration is
     * known, or when the current one is among the best; otherwise it proposes the last best entry.
     */
    public synchronized void checkConfigurationMatch() {
        Logger.debug(TAG, "checkTheVirtualDisplayConfigurationMatch()");

        DisplayConfiguration[] bestConfigurations = getBestConfigurations();
        if (bestConfigurations == null || bestConfigurations.length == 0) {
            // We don't have the information we need! Let's get back to it.
            publish(DisplayConfigurationEvent.VirtualDisplayNoChange);
            return;
        }

        DisplayConfiguration previousConfiguration = getCurrentConfiguration();

        if (previousConfiguration == null) {
            // We don't have the information we need! Let's get back to it.
            publish(DisplayConfigurationEvent.VirtualDisplayNoChange);
            return;
        }

        // If any of the best choices match the now-current configuration, then we're good.
        for (DisplayConfiguration bestConfiguration : bestConfigurations) {
            if (bestConfiguration.equals(previousConfiguration)) {
                // We match! Let's get back to it.
                publish(DisplayConfigurationEvent.VirtualDisplayNoChange);
                return;
            }
        }

        // There was a mismatch! We need to send another message, proposing the last
        // of the best configurations.
        sendConfigurationMessage(bestConfigurations[bestConfigurations.length - 1]);
    }

    DisplayConfiguration getCurrentConfiguration() {
        return currentConfiguration;
    }

    DisplayConfiguration[] getAvailableConfigurations() {
        return availableConfigurations;
    }

    DisplayConfiguration[] getBestConfigurations() {
        return bestConfigurations;
    }

    private void negotiateProtocol(VersionBag bag) {
        if (bag == null) {
            Logger.trace(TAG, "No VersionBag received. ");
            // With no version bag the version becomes null, but the handshake and physical report
            // are still sent.
            protocolVersion = null;
        } else {
            Protocol theirProtocol = bag.get("DisplayConfigurationEndpoint");
            try {
                // When negotiation throws, the old version is kept; it can be null after a reset.
                protocolVersion = protocol.negotiate(theirProtocol);
            } catch (ProtocolException ex) {
                // Keep the previous protocol version.
            }
        }
        Logger.info(TAG, "Well then, it's settled.  We will use protocol version " + protocolVersion);

        DisplayHandshakeBuilder handshake = DisplayHandshake.newBuilder();
        DisplayReportBuilder wrapper = DisplayReport.newBuilder();
        wrapper.setHandshake(handshake);
        ClientMessageBuilder clientMessage = ClientMessage.newBuilder();
        clientMessage.setDisplayReport(wrapper);
        Logger.debug(TAG, "Sending a handshake");

        EventBus.getInstance()
                .send(clientMessage);

        WindowManager windowManager = (WindowManager) EventBus.getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay()
                .getRotation();
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay()
                .getMetrics(metrics);

        int width;
        int height;
        // Rotations 0 and 2 are the natural orientation and its reverse, so the pixel sizes are
        // used as reported. At 90 or 270 degrees the width and height are swapped, so the report
        // always gives natural-orientation sizes. For example, 1920x1080 read in landscape on a
        // portrait device is sent as 1080x1920.
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        } else {
            width = metrics.heightPixels;
            height = metrics.widthPixels;
        }
        int dpi = metrics.densityDpi;
        DisplayInfoBuilder info = DisplayInfo.newBuilder();
        info.setWidth(width);
        info.setHeight(height);
        info.setDensity(dpi);

        DisplayReportBuilder displayInfo = DisplayReport.newBuilder();
        displayInfo.setPhysicalDisplay(info);

        ClientMessageBuilder physicalDisplayMessage = ClientMessage.newBuilder();
        physicalDisplayMessage.setDisplayReport(displayInfo);
        Logger.debug(TAG, "Sending the physical display report");

        EventBus.getInstance()
                .send(physicalDisplayMessage);



    }

    /**
     * Subscribers get Reset while the old configurations are still readable; they are cleared
     * afterwards.
     */
    private void reset() {
        protocolVersion = null;
        publish(DisplayConfigurationEvent.Reset);
        currentConfiguration = null;
        availableConfigurations = null;
        bestConfigurations = null;
        hasDisplayInfo = false;
    }

    /**
     * All three values and the validity flag are assigned together at the end, so a failure while
     * building the arrays leaves the previous state in place.
     */
    private void handleDisplayInfo(DisplayConfigurationInfo displayInfo) {
        DisplayConfiguration current = new DisplayConfiguration(displayInfo.getCurrent()
                .getWidth(), displayInfo.getCurrent()
                .getHeight(), displayInfo.getCurrent()
                .getDensity());

        Logger.debug(TAG, "Virtual Display Configuration: " + current);


        // The arrays are sized from the counts and filled from the lists, which assumes each count
        // equals its list's size.
        DisplayConfiguration[] available = new DisplayConfiguration[displayInfo.getAvailableCount()];
        int i = 0;
        for (VirtualDisplay display : displayInfo.getAvailableList()) {
            available[i++] = new DisplayConfiguration(display.getWidth(), display.getHeight(), display.getDensity());
        }

        Logger.debug(TAG, "\nAvailable Virtual Display Configurations");
        Logger.debug(TAG, "----------------------------------------");
        for (DisplayConfiguration configuration : available) {
            Logger.debug(TAG, "  " + configuration);
        }


        DisplayConfiguration[] best = new DisplayConfiguration[displayInfo.getBestCount()];
        i = 0;
        for (VirtualDisplay display : displayInfo.getBestList()) {
            best[i++] = new DisplayConfiguration(display.getWidth(), display.getHeight(), display.getDensity());
        }

        Logger.debug(TAG, "\nBest Virtual Display Configurations");
        Logger.debug(TAG, "-----------------------------------");
        for (DisplayConfiguration configuration : best) {
            Logger.debug(TAG, "  " + configuration);
        }

        currentConfiguration = current;
        availableConfigurations = available;
        bestConfigurations = best;
        hasDisplayInfo = true;

        publish(DisplayConfigurationEvent.VirtualDisplayInfoIsValid);
    }

    private void handleStatusMessage(DisplayConfigurationStatus message) {
        if (message.hasHandshake()) {
            Log.d(TAG, "Handshake");
        } else if (message.hasActivityUp()) {
            Log.d(TAG, "Virtual device activity is up");
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(EventBus.getContext()
                    .getPackageName(), DisplayConfigurationActivity.class.getCanonicalName()));
            // Clears any activities stacked above an existing instance of this screen instead of
            // opening another.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            ActivityLauncher.getInstance().startActivity(intent);
        }
    }



}
