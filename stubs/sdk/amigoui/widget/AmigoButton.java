// Stand-in for the Amigo UI framework's AmigoButton: the platform Button, inflated from XML.
package amigoui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class AmigoButton extends Button {
    public AmigoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
