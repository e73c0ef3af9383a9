/*
 * Runnable carrying one float for a MainActivity player call. Kind 0 forwards it as the volume and
 * every other kind as the playback speed, so an unknown kind becomes a speed change.
 */
package online.dortevex.sixtube;

public final class FloatBridgeTask implements Runnable {
    
    public final MainActivity activity;
    public final float value;
    public final int kind;
    
    public FloatBridgeTask(MainActivity activity, float value, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }
    
    @Override
    public final void run() {
        switch (kind) {
            case 0: MainActivity.SixTubeAndroidBridge.forwardExoSetVolume(activity, value); return;
            default: MainActivity.SixTubeAndroidBridge.forwardExoSetSpeed(activity, value); return;
        }
    }
    
}
