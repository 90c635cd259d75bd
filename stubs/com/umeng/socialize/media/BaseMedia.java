// Replacement for the share SDK, which no registry serves.
package com.umeng.socialize.media;

/** What every shared medium has: its url, title, description and thumbnail. */
public abstract class BaseMedia {
    protected final String url;
    protected String title;
    protected String description;
    protected UMImage thumb;

    protected BaseMedia(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }

    public UMImage getThumb() {
        return thumb;
    }

    /** The text that goes with the medium: its title, description and url, one a line. */
    public String toText() {
        StringBuilder text = new StringBuilder();
        for (String part : new String[] {title, description, url}) {
            if (part != null && !part.isEmpty()) {
                text.append(text.length() == 0 ? "" : "\n").append(part);
            }
        }
        return text.toString();
    }
}
