/*
 * Stand-in for Yandex MapKit's runtime (com.yandex.runtime), a native library that is not available here.
 * A view shown as a placemark (e.g. a label).
 */
package com.yandex.runtime.ui_view;

import android.view.View;

public class ViewProvider {
    private final View view;

    public ViewProvider(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
