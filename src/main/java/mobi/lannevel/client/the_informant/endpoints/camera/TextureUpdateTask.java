package mobi.lannevel.client.the_informant.endpoints.camera;

import java.util.concurrent.Callable;

/**
 * Latches the camera's newest preview image into the texture; it runs on the GL thread.
 */
class TextureUpdateTask implements Callable {
    final PreviewEncoder owner;

    TextureUpdateTask(PreviewEncoder owner) {
        this.owner = owner;
    }

    @Override
    public Object call() {
        owner.textureHolder.getSurfaceTexture().updateTexImage();
        return "Texture update successful";
    }
}
