package mobi.lannevel.client.the_informant.endpoints.camera;

import java.util.concurrent.Future;

import mobi.lannevel.logging.Logger;

/**
 * Holds preview.lock for the whole run, so stopEncoding gets the lock only after finished is set.
 */
class PreviewLoop implements Runnable {
    final PreviewEncoder preview;

    PreviewLoop(PreviewEncoder preview) {
        this.preview = preview;
    }
    
    @Override
    public void run() {
        int frameCount = 0;
        long start = System.nanoTime();
        boolean dropped = false;
                
        synchronized (preview.lock) {
            try {
            	while (!preview.stopRequested) {
            		/*
            		 * Pull out encoded data, unless the last frame was dropped.
            		 */
            		if (!dropped)
            			preview.drainEncoder(false);
        		
            		dropped = false;
        		
            		/*
            		 * Skip this round if no new preview frame is available.
            		 */
            		if (!preview.textureHolder.awaitNewImage())
            			continue;
        		
            		// Both GL steps run on the executor and this thread waits for each one. A failure
            		// is only logged and the loop continues.
            		Future updateCameraTex = preview.executor.submit(new TextureUpdateTask(preview));
            		try {
            			/*
            			 * Block until the texture update has completed.
            			 */
    					updateCameraTex.get();
    				}
            		catch (Exception e) {
    					Logger.debug(PreviewEncoder.tag, "updateCameraTex interrupted!.");
    				}
        		
        		
            		// The drop check comes after the texture update, so only rendering to the encoder
            		// is skipped.
            		if (preview.frameSink.shouldDropFrame()) {
            			Logger.debug(PreviewEncoder.tag, "Dropping preview frame.");
            			dropped = true;
            			continue;
            		}
        		
        		
            		Future renderPreview = preview.executor.submit(new PreviewRenderTask(preview, start, frameCount));
            		try {
            			/*
            			 * Block until rendering of the preview has completed.
            			 */
    					renderPreview.get();
    				}
            		catch (Exception e) {
    					Logger.debug(PreviewEncoder.tag, "renderPreview interrupted!.");
    				}
        		
            		frameCount++;
            	}
            
            	/*
            	 * stopEncoding() waits on the lock for the encoder to be drained.
            	 */
                preview.drainEncoder(true);
            } finally {
                // Also set when the loop fails, so that stopEncoding never waits for a thread that
                // has ended.
                preview.finished = true;
                preview.lock.notifyAll();
            }
        }
    }
}
