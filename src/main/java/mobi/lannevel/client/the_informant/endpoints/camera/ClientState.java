package mobi.lannevel.client.the_informant.endpoints.camera;

/**
 * OFF: neither connected nor in focus. DISCONNECTED: in focus only. OUT_OF_FOCUS: connected only.
 * ACTIVE: both.
 */
enum ClientState {
    OFF,

    DISCONNECTED,

    ACTIVE,

    OUT_OF_FOCUS,
};
