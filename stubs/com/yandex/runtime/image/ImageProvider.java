/*
 * Stand-in for Yandex MapKit's runtime (com.yandex.runtime), a native library that is not available here.
 * An icon for a placemark; the stand-in only remembers which resource it is.
 */
package com.yandex.runtime.image;

import android.content.Context;

public abstract class ImageProvider {

    public abstract String getId();

    public static ImageProvider fromResource(Context context, final int resourceId) {
        final String id = context.getResources().getResourceEntryName(resourceId);
        return new ImageProvider() {
            @Override
            public String getId() {
                return id;
            }
        };
    }
}
