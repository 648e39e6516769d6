/*
 * Holds one frame's id, two asset URIs and an autoplay flag in final fields; urlFor picks the URI
 * for a size.
 */
package app.frames;

public class FrameSource {
    public final String frameId;
    public final String smallUrl;   // asset:///... hoặc null
    public final String bigUrl;     // asset:///...
    public final boolean autoPlay;

    public FrameSource(String frameId, String smallUrl, String bigUrl, boolean autoPlay) {
        this.frameId = frameId;
        this.smallUrl = smallUrl;
        this.bigUrl = bigUrl;
        this.autoPlay = autoPlay;
    }

    public String urlFor(FrameSize s) {
        if (s == FrameSize.SMALL_150) {
            // A null or empty small URI falls back to bigUrl; any other size, including null, gets
            // bigUrl.
            return (smallUrl != null && !smallUrl.isEmpty()) ? smallUrl : bigUrl;
        }
        return bigUrl;
    }
}
