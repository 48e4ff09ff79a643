/*
 * Column header row for the airs or turns table: it shows a top title chosen by sub-sport, a label
 * per column with a sort arrow, and re-sorts the rows beneath it when a column is tapped. A tap
 * cycles that column's sort state and clears every other column. It then copies and sorts the
 * matching provider's rows, rebinds this header so the arrows are redrawn, and has the adapter
 * swap the sorted rows in for the group's current rows. The header's type decides the color (blue
 * or yellow), the provider key ("turns" or "jumps") and which rows sort first.
 */
package com.dorrevex.android.modules.visits.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.visits.CombinedStatAdapter;
import com.dorrevex.android.modules.visits.logic.RunEventStatType;
import com.dorrevex.android.modules.visits.logic.StatTableProvider;
import com.dorrevex.android.modules.visits.logic.VisitStatType;
import com.dorrevex.android.modules.visits.logic.VisitStatsPresenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AirTurnHeaderHolder extends BaseStatHolder {

  /**
   * Number of value columns per row; the stat row holder sizes its arrays with it too.
   */
  public static final int MAX_VIEWS_IN_ROW = 4;
  private static final int UNSORTED = 0;
  private static final int SORT_ASC = 1;
  private static final int SORT_DESC = 2;
  private View view;
  /**
   * Reused: the constructor first fills slots 0 and 1 with the top title views, then overwrites
   * all four with the column label views that bind works on.
   */
  private TextView textViews[] = new TextView[MAX_VIEWS_IN_ROW];
  private ImageView imageViews[] = new ImageView[MAX_VIEWS_IN_ROW];
  private View[] views = new View[MAX_VIEWS_IN_ROW];
  private int type;
  private VisitStatsPresenter presenter;
  /**
   * Sort state per column, one of UNSORTED, SORT_ASC or SORT_DESC; after any click at most one
   * entry is not UNSORTED.
   */
  private int[] columnSortTypes = new int[MAX_VIEWS_IN_ROW];
  /**
   * Set by bind and used by doSortByColumn to find this header's position in the adapter and its
   * group type.
   */
  private VisitStatType item;
  private CombinedStatAdapter adapter;

  public AirTurnHeaderHolder(
      View itemView,
      int type,
      VisitStatsPresenter presenter,
      CombinedStatAdapter adapter) {
    super(itemView);
    this.view = itemView;
    this.type = type;
    this.presenter = presenter;
    this.adapter = adapter;

    view.findViewById(R.id.top_header).setVisibility(View.VISIBLE);
    View vh = view.findViewById(R.id.head_divider);
    // type 15 is the turns header, everything else is airs
    int color = type == VisitStatType.TYPE_TURN_HEAD2 ?
        view.getResources().getColor(R.color.trace_blue) :
        view.getResources().getColor(R.color.trace_yellow);
    vh.setBackgroundColor(color);
    vh = view.findViewById(R.id.head_divider1);
    vh.setBackgroundColor(color);
    vh.setVisibility(View.VISIBLE);
    vh = view.findViewById(R.id.half_way_divider1);
    vh.setVisibility(View.VISIBLE);
    vh = view.findViewById(R.id.half_way_divider2);
    vh.setVisibility(View.VISIBLE);

    // One or two titles; with one (e.g. a turns header for "wind"), the second title view and its
    // arrow are hidden and the loop below writes only the first view.
    String[] strings = getTopHeader();
    textViews[0] = (TextView) view.findViewById(R.id.head_top1);
    textViews[1] = (TextView) view.findViewById(R.id.head_top2);
    if (strings.length == 1) {
      textViews[1].setVisibility(View.GONE);
      view.findViewById(R.id.head_top_arrow).setVisibility(View.GONE);
    } else {
      textViews[1].setVisibility(View.VISIBLE);
      view.findViewById(R.id.head_top_arrow).setVisibility(View.VISIBLE);
    }
    for (int i = 0; i < strings.length; i++) textViews[i].setText(strings[i]);
    ImageView iv = (ImageView) view.findViewById(R.id.head_accent_icon);
    iv.setImageResource(type == VisitStatType.TYPE_TURN_HEAD2 ?
        R.drawable.waveicon_blue :
        R.drawable.waveicon_yellow);

    // From here textViews holds the four column labels instead of the titles.
    textViews[0] = (TextView) view.findViewById(R.id.head_val1);
    textViews[1] = (TextView) view.findViewById(R.id.head_val2);
    textViews[2] = (TextView) view.findViewById(R.id.head_val3);
    textViews[3] = (TextView) view.findViewById(R.id.head_val4);

    imageViews[0] = (ImageView) view.findViewById(R.id.img_sort1);
    imageViews[1] = (ImageView) view.findViewById(R.id.img_sort2);
    imageViews[2] = (ImageView) view.findViewById(R.id.img_sort3);
    imageViews[3] = (ImageView) view.findViewById(R.id.img_sort4);

    views[0] = view.findViewById(R.id.lay_sort1);
    views[1] = view.findViewById(R.id.lay_sort2);
    views[2] = view.findViewById(R.id.lay_sort3);
    views[3] = view.findViewById(R.id.lay_sort4);

    addClickableSort(views);
  }

  @Override
  public void bind(VisitStatType statType, int pos) {
    this.item = statType;
    // The cast means every row bound here must be a RunEventStatType; its converter receives both
    // the label views and their layouts.
    RunEventStatType runEventStatType = (RunEventStatType) statType;
    runEventStatType.converter.displayLabels(textViews, views);
    for (int i = 0; i < imageViews.length; i++) {
      ImageView iv = imageViews[i];
      if (iv != null) {
        // Unsorted columns hide the arrow but keep its space; the rotation below is reset in every
        // case, 180 degrees for descending and 0 otherwise.
        if (columnSortTypes[i] == UNSORTED) {
          iv.setVisibility(View.INVISIBLE);
        } else {
          iv.setVisibility(View.VISIBLE);
          iv.setImageResource(statType.type == VisitStatType.TYPE_TURN_HEAD2 ?
              R.drawable.nd_sort_arrow_blue :
              R.drawable.nd_sort_arrow_yellow);
        }
        iv.setRotation(columnSortTypes[i] == SORT_DESC ? 180 : 0);
      }
    }
  }

  /**
   * Titles depend on the header type and the presenter's sub-sport key: a turns header gets the
   * single title "Turns" for wind, kite and wake and two titles otherwise, while an airs header
   * always gets two, with separate pairs for wind/kite/wake, snow/mountain_bike and the rest.
   */
  private String[] getTopHeader() {
    String[] result;
    if (type == VisitStatType.TYPE_TURN_HEAD2) {
      switch (presenter.getSubSportKey()) {
        case "wind":
        case "kite":
        case "wake":
          result = new String[]{"Turns"};
          break;
        default:
          result = new String[]{"Bottom Turn", "Top Turn"};
          break;
      }
    } else {
      switch (presenter.getSubSportKey()) {
        case "wind":
        case "kite":
        case "wake":
          result = new String[]{"Airs", "Landing"};
          break;
        case "snow":
        case "mountain_bike":
          result = new String[]{"Jumps", "Height"};
          break;
        default:
          result = new String[]{"Bottom Turn", "Air"};
          break;
      }
    }

    return result;
  }

  /**
   * Attaches a click handler to each non-null column layout; the index counts only non-null
   * entries, so a missing layout would shift later columns down by one.
   */
  private void addClickableSort(View[] textViews) {
    int idx = 0;
    for (View textView : textViews) {
      if (textView != null) {
        final int localIdx = idx++;
        textView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            doSortByColumn(localIdx);
          }
        });
      }
    }
  }

  /**
   * Cycles the clicked column through none, ascending, descending, none; e.g. a column at
   * SORT_DESC (2) becomes (2 + 1) % 3 = 0, so its rows go back to provider order.
   */
  private void doSortByColumn(final int columnIdx) {
    int sortType = (columnSortTypes[columnIdx] + 1) % 3;
    // Only one column is sorted at a time, so every other column's state is cleared.
    for (int i = 0; i < columnSortTypes.length; i++) {
      columnSortTypes[i] = UNSORTED;
    }
    columnSortTypes[columnIdx] = sortType;
    StatTableProvider provider = presenter.getProvider(
        type == VisitStatType.TYPE_TURN_HEAD2 ? "turns" : "jumps");
    // Sorting works on a copy, so the provider's own list keeps its order; the copy's first entry
    // is dropped before sorting.
    List<VisitStatType> statTypes = new ArrayList<>(provider.getStatsList());
    statTypes.remove(0);
    switch (sortType) {
      case SORT_ASC:
        // Resulting order: rows of the header's own type, then other rows by the converter's value
        // for the clicked column, then overview rows; equal pairs compare as 0.
        Collections.sort(statTypes, new Comparator<VisitStatType>() {
          @Override
          public int compare(VisitStatType lhs, VisitStatType rhs) {
            int result;
            // keep rows of the header's own type first
            if (lhs.type != type) {
              if (rhs.type == type) {
                result = 1;
              } else {
                // move highs/lows down
                if (lhs.type == VisitStatType.TYPE_OVERVIEW) {
                  result = rhs.type == VisitStatType.TYPE_OVERVIEW ? 0 : 1;
                } else {
                  if (rhs.type == VisitStatType.TYPE_OVERVIEW) {
                    result = -1;
                  } else {
                    // Both rows are cast to RunEventStatType here; e.g. v1 = 3.5 and v2 = 1.2
                    // makes Double.compare positive, so the 1.2 row comes first.
                    RunEventStatType res1 = (RunEventStatType) lhs;
                    double v1 = res1.converter.getValueDouble(res1.event, columnIdx, 0);
                    RunEventStatType res2 = (RunEventStatType) rhs;
                    double v2 = res2.converter.getValueDouble(res2.event, columnIdx, 0);
                    result = Double.compare(v1, v2);
                  }
                }
              }
            } else {
              result = rhs.type == type ? 0 : -1;
            }
            return result;
          }
        });
        break;
      case SORT_DESC:
        // Same grouping as the ascending case, but value rows are compared with v2 and v1 swapped,
        // so the largest value comes first.
        Collections.sort(statTypes, new Comparator<VisitStatType>() {
          @Override
          public int compare(VisitStatType lhs, VisitStatType rhs) {
            int result;
            // keep rows of the header's own type first
            if (lhs.type != type) {
              if (rhs.type == type) {
                result = 1;
              } else {
                // move highs/lows down
                if (lhs.type == VisitStatType.TYPE_OVERVIEW) {
                  result = rhs.type == VisitStatType.TYPE_OVERVIEW ? 0 : 1;
                } else {
                  if (rhs.type == VisitStatType.TYPE_OVERVIEW) {
                    result = -1;
                  } else {
                    RunEventStatType res1 = (RunEventStatType) lhs;
                    double v1 = res1.converter.getValueDouble(res1.event, columnIdx, 0);
                    RunEventStatType res2 = (RunEventStatType) rhs;
                    double v2 = res2.converter.getValueDouble(res2.event, columnIdx, 0);
                    result = Double.compare(v2, v1);
                  }
                }
              }
            } else {
              result = rhs.type == type ? 0 : -1;
            }
            return result;
          }
        });
        break;
      // Unsorted: the copy keeps provider order and still replaces the shown rows, undoing an
      // earlier sort.
      default:
        break;
    }

    // A negative position means this header is not in the adapter; then nothing is redrawn or
    // replaced, though columnSortTypes has already changed.
    int pos = adapter.getItemPos(item);
    if (pos >= 0) {
      int count = 0;
      List<VisitStatType> allRows = adapter.getItemsList();
      // Rebinding redraws the arrows from the new columnSortTypes.
      this.bind(item, pos);
      // Counts the unbroken run of rows after the header in the same group, stopping at a
      // show-more row, an overview row or another group; e.g. header at 5, group rows at 6–11 and
      // show-more at 12 gives count 6.
      for (int i = pos + 1; i < adapter.getItemCount(); i++) {
        VisitStatType vst = allRows.get(i);
        if (vst.groupType == item.groupType &&
            vst.type != VisitStatType.TYPE_SHOW_MORE &&
            vst.type != VisitStatType.TYPE_SHOW_MORE_YELL &&
            vst.type != VisitStatType.TYPE_OVERVIEW)
          count++;
        else
          break;
      }
      // Gives the adapter the first row below the header, the number of rows to replace and the
      // group, so it swaps those rows for the sorted list.
      adapter.replaceAtPosSameSize(pos + 1, statTypes, count, item.groupType);
    }
  }
}
