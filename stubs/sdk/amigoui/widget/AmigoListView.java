// Stand-in for the Amigo UI framework's AmigoListView: the platform ListView, inflated from XML.
package amigoui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class AmigoListView extends ListView {
    public AmigoListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
