package mobi.lannevel.client.widget;

import android.app.Activity;
import android.view.View;

/**
 * Keeps the system bars hidden while a full-screen screen shows its own navigation bar, and gives
 * them back when the screen is left with the back key.
 */
public class SystemUiController {
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private final View decorView;
    private final View navbar;

    public SystemUiController(View decorView, View navbar) {
        this.decorView = decorView;
        this.navbar = navbar;
    }

    public void attach() {
        decorView.setSystemUiVisibility(IMMERSIVE);
        navbar.setVisibility(View.VISIBLE);
    }

    public void handleBackPressed() {
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        ((Activity) navbar.getContext()).finish();
    }
}
