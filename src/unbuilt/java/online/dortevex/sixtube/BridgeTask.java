/*
 * Runnable that defers one boolean-argument bridge call. Kind 0 forwards fullscreen and kind 1
 * forwards zen glass mode to a MainActivity; any other kind runs the handoff reconnect on an
 * AetherMobileBridge. target is cast to the type each kind needs, so a mismatched pair throws
 * ClassCastException only when run.
 */
package online.dortevex.sixtube;

public final class BridgeTask implements Runnable {
    
    public final Object target;
    
    public final boolean flag;
    public final int kind;
    
    public BridgeTask(Object target, boolean value, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = value;
    }
    
    @Override
    public final void run() {
        switch (kind) {
            case 0: MainActivity.SixTubeAndroidBridge.forwardExoSetFullscreen((MainActivity) target, flag); return;
            case 1: MainActivity.SixTubeAndroidBridge.forwardSetZenGlassMode((MainActivity) target, flag); return;
            default: AetherMobileBridge.runHandoffReconnect((AetherMobileBridge) target, flag); return;
        }
    }
    
}
