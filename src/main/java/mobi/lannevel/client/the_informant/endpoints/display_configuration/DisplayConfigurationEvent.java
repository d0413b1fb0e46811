package mobi.lannevel.client.the_informant.endpoints.display_configuration;

/**
 * What the display configuration endpoint tells its subscribers.
 */
public enum DisplayConfigurationEvent {
    VirtualDisplayInfoIsValid,
    VirtualDisplayReconfigured,
    VirtualDisplayNoChange,
    Reset
}
