// Stand-in for the Amigo UI framework's AmigoEditText: the platform EditText, inflated from XML.
package amigoui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class AmigoEditText extends EditText {
    public AmigoEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
