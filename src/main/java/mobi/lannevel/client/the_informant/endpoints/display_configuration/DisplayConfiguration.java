package mobi.lannevel.client.the_informant.endpoints.display_configuration;

/**
 * One display configuration: width and height in pixels, density in dpi.
 */
public class DisplayConfiguration {
    public final int width;
    public final int height;
    public final int density;

    public DisplayConfiguration(int width, int height, int density) {
        this.width = width;
        this.height = height;
        this.density = density;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof DisplayConfiguration)) {
            return false;
        }
        DisplayConfiguration that = (DisplayConfiguration) other;
        return width == that.width && height == that.height && density == that.density;
    }

    @Override
    public int hashCode() {
        return (width * 31 + height) * 31 + density;
    }

    @Override
    public String toString() {
        return width + " x " + height + ", " + density + " dpi";
    }
}
