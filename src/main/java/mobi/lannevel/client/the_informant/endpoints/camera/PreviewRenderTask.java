package mobi.lannevel.client.the_informant.endpoints.camera;

import android.graphics.SurfaceTexture;

import java.util.concurrent.Callable;

class PreviewRenderTask implements Callable {
	final PreviewEncoder owner;
	long timestamp = 0;
	int frameCount = 0;
	
	PreviewRenderTask(PreviewEncoder owner, long timestamp, int frameCount) {
		this.owner = owner;
		this.timestamp = timestamp;
		this.frameCount = frameCount;
	}
	
	@Override
	public Object call() {
		// The texture holds the image latched by the preceding texture update, and its timestamp
		// is the one read below.
		SurfaceTexture st = owner.textureHolder.getSurfaceTexture();
		
        /*
         * Render frame ourselves
         */
        owner.textureHolder.drawImage();
        
        /*
         * Set presentation timestamp from the SurfaceTexture
         */
        owner.surfaceEncoder.setPresentationTime(st.getTimestamp());
        // swapBuffers hands the drawn frame to the encoder and must follow setPresentationTime for
        // that time to apply.
        owner.surfaceEncoder.swapBuffers();
        
        return "Preview render successful";
	}
}
