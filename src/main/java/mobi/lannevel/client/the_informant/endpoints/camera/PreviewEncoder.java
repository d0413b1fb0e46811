package mobi.lannevel.client.the_informant.endpoints.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;

import mobi.lannevel.logging.Logger;
import mobi.lannevel.protocol.core.types.MediaFormatType;

/**
 * Encodes the camera preview to H.264. The camera draws into a SurfaceTexture, each frame is
 * rendered onto the encoder's input surface, and the encoded output goes to the FrameSink.
 */
public class PreviewEncoder {
    public static final String tag = PreviewEncoder.class
            .getSimpleName();

    /**
     * The id of this encoder's camera, which labels its frames.
     */
    int cameraId;
    
    private MediaCodec codec = null;
    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    
    PreviewTexture textureHolder;
    PreviewSurface surfaceEncoder;
    
    /**
     * stopRequested is written by stopEncoding and read by the PreviewProcessor thread; finished
     * is set by that thread under lock.
     */
    boolean stopRequested = false;
    boolean finished = false;
    
    FrameSink frameSink;
    Camera camera;
    ExecutorService executor;
    Object lock;
    
    public PreviewEncoder(int cameraId, Camera camera, ExecutorService executor, FrameSink frameSink)
    {
        this.frameSink = frameSink;
        this.cameraId = cameraId;
        this.camera = camera;
        this.executor = executor;
        lock = new Object();
    }
    
    /**
     * Blocks until the PreviewProcessor thread has drained the encoder to end of stream. The timed
     * wait only rechecks finished. The codec and texture are released only after that, because the
     * loop still uses them. An interrupt becomes a RuntimeException.
     */
    void stopEncoding() {
    	stopRequested = true;
    	
    	synchronized(lock) {
    		while (!finished) {
    			try {
					/*
					 * Wait for the PreviewProcessor thread to drain the encoder and
					 * set the 'finished' flag.
					 */
					lock.wait(2500);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
    		}
    	}
    	
    	releaseEncoder();
    	releaseSurfaceTexture();
    }
    
    private void setupPreviewTexture() {
    	textureHolder = new PreviewTexture(this);
    	SurfaceTexture st = textureHolder.getSurfaceTexture();
        
        try {
			// From here on the camera draws its preview frames into this texture.
			camera.setPreviewTexture(st);
		} catch (IOException e) {
			throw new RuntimeException("setPreviewTexture failed", e);
		}
    }
    
    private void startEncoder(int width, int height, int bitrate)
    {
        info = new MediaCodec.BufferInfo();
        // Create the Encoder and format string
        MediaFormat format = MediaFormat.createVideoFormat(
                "video/avc",
                width,
                height);

        // Format the Encoder for H.264 parameters
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        // The frame rate of 30 and a key frame every 5 seconds are fixed; only the bitrate follows
        // the camera's fps range.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
        Logger.debug(tag, "format: " + format);
        
        // Create a MediaCodec encoder, and configure it with our format.  Get a Surface
        // we can use for input and wrap it.
        try {
            codec = MediaCodec.createEncoderByType("video/avc");
        } catch (IOException e) {
        	Logger.error(
        			tag,
            		"Failed to create preview encoder object! Run for your lives!");
        	throw new RuntimeException("createEncoderByType failed", e);
        }
        // MediaCodec requires this order: configure, then createInputSurface, then start.
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        surfaceEncoder = new PreviewSurface(codec.createInputSurface());
        codec.start();
    }

    private void releaseEncoder() {
        Logger.debug(tag, "releasing encoder objects");
        
        // The codec is stopped before it is released. Calling this again does nothing because the
        // fields are nulled.
        if (codec != null) {
        	codec.stop();
        	codec.release();
        	codec = null;
        }
        
        if (surfaceEncoder != null) {
        	surfaceEncoder.release();
        	surfaceEncoder = null;
        }
    }
    
    private void releaseSurfaceTexture() {
    	Logger.debug(tag, "releaseSurfaceTexture");
        if (textureHolder != null) {
            textureHolder.release();
            textureHolder = null;
        }
    }
       
    /**
     * extracts all pending data from the encoder and forwards it to the frame sink
     * <p>
     * If endOfStream is not set, this returns when there is no more data to drain.  If it
     * is set, we send EOS to the encoder, and then iterate until we see EOS on the output.
     */
    final void drainEncoder(boolean endOfStream) {
        if (endOfStream) {
            Logger.debug(tag, "sending EOS to encoder");
            codec.signalEndOfInputStream();
        }

        // Each poll waits at most 10 ms. Without endOfStream, the first empty poll ends the drain;
        // with it, the loop runs until the EOS flag appears.
        ByteBuffer[] encoderOutputBuffers = codec.getOutputBuffers();
        while (true) {
            int encoderStatus = codec.dequeueOutputBuffer(info, 10000);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!endOfStream) {
                    break;      // out of while
                } else {
                    Logger.debug(tag, "no output available, spinning to await EOS");
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
                encoderOutputBuffers = codec.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                MediaFormat newFormat = codec.getOutputFormat();
                Logger.debug(tag, "encoder output format changed: " + newFormat);
            } else if (encoderStatus < 0) {
                Logger.warn(tag,
                        "unexpected result from dequeueOutputBuffer: " +
                        encoderStatus);
                // let's ignore it
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " +
                            encoderStatus + " was null");
                }
                
                int configInfo = 0;
                
                // H.264 codec-config buffers are marked with configInfo 1 so the sink can tell
                // them apart from frames.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                	configInfo = 1;
                	Logger.debug(tag, "BUFFER_FLAG_CODEC_CONFIG data received");
                }

