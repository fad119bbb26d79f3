package in.dorsanex.effortplus;

/**
 * Mutable holder of visible and enabled flags. Both are false until set and are read back through
 * getVisible and getEnabled.
 */
public class VisibilityState {
    private boolean visible;
    private boolean enabled;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getVisible() {
        return visible;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
