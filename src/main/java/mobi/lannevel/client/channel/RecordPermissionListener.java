package mobi.lannevel.client.channel;

import android.Manifest;
import mobi.lannevel.client.platform.permission.PermissionListener;
import mobi.lannevel.logging.Logger;

/**
 * Listens for the result of the audio record permission request.
 */
class RecordPermissionListener implements PermissionListener {
    final RecordChannel recordChannel;
    RecordPermissionListener(RecordChannel recordChannel) {
        this.recordChannel = recordChannel;
    }

    @Override
    public void onRequestStarted() {
    }

    @Override
    public void onRequestFinished() {
    }

    @Override
    public void onPermissionResult(String permission, boolean value) {
        // Denied results are ignored, which leaves startRequested set.
        if(permission.equals(Manifest.permission.RECORD_AUDIO) && value) {
            Logger.debug(RecordChannel.class.getSimpleName(), "Permission result for audio record is " + value);

            synchronized(recordChannel) {
                //If we haven't canceled make sure we still care and want to record
                if (recordChannel.startRequested) {
                    recordChannel.startRecording(recordChannel.pendingStartCommand);
                }
            }
        }
    }
}
