// Stand-in for Google Mobile Ads' native ad view, which is not served here: an empty view.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class NativeExpressAdView extends View {
    public NativeExpressAdView(Context context) {
        super(context);
    }
}
