// Stand-in for the Amigo UI framework's "intelligent call" hint view. The app builds one and starts
// its show animation without attaching it to a window, so nothing is shown.
package com.amigoui.internal.widget;

import android.content.Context;
import android.view.View;

public class AmigoIntellegentCallView extends View {
    public AmigoIntellegentCallView(Context context) {
        super(context);
    }

    public void startShowAnimation() {
    }
}
