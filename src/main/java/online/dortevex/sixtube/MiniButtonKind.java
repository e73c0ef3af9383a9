/*
 * Six player control actions; their declaration order fixes their ordinals at 0 to 5.
 */
package online.dortevex.sixtube;

/** Player control actions. */
public enum MiniButtonKind {
    EXPAND, CLOSE, PREV, PLAY, PAUSE, NEXT
}
