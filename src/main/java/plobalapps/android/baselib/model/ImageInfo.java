/*
 * An image's src, id and originalSrc. Only src has a setter, so it can be replaced while
 * originalSrc keeps its value.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;

public class ImageInfo implements Serializable {
    private String src;
    private String imageId;
    private String originalSrc;

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getImageId() {
        return imageId;
    }

    public String getOriginalSrc() {
        return originalSrc;
    }
}
