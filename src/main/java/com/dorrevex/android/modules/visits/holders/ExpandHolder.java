/*
 * Section header row for the stats, airs or turns list, which inserts that section's rows below
 * itself in the adapter and removes them again. The expanded state lives in two places that
 * setExpanded keeps in step: this holder's isExpanded flag and the adapter's expand mode for the
 * type. bind compares the two and posts showContents or hideContents to the adapter's main
 * handler, so a recycled holder catches up with the mode. Lists longer than nine rows are cut to
 * six plus a MoreDataStatType row that points back here; its holder calls doFullExpand to show
 * everything.
 */
package com.dorrevex.android.modules.visits.holders;

import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.visits.CombinedStatAdapter;
import com.dorrevex.android.modules.visits.logic.MoreDataStatType;
import com.dorrevex.android.modules.visits.logic.StatTableProvider;
import com.dorrevex.android.modules.visits.logic.VisitStatType;
import com.dorrevex.android.modules.visits.logic.VisitStatsPresenter;
import com.sytevel.util.RotateAnimation;

import java.util.ArrayList;
import java.util.List;

public class ExpandHolder
    extends BaseStatHolder
    implements VisitStatHolderInterface, View.OnClickListener {

  private View rootView;
  private ImageView imageView;
  private Button expandButton;
  private TextView expandText;
  private ImageView arrowImageView;
  private CombinedStatAdapter adapter;
  /**
   * True while this section's rows are in the adapter; it guards show and hide against adding or
   * removing twice.
   */
  private boolean isExpanded = false;
  private int position;
  private VisitStatType statType;
  /**
   * Provider key: "stats", "jumps" or "turns".
   */
  private String providerType;
  private String subSport;
  private int type = VisitStatType.TYPE_STAT_EXPAND;
  private VisitStatsPresenter presenter;
  /**
   * When true, long lists get a "more" row; doFullExpand sets it false, and it stays false until
   * setUseExpander changes it.
   */
  private boolean useExpander = true;

  public ExpandHolder(View itemView,
                      String subSport,
                      VisitStatsPresenter presenter,
                      CombinedStatAdapter adapter) {
    // A null itemView is replaced by a plain View from the presenter's context so the holder can
    // still run its show and hide logic; its child views then stay null.
    super(itemView != null ? itemView : new View(presenter.getContext()));
    this.rootView = itemView;
    this.subSport = subSport;
    this.presenter = presenter;
    if (rootView != null) {
      imageView = (ImageView) rootView.findViewById(R.id.expand_img);
      expandButton = (Button) rootView.findViewById(R.id.expand_btn);
      expandText = (TextView) rootView.findViewById(R.id.expand_text);
      arrowImageView = (ImageView) rootView.findViewById(R.id.expand_arrow);
    }
    this.adapter = adapter;

  }

  /**
   * Sets the row and provider key without binding, for a holder that shows or hides content
   * without going through bind; any type but airs or turns maps to "stats".
   */
  public void setStatType(
      VisitStatType statType) {
    this.statType = statType;
    this.type = statType.type;
    // 7: stats, 8: airs, 9: turns
    switch (statType.type) {
      case VisitStatType.TYPE_AIR_EXPAND:
        providerType = "jumps";
        break;
      case VisitStatType.TYPE_TURN_EXPAND:
        providerType = "turns";
        break;
      default:
        providerType = "stats";
        break;
    }
  }

  @Override
  public void bind(VisitStatType statType, int pos) {
    this.statType = statType;
    this.type = statType.type;
    this.position = pos;

    // The adapter's mode for this type decides the arrow: 0 degrees when expanded, 180 when
    // collapsed.
    boolean isExpandMode = adapter.getExpandMode(type);
    arrowImageView.setRotation(isExpandMode ? 0 : 180);
    // Sets title, provider key and sub-sport image per section; the turns case has no snow image,
    // and any other type leaves title, image and provider key unchanged.
    switch (statType.type) {
      case VisitStatType.TYPE_STAT_EXPAND:
        expandText.setText(R.string.session_stats_title);
        providerType = "stats";
        if ("snow".equals(subSport) || AppConfig.isSnowApp())
          imageView.setImageResource(R.drawable.snow_stats);
        else if ("kite".equals(subSport))
          imageView.setImageResource(R.drawable.kite_stats);
        else if ("wake".equals(subSport))
          imageView.setImageResource(R.drawable.wake_stats);
        else if ("wake_surf".equals(subSport))
          imageView.setImageResource(R.drawable.wakesurf_stats);
        else
          imageView.setImageResource(R.drawable.surf_stats);
        break;
      case VisitStatType.TYPE_AIR_EXPAND:
        expandText.setText(R.string.session_airs_title);
        providerType = "jumps";
        if ("snow".equals(subSport) || AppConfig.isSnowApp())
          imageView.setImageResource(R.drawable.snow_airs);
        else if ("kite".equals(subSport))
          imageView.setImageResource(R.drawable.kite_airs);
        else if ("wake".equals(subSport))
          imageView.setImageResource(R.drawable.wake_airs);
        else if ("wake_surf".equals(subSport))
          imageView.setImageResource(R.drawable.wakesurf_airs);
        else imageView.setImageResource(R.drawable.surf_airs);
        break;
      case VisitStatType.TYPE_TURN_EXPAND:
        expandText.setText(R.string.session_turns_title);
        providerType = "turns";
        if ("kite".equals(subSport))
          imageView.setImageResource(R.drawable.kite_turns);
        else if ("wake_surf".equals(subSport))
          imageView.setImageResource(R.drawable.wakesurf_turns);
        else imageView.setImageResource(R.drawable.surf_turns);
        break;
    }
    expandButton.setOnClickListener(this);
    // Posted to the main handler instead of run at once, so the adapter's rows change after bind
    // returns; each method rechecks isExpanded, so a repeated post does nothing.
    if (isExpandMode && !isExpanded) {
      adapter.getMainHandler().post(new Runnable() {
        @Override
        public void run() {
          showContents();
        }
      });
    }
    if (!isExpandMode && isExpanded) {
      adapter.getMainHandler().post(new Runnable() {
        @Override
        public void run() {
          hideContents();
        }
      });
    }
  }

  @Override
  public void onClick(View v) {
    Animation animation;
    // Toggles the section and animates the arrow between 0 and 180 degrees over 400 ms.
    if (!isExpanded) {
      showContents();
      animation = new RotateAnimation(arrowImageView, 0, 180);
    } else {
      hideContents();
      animation = new RotateAnimation(arrowImageView, 180, 0);
    }
    animation.setDuration(400);
    arrowImageView.startAnimation(animation);
  }

  public void hideContents() {
    if (isExpanded) {
      // The position is looked up again because rows above this header may have been added or
      // removed since bind.
      position = adapter.getItemPos(statType);
      // Removes this type's rows starting just below the header.
      adapter.delItemsAtPos(type, position + 1);
      setExpanded(false);
      if (arrowImageView != null) arrowImageView.setRotation(180);
    }
  }

  /**
   * Same as showContents, but run later on the adapter's main handler.
   */
  public void postShowContents() {
    adapter.getMainHandler().post(new Runnable() {
      @Override
      public void run() {
        showContents();
      }
    });
  }

  public void showContents() {
    if (!isExpanded) {
      position = adapter.getItemPos(statType);
      List<VisitStatType> statTypes = getContents(useExpander);
      // Inserts the rows right after the header.
      adapter.addItemsAtPos(statTypes, position + 1);
      setExpanded(true);
      if (arrowImageView != null) arrowImageView.setRotation(0);
    }
  }

  /**
   * Returns the provider's list itself when it has nine rows or fewer or showMore is false;
   * otherwise a new list of its first six rows plus a "more" row, e.g. 12 rows become 7 entries.
   * Every returned row is given this section's type as its group type, which the row holders read
   * for colors and messages.
   */
  private List<VisitStatType> getContents(boolean showMore) {
    StatTableProvider provider = presenter.getProvider(providerType);
    List<VisitStatType> allStats = provider.getStatsList();
    List<VisitStatType> statTypes = allStats;
    // long lists are cut to the first rows plus a "more" row
    if (showMore && statTypes.size() > 9) {
      statTypes = new ArrayList<>();
      for (int i = 0; i < 6; i++) {
        statTypes.add(allStats.get(i));
      }
      VisitStatType moreStatType = new MoreDataStatType(
          this, type == VisitStatType.TYPE_AIR_EXPAND
              ? VisitStatType.TYPE_SHOW_MORE_YELL : VisitStatType.TYPE_SHOW_MORE);
      moreStatType.setGroupType(type);
      statTypes.add(moreStatType);
    }
    for (VisitStatType stat : statTypes) stat.setGroupType(type);
    return statTypes;
  }

  /**
   * Refreshes the shown rows from the provider with the same truncation rule; does nothing while
   * collapsed.
   */
  public void replaceContents() {
    if (isExpanded) {
      List<VisitStatType> statTypes = getContents(useExpander);
      adapter.replaceByType(statTypes, type);
    }
  }

  /**
   * Writes the flag to the adapter too, so a later bind reads the same state and does not undo it.
   */
  private void setExpanded(boolean value) {
    isExpanded = value;
    adapter.setExpandMode(type, isExpanded);
  }

  public boolean isExpanded() {
    return isExpanded;
  }

  /**
   * Order matters: collapsing first clears isExpanded, so the guard in showContents lets it insert
   * the full list.
   */
  public void doFullExpand() {
    hideContents();
    useExpander = false;
    showContents();
  }

  public void setUseExpander(boolean useExpander) {
    this.useExpander = useExpander;
  }
}
