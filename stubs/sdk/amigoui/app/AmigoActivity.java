// Stand-in for the Amigo UI framework's AmigoActivity: a plain Activity that hands out an
// AmigoActionBar. The bar is applied to the window's ActionBar once content is set, so a subclass
// may still call requestWindowFeature after super.onCreate and set up the bar before content.
package amigoui.app;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;

public class AmigoActivity extends Activity {
    private AmigoActionBar mAmigoActionBar;

    public AmigoActionBar getAmigoActionBar() {
        if (mAmigoActionBar == null) {
            mAmigoActionBar = new AmigoActionBar();
        }
        return mAmigoActionBar;
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        if (mAmigoActionBar != null) {
            mAmigoActionBar.attach(getActionBar());
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onMenuItemSelected(featureId, item);
        }
        View.OnClickListener back = mAmigoActionBar == null ? null : mAmigoActionBar.getOnBackClickListener();
        if (back != null) {
            back.onClick(new View(this));
        } else {
            onBackPressed();
        }
        return true;
    }
}
