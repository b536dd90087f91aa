/*
 * Feeds a list view from a growable list of entries. add appends an entry and notifies observers
 * so the list redraws, and getView reuses rows it built before by reading the RowViews holder kept
 * in each row's tag. Row sizes are given in density-independent units and converted through the
 * context's display metrics.
 */
package app.mpos.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List adapter over ListEntry rows. Each row is built in code: a horizontal LinearLayout with the
 * entry's icon and its text. A row's id is its position.
 */
public class ItemListAdapter extends BaseAdapter {

    public final ArrayList<ListEntry> items = new ArrayList<ListEntry>();
    public final Context context;

    public ItemListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Each call notifies observers on its own, so adding ten entries causes ten refreshes.
     */
    public void add(ListEntry item) {
        items.add(item);
        notifyDataSetChanged();
    }

    /**
     * Same as add: both append the entry and notify observers.
     */
    public void addItem(ListEntry item) {
        add(item);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ListEntry getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Because the id is the position, an entry's id changes whenever entries before it change;
        // hasStableIds keeps BaseAdapter's default of false.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowViews row;
        View view = convertView;
        // Only rows built here carry RowViews; anything else is replaced by a new row.
        if (view == null || !(view.getTag() instanceof RowViews)) {
            row = new RowViews();
            view = createRow(row);
            view.setTag(row);
        } else {
            row = (RowViews) view.getTag();
        }

        ListEntry item = items.get(position);
        // Icon 0 means no icon, so the drawable is cleared and the view collapsed with GONE,
        // letting the text start at the padding. Clearing it also stops a reused row from showing
        // the previous entry's icon.
        if (item.icon != 0) {
            row.icon.setImageResource(item.icon);
            row.icon.setVisibility(View.VISIBLE);
        } else {
            row.icon.setImageDrawable(null);
            row.icon.setVisibility(View.GONE);
        }
        row.text.setText(item.title);
        return view;
    }

    private View createRow(RowViews row) {
        int padding = dp(12);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.setMinimumHeight(dp(56));
        // The row's parent is the list itself, so the row gets AbsListView's own layout params
        // type.
        layout.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        row.icon = new ImageView(context);
        row.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(32), dp(32));
        iconParams.rightMargin = padding;
        layout.addView(row.icon, iconParams);

        row.text = new TextView(context);
        row.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        row.text.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 gives the text all the width left after the 32dp icon and its
        // right margin.
        layout.addView(row.text, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return layout;
    }

    private int dp(int value) {
        // For example, at a density of 2.0, dp(12) gives 24 pixels and dp(56) gives 112; the cast
        // drops any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    /**
     * The two views of a row, kept in its tag for reuse.
     */
    private static class RowViews {
        ImageView icon;
        TextView text;
    }
}
