/*
 * Runnable that passes its text to a MainActivity haptic forwarder when run. Kind 0 uses the
 * SixTubeAndroidBridge tap forwarder, and any other value uses the SpiritAndroidCompatBridge one.
 */
package online.dortevex.sixtube;

public final class StringBridgeTask implements Runnable {
    
    public final MainActivity activity;
    public final String text;
    public final int kind;
    
    public StringBridgeTask(MainActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }
    
    @Override
    public final void run() {
        switch (kind) {
            case 0: MainActivity.SixTubeAndroidBridge.forwardHapticTap(activity, text); return;
            default: MainActivity.SpiritAndroidCompatBridge.forwardHaptic(activity, text); return;
        }
    }
    
}
