/*
 * Builds a vertical scrolling column of cards from a list of catalog refs and loads it page by
 * page. Channel refs become full-width rows, and other refs become posters packed into rows of
 * cols cards. Each card's focus listener scrolls it near the top and, once focus comes close to
 * the last loaded card, appends the next page, so loading follows D-pad movement. showProgress()
 * has to run before build() for posters to show progress and resume on click.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

/** Paginated, focus-following poster/channel grid used by the TV sections. */
final class TvGrid {
    private final Activity activity; private final TvMainActivity.Host host; private final int sidebarDp;
    /**
     * shown is how many refs have been added so far; currentRow is the poster row still being
     * filled and carries over between pages.
     */
    private List<TvCatalog.Ref> all; private boolean channels; private int shown, cols; private LinearLayout column, currentRow; private TextView more; private View firstCard; private ViewingState resumeState; private ScrollView scroll;
    TvGrid(Activity activity, TvMainActivity.Host host, int sidebarDp){ this.activity=activity; this.host=host; this.sidebarDp=sidebarDp; }
    /**
     * The first ref's kind picks channel or poster layout for the whole list, and an empty list is
     * treated as posters. cols is never below 1.
     */
    View build(List<TvCatalog.Ref> refs,String title){ all=refs; channels=!refs.isEmpty()&&refs.get(0).kind.equals("live"); cols=Math.max(1,host.columns(sidebarDp)); scroll=new ScrollView(activity); scroll.setVerticalScrollBarEnabled(false); column=new LinearLayout(activity); column.setOrientation(LinearLayout.VERTICAL); column.setPadding(TvUi.dp(activity,10),TvUi.dp(activity,8),TvUi.dp(activity,10),TvUi.dp(activity,40)); column.setClipChildren(false); scroll.addView(column,new FrameLayout.LayoutParams(-1,-2)); if(title!=null) column.addView(TvUi.text(activity,title,20,Color.WHITE,true),TvUi.lp(-2,-2,TvUi.dp(activity,4),0,0,TvUi.dp(activity,8))); appendNext(false); return scroll; }
    void showProgress(ViewingState state){ resumeState=state; }
    void focusFirst(){ if(firstCard!=null) firstCard.requestFocus(); }
    /**
     * A poster page holds six rows, e.g. 5 columns give 30 cards; a channel page holds 60 rows.
     */
    private int pageSize(){ return channels?60:cols*6; }

    private void appendNext(boolean requestFirstFocus){
        if(more!=null){ column.removeView(more); more=null; }
        int end=Math.min(all.size(),shown+pageSize()); View first=null;
        // A new poster row starts only when there is none or the current one holds cols cards, so
        // the next page fills up a partly filled last row.
        for(int i=shown;i<end;i++){ TvCatalog.Ref ref=all.get(i); View card = channels ? channelCard(ref) : posterCard(ref); if(channels) column.addView(card,TvUi.lp(-1,-2,0,0,0,TvUi.dp(activity,7))); else { if(currentRow==null||currentRow.getChildCount()>=cols){ currentRow=new LinearLayout(activity); currentRow.setClipChildren(false); column.addView(currentRow,new LinearLayout.LayoutParams(-1,-2)); } currentRow.addView(card,TvUi.lp(-2,-2,0,TvUi.dp(activity,8),TvUi.dp(activity,8),TvUi.dp(activity,12))); }
            // Wraps the listener the card already has. The next page loads when focus reaches the
            // last 8 channels or the last two poster rows: with cols 5 and shown 30, focusing
            // index 20 or later appends. Posters scroll by their row's top.
            View.OnFocusChangeListener old=card.getOnFocusChangeListener(); final int index=i; card.setOnFocusChangeListener((view,has)->{ if(old!=null) old.onFocusChange(view,has); if(has){ View top=channels?view:(View)view.getParent(); scroll.smoothScrollTo(0,Math.max(0,top.getTop()-TvUi.dp(activity,60))); if(shown<all.size()&&index>=shown-(channels?8:cols*2)) appendNext(false); } }); if(first==null) first=card; if(firstCard==null) firstCard=card; }
        // shown is updated only after the loop; the focus listeners read it when they fire, not
        // when they were created.
        shown=end; if(requestFirstFocus&&first!=null) first.requestFocus();
    }

    private View posterCard(TvCatalog.Ref ref){
        // Progress is position/duration clamped to 0..1, e.g. 1800 of 3600 gives 0.5; with no
        // history or zero duration it stays -1. Posters are 3:2 tall. Any card built after
        // showProgress() resumes instead of opening, even if no history was found.
        int width=host.posterWidth(sidebarDp); String progress=null; float ratio=-1f; JSONObject history=null; if(resumeState!=null) history=resumeState.findHistory(ref.item,ref.kind); if(history!=null){ long duration=history.optLong("duration",0),position=history.optLong("position",0); if(duration>0) ratio=Math.max(0,Math.min(1,(float)position/duration)); if(ref.kind.equals("series")&&!history.optString("episode_name","").isEmpty()) progress=history.optString("episode_name"); } boolean resume=resumeState!=null; View card=TvUi.posterCard(activity,ref.item,ref.kind,width,width*3/2,progress,ratio,v->{ if(resume) host.resume(ref); else host.open(ref); }); card.setOnLongClickListener(v->{ ViewingState state=TvCatalog.get(activity).viewing(); state.toggle(ref.item,ref.kind); host.toast(state.isFavorite(ref.item,ref.kind)?"Añadido a favoritos":"Quitado de favoritos"); return true; }); return card;
    }
    /**
     * A long-press toggles the channel favorite and shows a toast telling whether it was added or
     * removed.
     */
    private View channelCard(TvCatalog.Ref ref){ ViewingState state=TvCatalog.get(activity).viewing(); return TvUi.channelRow(activity,ref.item,state.isFavorite(ref.item,"live"),v->host.open(ref),v->{ state.toggle(ref.item,"live"); host.toast(state.isFavorite(ref.item,"live")?"Añadido a favoritos":"Quitado de favoritos"); return true; }); }
}
