// Stand-in for the support library's LinearLayoutManager (android.support.v7.widget), which no
// registry serves: scrolls its RecyclerView's vertical list to a row and finds the first row that
// is shown whole.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class LinearLayoutManager {
    RecyclerView recyclerView;
    private int pendingPosition = RecyclerView.NO_POSITION;

    public LinearLayoutManager(Context context) {
    }

    /**
     * Scrolls at once when the row already exists, while the library's scrollToPosition only
     * records the position and scrolls at the next layout.
     */
    public void scrollToPosition(int position) {
        pendingPosition = position;
        applyPendingScroll();
    }

    void applyPendingScroll() {
        if (recyclerView == null || pendingPosition == RecyclerView.NO_POSITION) {
            return;
        }
        LinearLayout rows = recyclerView.getRows();
        if (pendingPosition < rows.getChildCount()) {
            View row = rows.getChildAt(pendingPosition);
            recyclerView.scrollTo(0, row.getTop());
            if (row.getHeight() > 0 || pendingPosition == 0) {
                pendingPosition = RecyclerView.NO_POSITION;
            }
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        LinearLayout rows = recyclerView.getRows();
        int top = recyclerView.getScrollY();
        int bottom = top + recyclerView.getHeight();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row.getTop() >= top && row.getBottom() <= bottom) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
