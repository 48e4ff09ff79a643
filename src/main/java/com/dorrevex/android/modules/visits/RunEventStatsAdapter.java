/*
 * Renders air or turn events as a sortable table. The list holds the presenter's big header view,
 * one table header with column labels and sort arrows, then one row per RunEventStatType event, or
 * a no-data row. The adapter uses the presenter's stat type list as its backing data and keeps a
 * copy of the starting order in unsortedRows. Each row's converter writes up to four values into
 * the row's slots. Tapping a header column cycles it through unsorted, ascending and descending,
 * reorders the shared list in place and redraws.
 */
package com.dorrevex.android.modules.visits;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.visits.logic.RunEventStatType;
import com.dorrevex.android.modules.visits.logic.VisitStatType;
import com.dorrevex.android.modules.visits.logic.VisitStatsPresenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Specific adapter for run event stats (airs/turns)
 */
public class RunEventStatsAdapter extends ArrayAdapter<VisitStatType> {

    /**
     * Selects the no-data text and the top header labels. Any value other than TYPE_TURN is
     * treated as airs.
     */
    public static final int TYPE_AIR = 1;
    public static final int TYPE_TURN = 2;

    /**
     * Every row and header has four value slots, matching the four ids looked up in getView.
     */
    private static final int MAX_VIEWS_IN_ROW = 4;
    /**
     * Sort states cycle through (state + 1) % 3 in doSortByColumn, so these values must stay 0, 1
     * and 2.
     */
    private static final int UNSORTED = 0;
    private static final int SORT_ASC = 1;
    private static final int SORT_DESC = 2;
    /**
     * View type codes returned by getItemViewType.
     */
    private static final int ROW = 0;
    private static final int HEADER = 1;

    /**
     * Scratch arrays shared by all getView calls. They are refilled before each use, so they point
     * into whichever view was bound last.
     */
    private TextView[] textViews = new TextView[MAX_VIEWS_IN_ROW];
    private ImageView[] imageViews = new ImageView[MAX_VIEWS_IN_ROW];
    private View[] views = new View[MAX_VIEWS_IN_ROW];
    private int rowResId;
    private int headerResId;
    private int foreColor;
    private int accentColor;
    /**
     * Unlike foreColor and accentColor, this stays a resource id, because it is applied with
     * setBackgroundResource.
     */
    private int backColor;
    private int iconWaveResId;
    private LayoutInflater inflater;
    private VisitStatsPresenter presenter;
    private boolean needTopHeader = false;
    /**
     * Sort state per column. After doSortByColumn, at most one entry is non-zero.
     */
    private int[] columnSortTypes = new int[MAX_VIEWS_IN_ROW];
    private int colorBg1;
    private int colorBg2;
    private int sortDrawableId;
    private int type;
    /**
     * Copy of the presenter's list taken at construction. Returning a column to UNSORTED replaces
     * the shared list with exactly this copy.
     */
    private List<VisitStatType> unsortedRows;

    public RunEventStatsAdapter(Context context, VisitStatsPresenter presenter, int rowResId, int headerResId,
                                int backColorResource, int foreColorResource, int iconWaveResId,
                                int accentColorResource, int sortDrawableId, int type) {
        // The presenter's list itself is the backing list, so sorting presenter.getStatTypes()
        // reorders this adapter's items directly.
        super(context, 0, 0, presenter.getStatTypes());
        this.inflater = LayoutInflater.from(context);
        this.rowResId = rowResId;
        this.headerResId = headerResId;
        this.backColor = backColorResource;
        Resources resources = context.getResources();
        this.foreColor = resources.getColor(foreColorResource);
        this.accentColor = resources.getColor(accentColorResource);
        this.presenter = presenter;
        this.type = type;
        unsortedRows = new ArrayList<>(presenter.getStatTypes());
        colorBg1 = resources.getColor(R.color.trace_white);
        colorBg2 = resources.getColor(R.color.trace_off_white);
        this.iconWaveResId = iconWaveResId;
        // angleVisualizer is a field initializer, so it already exists when the constructor body
        // runs, even though it is declared further down.
        angleVisualizer.init(context, this.accentColor);
        this.sortDrawableId = sortDrawableId;
    }

    /**
     * Returns this, so the call can be chained after the constructor.
     */
    public RunEventStatsAdapter setNeedTopHeader(boolean needTopHeader) {
        this.needTopHeader = needTopHeader;
        return this;
    }

    @Override
    public int getViewTypeCount() {
        // getItemViewType only returns 0 or 1; ListView needs this count to be larger than any
        // returned type.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is reported as HEADER whatever the item is. getView picks the layout from the
        // item's own type and reinflates when the recycled view's id does not match.
        int pos = position;
        return pos == 0 ? HEADER : ROW;
    }

