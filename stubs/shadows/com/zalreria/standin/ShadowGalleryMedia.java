/*
 * Stand-in for the phone's media provider (the gallery), which Robolectric does not have:
 * MediaStore.Images.Media.insertImage of a saved file adds it to this gallery and answers its
 * content URI; a missing file is refused as the real call refuses it.
 */
package com.zalreria.standin;

import android.content.ContentResolver;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

@Implements(MediaStore.Images.Media.class)
public class ShadowGalleryMedia {
    private static final List<String> IMAGES = new ArrayList<String>();

    @Implementation
    protected static synchronized String insertImage(ContentResolver cr, String imagePath, String name, String description)
            throws FileNotFoundException {
        if (!new File(imagePath).isFile()) {
            throw new FileNotFoundException(imagePath);
        }
        // The name and the description are ignored, and the file is neither decoded nor copied:
        // only its path is recorded.
        IMAGES.add(imagePath);
        return "content://media/external/images/media/" + IMAGES.size();
    }

    /** The paths of the images added to the gallery, oldest first. */
    public static synchronized List<String> images() {
        return new ArrayList<String>(IMAGES);
    }
}
