package mobi.lannevel.client.the_informant.endpoints.camera;

import mobi.lannevel.client.core.state.StateListener;
import mobi.lannevel.logging.Logger;

/**
 * Follows the StateMachine focus. On exit, DISCONNECTED becomes OFF and ACTIVE becomes
 * OUT_OF_FOCUS. On enter, OFF becomes DISCONNECTED and OUT_OF_FOCUS becomes ACTIVE. Any other
 * state is only logged.
 */
class ClientStateListener implements StateListener {
    final CameraServiceClient owner;

    ClientStateListener(CameraServiceClient owner) {
        this.owner = owner;
    }
    
    @Override
    public void onStateExit() {
        synchronized (owner) {
            switch (owner.state) {
            case DISCONNECTED:
                owner.setState(ClientState.OFF);
                break;
            case ACTIVE:
                owner.setState(ClientState.OUT_OF_FOCUS);
                break;
            default:
                Logger.debug(owner.tag, "Unexpected onStateExit from "
                        + owner.state + " state");
            }
        }
    }

    @Override
    public void onStateEnter() {
        synchronized (owner) {
            switch (owner.state) {
            case OFF:
                owner.setState(ClientState.DISCONNECTED);
                break;
            case OUT_OF_FOCUS:
                owner.setState(ClientState.ACTIVE);
                break;
            default:
                Logger.debug(owner.tag, "Unexpected onStateEnter from "
                        + owner.state + " state");
            }
        }
    }
}