    /**
     * One visualizer is shared by all rows. The constructor colours it with the accent colour, and
     * getView hands it to each row's converter.
     */
    private AngleVisualizer angleVisualizer = new AngleVisualizer();

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = convertView;
        VisitStatType statType = getItem(position);
        // Event rows are any RunEventStatType that is not a table header. This branch is tested
        // first, so a table header that is also a RunEventStatType falls through to the next
        // branch.
        if (statType.type != VisitStatType.TYPE_TABLE_HEADER && statType instanceof RunEventStatType) {
            // A recycled view is reused only if its root id equals the row layout id; otherwise a
            // new row is inflated.
            if (v == null || v.getId() != rowResId) {
                v = inflater.inflate(rowResId, null);
            }
            // Rows are striped by position: position 1 gets colorBg1, 2 gets colorBg2, 3 gets
            // colorBg1 again.
            v.setBackgroundColor(position % 2 == 0 ? colorBg2 : colorBg1);
            final RunEventStatType rowType = (RunEventStatType) statType;
            final TextView textView = (TextView) v.findViewById(R.id.point_num);
            textView.setText(String.valueOf(rowType.seqNum));
            textView.setBackgroundResource(backColor);
            textView.setTextColor(foreColor);

            final View topView = v.findViewById(R.id.half_way_divider);
            // The half-way divider in each row is shown only when the top header is enabled.
            topView.setVisibility(needTopHeader ? View.VISIBLE : View.GONE);

            textViews[0] = (TextView) v.findViewById(R.id.point_val1);
            textViews[1] = (TextView) v.findViewById(R.id.point_val2);
            textViews[2] = (TextView) v.findViewById(R.id.point_val3);
            textViews[3] = (TextView) v.findViewById(R.id.point_val4);

            imageViews[0] = (ImageView) v.findViewById(R.id.img_val1);
            imageViews[1] = (ImageView) v.findViewById(R.id.img_val2);
            imageViews[2] = (ImageView) v.findViewById(R.id.img_val3);
            imageViews[3] = (ImageView) v.findViewById(R.id.img_val4);

            views[0] = v.findViewById(R.id.lay_val1);
            views[1] = v.findViewById(R.id.lay_val2);
            views[2] = v.findViewById(R.id.lay_val3);
            views[3] = v.findViewById(R.id.lay_val4);

            rowType.converter.setAngleVisualizer(angleVisualizer);
            // The converter is set to this row's event, then fills the four text, image and
            // container slots; the fourth argument is null here.
            rowType.converter.set(rowType.event).displayValues(textViews, imageViews, views, null);
        } else if (statType.type == VisitStatType.TYPE_TABLE_HEADER) {
            if (v == null || v.getId() != headerResId) {
                v = inflater.inflate(headerResId, null);
            }
            // With the top header, a group label appears above the columns, and getTopHeader
            // supplies one or two strings for it.
            if (needTopHeader) {
                v.findViewById(R.id.top_header).setVisibility(View.VISIBLE);

                final View firstLeftDividerHead = v.findViewById(R.id.head_divider);
                firstLeftDividerHead.setBackgroundColor(accentColor);
                firstLeftDividerHead.setVisibility(View.VISIBLE);

                final View smallDividerHead = v.findViewById(R.id.head_divider1);
                smallDividerHead.setBackgroundColor(accentColor);

                final View topDiv1 = v.findViewById(R.id.half_way_divider1);
                topDiv1.setVisibility(View.VISIBLE);

                final View topDiv2 = v.findViewById(R.id.half_way_divider2);
                topDiv2.setVisibility(View.VISIBLE);

                final String[] topHeaderArr = getTopHeader();
                // textViews[0] and [1] briefly hold the top labels and are overwritten by the
                // column labels below.
                textViews[0] = (TextView) v.findViewById(R.id.head_top1);
                textViews[1] = (TextView) v.findViewById(R.id.head_top2);
                // With one label, the second label and the arrow are hidden. For example, turns
                // for "kite" give only {"Turns"}.
                if (topHeaderArr.length == 1) {
                    textViews[1].setVisibility(View.GONE);
                    v.findViewById(R.id.head_top_arrow).setVisibility(View.GONE);
                } else {
                    textViews[1].setVisibility(View.VISIBLE);
                    v.findViewById(R.id.head_top_arrow).setVisibility(View.VISIBLE);
                }

                // getTopHeader returns at most two strings, so only the two slots just looked up
                // are written.
                for (int i = 0; i < topHeaderArr.length; i++) {
                    textViews[i].setText(topHeaderArr[i]);
                }
            } else {
                // Without the top header, only the three dividers are hidden here.
                v.findViewById(R.id.head_divider).setVisibility(View.GONE);
                v.findViewById(R.id.half_way_divider1).setVisibility(View.GONE);
                v.findViewById(R.id.half_way_divider2).setVisibility(View.GONE);
            }
            final ImageView accentIcon = (ImageView) v.findViewById(R.id.head_accent_icon);
            accentIcon.setImageResource(iconWaveResId);

            textViews[0] = (TextView) v.findViewById(R.id.head_val1);
            textViews[1] = (TextView) v.findViewById(R.id.head_val2);
            textViews[2] = (TextView) v.findViewById(R.id.head_val3);
            textViews[3] = (TextView) v.findViewById(R.id.head_val4);

            imageViews[0] = (ImageView) v.findViewById(R.id.img_sort1);
            imageViews[1] = (ImageView) v.findViewById(R.id.img_sort2);
            imageViews[2] = (ImageView) v.findViewById(R.id.img_sort3);
            imageViews[3] = (ImageView) v.findViewById(R.id.img_sort4);

            // Unsorted columns hide their arrow with INVISIBLE, so the space stays in the layout.
            // Descending uses the same drawable rotated 180 degrees.
            for (int i = 0; i < imageViews.length; i++) {
                ImageView imageView = imageViews[i];
                if (imageView != null) {
                    if (columnSortTypes[i] == UNSORTED) {
                        imageView.setVisibility(View.INVISIBLE);
                    } else {
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageResource(sortDrawableId);
                    }
                    imageView.setRotation(columnSortTypes[i] == SORT_DESC ? 180f : 0f);
                }
            }

            views[0] = v.findViewById(R.id.lay_sort1);
            views[1] = v.findViewById(R.id.lay_sort2);
            views[2] = v.findViewById(R.id.lay_sort3);
            views[3] = v.findViewById(R.id.lay_sort4);

            // Listeners are attached on every bind, because the header view may be new or
            // recycled.
            addClickableSort(views);

            // The table header item must be a RunEventStatType, because its converter supplies the
            // column labels; any other type makes this cast throw ClassCastException.
            RunEventStatType rowType = (RunEventStatType) statType;
            rowType.converter.displayLabels(textViews, views);
        } else if (statType.type == VisitStatType.TYPE_BIG_HEADER) {
            // Big header and no-data rows ignore convertView. The big header view comes from the
            // presenter, and the no-data row is inflated anew each time.
            v = presenter.getBigStatsHeaderView();
        } else if (statType.type == VisitStatType.TYPE_NO_DATA_ROW) {
            v = inflater.inflate(R.layout.no_run_data_item, null);
            final TextView textView = (TextView) v.findViewById(R.id.no_data_text);
            // The message follows the adapter's type set at construction, not the item.
            textView.setText(type == TYPE_TURN ? R.string.no_turns_for_run : R.string.no_airs_for_run);
        }
        return v;
    }

    /**
     * Maps the presenter's sub-sport key to top header labels in two steps: key to index, then
     * index group to labels. Unknown keys leave index at -1 and fall to the default, so the result
     * is always one or two labels. The key must be non-null, since a switch on a null String
     * throws NullPointerException. For turns, "kite", "wind" and "wake" give {"Turns"}; all other
     * keys give {"Bottom Turn", "Top Turn"}.
     */
    private String[] getTopHeader() {
        String[] strings = null;
        if (type == TYPE_TURN) {
            int index = -1;
            switch (presenter.getSubSportKey()) {
                case "kite":
                    index = 1;
                    break;
                case "wind":
                    index = 0;
                    break;
                case "wake":
                    index = 2;
                    break;
                case "surf":
                    index = 3;
                    break;
                case "sup_surf":
                    index = 4;
                    break;
                case "sup_race":
                    index = 5;
                    break;
                case "kayak":
                    index = 6;
                    break;
            }
            switch (index) {
                case 0:
                case 1:
                case 2:
                    strings = new String[]{"Turns"};
                    break;
                default:
                    strings = new String[]{"Bottom Turn", "Top Turn"};
                    break;
            }
        } else {
            // For airs, "kite", "wind" and "wake" give {"Airs", "Landing"}. "snow" and
            // "mountain_bike" give {"Jumps", "Height"}. Every other key, including unknown ones,
            // gives {"Bottom Turn", "Air"}.
            int index = -1;
            switch (presenter.getSubSportKey()) {
                case "kite":
                    index = 1;
                    break;
                case "wind":
                    index = 0;
                    break;
                case "wake":
                    index = 2;
                    break;
                case "mountain_bike":
                    index = 4;
                    break;
                case "snow":
                    index = 3;
                    break;
                case "surf":
                    index = 5;
                    break;
                case "sup_surf":
                    index = 6;
                    break;
                case "sup_race":
                    index = 7;
                    break;
                case "kayak":
                    index = 8;
                    break;
            }

            switch (index) {
                case 0:
                case 1:
                case 2:
                    strings = new String[]{"Airs", "Landing"};
                    break;
                case 3:
                case 4:
                    strings = new String[]{"Jumps", "Height"};
                    break;

                default:
                    strings = new String[]{"Bottom Turn", "Air"};
                    break;
            }
        }
        return strings;
    }

    /**
     * Gives each non-null slot the next column index in order. i advances only for non-null views,
     * so with {a, null, c, d}, c becomes column 1 and d becomes column 2.
     */
    private void addClickableSort(View[] views) {
        int i = 0;
        for (final View view : views) {
            if (view != null) {
                final int index = i;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doSortByColumn(index);
                    }
                });
                i++;
            }
        }
    }

    /**
     * Sorts by one column at a time: the tapped column advances its state and every other column
     * resets to UNSORTED.
     */
    private void doSortByColumn(final int columnIdx) {
        List<VisitStatType> sortList = presenter.getStatTypes();
        // Example: a column at SORT_ASC (1) moves to (1 + 1) % 3 = 2, SORT_DESC; from SORT_DESC it
        // moves to (2 + 1) % 3 = 0, UNSORTED.
        final int sortType = (columnSortTypes[columnIdx] + 1) % 3;
        for (int i = 0; i < columnSortTypes.length; i++) {
            columnSortTypes[i] = UNSORTED;
        }
        columnSortTypes[columnIdx] = sortType;
        switch (sortType) {
            case SORT_ASC: {
                // The big header stays first and the table header second. Only the sign of -2, 2,
                // -1 and 1 matters to Collections.sort.
                Collections.sort(sortList, new Comparator<VisitStatType>() {
                    @Override
                    public int compare(VisitStatType lhs, VisitStatType rhs) {
                        int columnResult;
                        if (lhs.type == VisitStatType.TYPE_BIG_HEADER) {
                            columnResult = -2;
                        } else if (rhs.type == VisitStatType.TYPE_BIG_HEADER) {
                            columnResult = 2;
                        } else if (lhs.type == VisitStatType.TYPE_TABLE_HEADER) {
                            columnResult = -1;
                        } else if (rhs.type == VisitStatType.TYPE_TABLE_HEADER) {
                            columnResult = 1;
                        } else {
                            // Every item that is not one of the two headers is cast to
                            // RunEventStatType, so the list must hold only headers and
                            // RunEventStatType rows when a sort runs. A missing value compares as
                            // 0.0.
                            RunEventStatType lhsType = (RunEventStatType) lhs;
                            RunEventStatType rhsType = (RunEventStatType) rhs;
                            double leftVal = lhsType.converter.getValueDouble(lhsType.event, columnIdx, 0.0);
                            double rightVal = rhsType.converter.getValueDouble(rhsType.event, columnIdx, 0.0);
                            columnResult = Double.compare(leftVal, rightVal);
                        }
                        return columnResult;
                    }
                });
                break;
            }
            // Headers are ordered as in the ascending case; only the value comparison is reversed,
            // by swapping the arguments to Double.compare.
            case SORT_DESC: {
                Collections.sort(sortList, new Comparator<VisitStatType>() {
                    @Override
                    public int compare(VisitStatType lhs, VisitStatType rhs) {
                        int columnResult;
                        if (lhs.type == VisitStatType.TYPE_BIG_HEADER) {
                            columnResult = -2;
                        } else if (rhs.type == VisitStatType.TYPE_BIG_HEADER) {
                            columnResult = 2;
                        } else if (lhs.type == VisitStatType.TYPE_TABLE_HEADER) {
                            columnResult = -1;
                        } else if (rhs.type == VisitStatType.TYPE_TABLE_HEADER) {
                            columnResult = 1;
                        } else {
                            RunEventStatType lhsType = (RunEventStatType) lhs;
                            RunEventStatType rhsType = (RunEventStatType) rhs;
                            double leftVal = lhsType.converter.getValueDouble(lhsType.event, columnIdx, 0.0);
                            double rightVal = rhsType.converter.getValueDouble(rhsType.event, columnIdx, 0.0);
                            columnResult = Double.compare(rightVal, leftVal);
                        }
                        return columnResult;
                    }
                });
                break;
            }
            // Instead of sorting, this restores the order from construction by refilling the
            // shared list from the saved copy.
            case UNSORTED: {
                sortList.clear();
                sortList.addAll(unsortedRows);
                break;
            }
        }
        // The list changed in place, so the adapter redraws. This also rebinds the header with its
        // new arrows.
        notifyDataSetChanged();
    }
}
