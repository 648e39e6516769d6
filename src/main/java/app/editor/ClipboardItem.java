package app.editor;

/**
 * One clipboard image kept by ClipboardStore: its id, when it was made, the clip's own size, the
 * size of the skin it was cut from and the PNG file that holds it.
 */
public final class ClipboardItem {
    public String id;
    public double createdAt;
    public int sourceWidth;
    public int sourceHeight;
    public int sourceSkinSizeWidth;
    public int sourceSkinSizeHeight;
    public String imageFilename;

    public ClipboardItem() {
    }

    public ClipboardItem(String id, double createdAt, int sourceWidth, int sourceHeight, int sourceSkinSizeWidth,
            int sourceSkinSizeHeight, String imageFilename) {
        this.id = id;
        this.createdAt = createdAt;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        this.sourceSkinSizeWidth = sourceSkinSizeWidth;
        this.sourceSkinSizeHeight = sourceSkinSizeHeight;
        this.imageFilename = imageFilename;
    }
}