                if (info.size != 0) {
                    // adjust the ByteBuffer values to match BufferInfo
                    encodedData.position(info.offset);
                    encodedData.limit(info.offset + info.size);
                    
                    Camera.Parameters param;
                    
                    try {
                        // The preview size is read for every frame to label it. If getParameters
                        // throws, the buffer goes back to the codec and the drain ends at once.
                        param = camera.getParameters();
                    }
                    catch (RuntimeException e) {
                    	Logger.debug(tag, "Failed to getParameters for camera #" + cameraId);
                    	codec.releaseOutputBuffer(encoderStatus, false);
                    	return;
                    }
                    
                    int imageWidth = param.getPreviewSize().width;
                    int imageHeight = param.getPreviewSize().height;
                    long timeMillis = System.currentTimeMillis();
                    
                    frameSink.sendFrame(
                    		encodedData,
                    		cameraId,
                    		imageWidth,
                    		imageHeight,
                    		0,
                    		MediaFormatType.MEDIA_FORMAT_H264,
                    		timeMillis,
                    		configInfo);

                    Logger.debug(
                            tag,
                            "sending " + info.size
                                    + " bytes to server");
                                   
                }

                // Every dequeued buffer, empty or not, is returned to the codec before the EOS
                // check.
                codec.releaseOutputBuffer(encoderStatus, false);

                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Logger.warn(tag,
                                "reached end of stream unexpectedly");
                    } else {
                        Logger.debug(tag, "end of stream reached");
                    }
                    
                    break;      // out of while
                }
            }
        }
    }
    
    void prepareEncoder() {
        Camera.Parameters param = camera.getParameters();
        Camera.Size size = param.getPreviewSize();    
        int width = size.width;
        int height = size.height;    
    
        int[] fpsRange = new int[2];
        param.getPreviewFpsRange(fpsRange);
        // The range is reported in fps times 1000, so 30000 becomes 30.
        int fps = fpsRange[1] / 1000;  // convert to fps
        int bitrateFactor = 40;
        
        // For example, 1280x720 at 30 fps gives 1280*720*8*30/40 = 5529600 bps. The product fits
        // in an int up to 3840x2160 at 30 fps.
        int bitrate = width * height * 8 * fps / bitrateFactor;
        
        startEncoder(width, height, bitrate);
        
        /*
         * Prepare the encoder's input surface before the preview texture is set up.
         */
        surfaceEncoder.makeCurrent();
        
        setupPreviewTexture();
    }
    
    /**
     * prepareEncoder must have run first, because the loop uses textureHolder and the codec.
     */
    public void startEncoding() {
    	stopRequested = false;
    	finished = false;
    	
        new Thread(new PreviewLoop(this), "PreviewProcessor").start();
    }
}
