/*
 * Immutable snapshot of the current track and its playback progress, with value semantics. The
 * constructor checks the three strings, and equals, hashCode and toString cover the same six
 * fields. Because positionMs takes part in equality, two snapshots that differ only in position
 * are unequal.
 */
package online.dortevex.sixtube;

import runtime.Checks;
import text.TextConcat;

public final class NowPlayingState {

    public final String title;
    public final String artist;
    public final String artworkUrl;
    public final boolean isPlaying;
    public final long durationMs;
    public final long positionMs;

    public NowPlayingState(String title, String artist, String artworkUrl,
                           boolean isPlaying, long durationMs, long positionMs) {
        // The checks run before any field is assigned, so a failing check never leaves a partly
        // filled object.
        Checks.checkParameter(title, "title");
        Checks.checkParameter(artist, "artist");
        Checks.checkParameter(artworkUrl, "artworkUrl");
        this.title = title;
        this.artist = artist;
        this.artworkUrl = artworkUrl;
        this.isPlaying = isPlaying;
        this.durationMs = durationMs;
        this.positionMs = positionMs;
    }
    
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NowPlayingState)) return false;
        NowPlayingState s = (NowPlayingState) other;
        if (!Checks.areEqual(title, s.title)) return false;
        if (!Checks.areEqual(artist, s.artist)) return false;
        if (!Checks.areEqual(artworkUrl, s.artworkUrl)) return false;
        if (isPlaying != s.isPlaying) return false;
        if (durationMs != s.durationMs) return false;
        return positionMs == s.positionMs;
    }
    
    @Override
    public final int hashCode() {
        // title is hashed with no null check, which relies on the constructor checks. Every field
        // mixed in here is also compared in equals, so equal states always give equal hashes.
        int h = title.hashCode() * 31;
        h = TextConcat.combine(h, 31, artist);
        h = TextConcat.combine(h, 31, artworkUrl);
        h += Boolean.hashCode(isPlaying);
        // The two long fields each get their own multiply by 31 after isPlaying is added, so
        // changing this order changes every hash value.
        h = h * 31 + Long.hashCode(durationMs);
        return h * 31 + Long.hashCode(positionMs);
    }
    
    @Override
    public final String toString() {
        return "NowPlayingState(title=" + title
                + ", artist=" + artist
                + ", artworkUrl=" + artworkUrl
                + ", isPlaying=" + isPlaying
                + ", durationMs=" + durationMs
                + ", positionMs=" + positionMs + ")";
    }
    
}
