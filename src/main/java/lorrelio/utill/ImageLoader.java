package lorrelio.utill;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Shows a picture from a URL, loaded in the background; an empty URL leaves the view empty.
 */
public class ImageLoader {

    public void displayImage(ImageView imageView, String url) {
        if (url != null && !url.isEmpty()) {
            imageView.setImage(new Image(url, true));
        }
    }
}
