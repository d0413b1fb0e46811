package mobi.lannevel.client.the_informant.endpoints.display_configuration;

/**
 * Hears the display configuration endpoint's events.
 */
public interface DisplayConfigurationSubscriber {
    void onDisplayConfigurationEvent(DisplayConfigurationEvent event);
}
