// Stand-in for the LoadingBar library (dyhdyh): the factory that builds the loading view.
package com.dyhdyh.widget.loading.factory;

import android.view.View;
import android.view.ViewGroup;

public interface LoadingFactory {
    View onCreateView(ViewGroup parent);
}
