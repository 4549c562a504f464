/*
 * Shows a two-pane live channel picker as an overlay added to the parent FrameLayout, built from
 * the catalog's channel array, the active profile's recent channels and the viewing-state
 * favorites. open() counts the channels per category, builds the views, renders the category
 * column and then the channel list, and scrolls the selected category into view. Holding focus on
 * a category for a moment switches to it, and clicking it switches at once, after a PIN check if
 * the category is locked. Clicking a channel row reports the channel and a category to the
 * Listener and closes the panel, which also cancels any pending category switch.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Two-pane live channel selector: categories on the left, channels on the right. */
final class TvChannelPanel {
    /**
     * Callbacks to the host: play() runs just before the panel closes itself, and closed() runs
     * from close().
     */
    interface Listener {
        void play(JSONObject channel, String category);
        void closed();
    }

    /**
     * Sentinel category id for the favorites pane, checked in source() and renderList() alongside
     * RECENT.
     */
    static final String FAVORITES = "__favorites__";
    /**
     * Focus has to stay on a category this long before the list switches, so scrolling quickly
     * through categories does not rebuild the list at each step.
     */
    private static final long CATEGORY_DELAY_MS = 400L;
    /**
     * Rows per page; limit starts at this value and grows by it with each "Mostrar más" click.
     */
    private static final int PAGE = 80;
    /**
     * Cap on recent channels shown, counted after blocked channels are dropped.
     */
    private static final int MAX_RECENT = 20;
    private final Activity activity; private final FrameLayout parent; private final TvCatalog catalog;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Listener listener; private FrameLayout root; private LinearLayout catList, list;
    private ScrollView catScroll, scroll;
    private final ArrayList<Cat> cats = new ArrayList<>();
    private final HashMap<String,Integer> counts = new HashMap<>();
    /**
     * An empty category means all channels; categoryJob is the pending delayed switch, or null.
     */
    private Runnable categoryJob; private String category = ""; private int playingId; private int limit = PAGE;
    private int favoriteCount; private int recentCount;

    TvChannelPanel(Activity activity, FrameLayout parent, TvCatalog catalog, Listener listener) {
        this.activity=activity; this.parent=parent; this.catalog=catalog; this.listener=listener;
    }

    /**
     * Open only while root exists and is still attached; close() sets root to null.
     */
    boolean isOpen() { return root != null && root.getParent() != null; }

    void open(String selectedCategory, int selectedChannel) {
        // A second open() while the panel is showing does nothing; a null category falls back to
        // "" (all channels).
        if (isOpen()) return; category = selectedCategory == null ? "" : selectedCategory;
        playingId = selectedChannel; limit = PAGE; countAll();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // The panel takes the smaller of 900dp and 74% of the screen width, e.g. a 1920 px wide
        // screen at density 2 gives min(1800, 1420) = 1420 px.
        int panelWidth = Math.min(TvUi.dp(activity,900), (int)(width * .74f));
        root = new FrameLayout(activity); root.setBackgroundColor(0x33000000);
        LinearLayout panel = new LinearLayout(activity); panel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable panelBg = new GradientDrawable(); panelBg.setColor(0xB8121620);
        // Radii go in x,y pairs for the top-left, top-right, bottom-right and bottom-left corners,
        // so only the right-hand corners are rounded.
        panelBg.setCornerRadii(new float[]{0,0,TvUi.dp(activity,20),TvUi.dp(activity,20),
                TvUi.dp(activity,20),TvUi.dp(activity,20),0,0}); panel.setBackground(panelBg);
        panel.setPadding(TvUi.dp(activity,32),TvUi.dp(activity,22),TvUi.dp(activity,14),TvUi.dp(activity,16));
        root.addView(panel,new FrameLayout.LayoutParams(panelWidth,-1,Gravity.LEFT));
        TextView title=TvUi.text(activity,"Canales",22,Color.WHITE,true);
        title.setShadowLayer(3,0,1,Color.BLACK);
        panel.addView(title,TvUi.lp(-2,-2,0,0,0,TvUi.dp(activity,10)));
        LinearLayout panes=new LinearLayout(activity); panes.setOrientation(LinearLayout.HORIZONTAL);
        // A height of 0 with weight 1 makes the panes fill the height left under the title.
        panel.addView(panes,new LinearLayout.LayoutParams(-1,0,1));
        catScroll=new ScrollView(activity); catScroll.setVerticalScrollBarEnabled(false);
        catList=new LinearLayout(activity); catList.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weights .36 and .64 splits the panes' width about 36/64 between
        // categories and channels.
        catScroll.addView(catList); LinearLayout.LayoutParams catLp=new LinearLayout.LayoutParams(0,-1,.36f);
        catLp.rightMargin=TvUi.dp(activity,12); panes.addView(catScroll,catLp);
        scroll=new ScrollView(activity); scroll.setVerticalScrollBarEnabled(false);
        list=new LinearLayout(activity); list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list); panes.addView(scroll,new LinearLayout.LayoutParams(0,-1,.64f));
        parent.addView(root,new FrameLayout.LayoutParams(-1,-1));
        // Categories must render first because renderList() reads cats for the selected category
        // view and the focus-right targets.
        renderCategories(); renderList(true, true); scrollCategoryIntoView();
    }

    void close() {
        if (!isOpen()) return;
        // Removing the pending job keeps choose() from running on views that are no longer shown.
        if (categoryJob != null) { ui.removeCallbacks(categoryJob); categoryJob=null; }
        // root is set to null so isOpen() is false and the next open() builds fresh views.
        parent.removeView(root); root=null; listener.closed();
    }

    private SharedPrefsHolder recentPrefs(){ return new SharedPrefsHolder(); }
    /**
     * Reads the stored recents again on every call, for whichever profile is active at that
     * moment.
     */
    private final class SharedPrefsHolder { JSONArray read(){ return Profiles.readRecents(activity, Profiles.activeId(activity)); } }
    private ArrayList<JSONObject> recents(){
        ArrayList<JSONObject> out=new ArrayList<>(); JSONArray arr=recentPrefs().read();
        // The loop stops once 20 entries are kept, so blocked channels do not use up the cap.
        for(int i=0;i<arr.length()&&out.size()<MAX_RECENT;i++){
            JSONObject c=arr.optJSONObject(i); if(c!=null&&!catalog.blocked(c,"live")) out.add(c);
        } return out;
    }
    private ArrayList<JSONObject> favorites(){
        ArrayList<JSONObject> out=new ArrayList<>(); JSONArray arr=catalog.viewing().favorites();
        for(int i=0;i<arr.length();i++){
            // Favorite entries wrap a kind and an item; only "live" items are kept, and blocked
            // ones are skipped.
            JSONObject w=arr.optJSONObject(i); if(w==null||!"live".equals(w.optString("kind"))) continue;
            JSONObject c=w.optJSONObject("item"); if(c!=null&&!catalog.blocked(c,"live")) out.add(c);
        } return out;
    }

    private void countAll() {
        counts.clear(); JSONArray arr=catalog.channels; int all=0;
        // Null and blocked channels are skipped, so they count neither toward their category nor
        // toward the total.
        for(int i=0;i<arr.length();i++){ JSONObject c=arr.optJSONObject(i); if(c==null||catalog.blocked(c,"live")) continue; all++;
            String cid=c.optString("category_id","");
            Integer old=counts.get(cid); counts.put(cid,old==null?1:old+1);
        }
        // Recent and favorite counts use the same filtering as their lists, so the badges match
        // what the panes display.
        counts.put("",all); favoriteCount=favorites().size(); recentCount=recents().size();
    }

    private void renderCategories() {
        catList.removeAllViews(); cats.clear();
        // «Visto recientemente» is first, the channels the profile has actually watched.
        addCat("Visto recientemente",RECENT,recentCount);
        // The all-channels entry uses id "" so that it matches the empty category.
        addCat("Todos","",counts.containsKey("")?counts.get(""):0);
        addCat("★  Favoritos",FAVORITES,favoriteCount);
        JSONArray categories=catalog.shownCategories("live");
        for(int i=0;i<categories.length();i++){ JSONObject cat=categories.optJSONObject(i);
            // Categories without an id are left out of the column.
            if(cat==null) continue; String id=cat.optString("category_id",""); if(id.isEmpty()) continue;
            // Locked categories are still listed with a lock prefix, and a category with no
            // counted channels shows 0.
            Integer count=counts.get(id); boolean locked=catalog.categoryLocked("live",id);
            addCat((locked?"🔒  ":"")+cat.optString("category_name","Categoría"),id,count==null?0:count);
        } styleCats();
    }

    /**
     * One entry of the category column, kept so styleCats() can restyle it without rebuilding it.
     */
    private static final class Cat { String id,label; int count; LinearLayout view; TextView labelView,countView; }
    private void addCat(String name,String id,int count){
        Cat cat=new Cat(); cat.id=id; cat.label=name; cat.count=count; cat.view=new LinearLayout(activity);
        cat.view.setGravity(Gravity.CENTER_VERTICAL); cat.view.setPadding(TvUi.dp(activity,12),TvUi.dp(activity,9),TvUi.dp(activity,12),TvUi.dp(activity,9));
        TvUi.focusable(cat.view,1f);
        cat.labelView=TvUi.marqueeLabel(TvUi.text(activity,name,15,Color.WHITE,false)); cat.view.addView(cat.labelView,new LinearLayout.LayoutParams(0,-2,1));
        cat.countView=TvUi.text(activity,String.valueOf(count),13,TvUi.MUTED,false); cat.view.addView(cat.countView,TvUi.lp(-2,-2,TvUi.dp(activity,8),0,0,0));
        // Each category view gets a generated id so that channel rows can name it as their
        // focus-left target.
        catList.addView(cat.view,TvUi.lp(-1,-2,0,0,0,TvUi.dp(activity,6))); cat.view.setId(View.generateViewId());
        cats.add(cat);
        // Every focus change cancels the pending switch, so only a category that keeps focus for
        // CATEGORY_DELAY_MS gets shown.
        cat.view.setOnFocusChangeListener((v,has)->{ TvUi.setMarquee(v,has); if(categoryJob!=null){ ui.removeCallbacks(categoryJob); categoryJob=null; }
            // No switch is scheduled for the current category or for locked ones, which need a
            // click and a PIN. choose(id,false) leaves focus in the category column.
            if(has&&!id.equals(category)&&!catalog.categoryLocked("live",id)){ categoryJob=new Runnable(){public void run(){categoryJob=null; choose(id,false);}}; ui.postDelayed(categoryJob,CATEGORY_DELAY_MS); } });
        // After a correct PIN, "live:"+id is added to the catalog's unlocked set, then the
        // category opens with focus moved to its rows.
        cat.view.setOnClickListener(v->{ if(catalog.categoryLocked("live",id)) TvAccount.verifyPin(activity,catalog,"Categoría protegida","Introduce el PIN parental para continuar.",new Runnable(){public void run(){catalog.unlocked.add("live:"+id); choose(id,true);}}); else choose(id,true); });
    }

    /**
     * The category equal to the current one gets the darker teal background and bold accent text;
     * all others are plain white.
     */
    private void styleCats(){ for(Cat cat:cats){ boolean selected=cat.id.equals(category);
            cat.view.setBackground(TvUi.focusBackground(activity,selected?0x881D4A54:0x66282C3B,14));
            cat.labelView.setShadowLayer(3,0,1,Color.BLACK);
            cat.labelView.setTextColor(selected?TvUi.ACCENT:Color.WHITE); cat.labelView.setTypeface(null,selected?Typeface.BOLD:Typeface.NORMAL);
        } }
    /**
     * Posting waits for layout so getTop() is valid; the 60dp offset leaves the entries above it
     * in view. Nothing scrolls if no category matches.
     */
    private void scrollCategoryIntoView(){ for(Cat c:cats) if(c.id.equals(category)){ catScroll.post(new Runnable(){public void run(){ catScroll.scrollTo(0,Math.max(0,c.view.getTop()-TvUi.dp(activity,60))); }}); return; } }

    private static final String RECENT = "__recent__";
    /**
     * Switching category resets paging to one page and never prefers the playing row.
     */
    private void choose(String id,boolean focusRows){ category=id; limit=PAGE; styleCats(); renderList(focusRows,false); }
    private ArrayList<JSONObject> source(){ ArrayList<JSONObject> out=new ArrayList<>();
        if(category.equals(RECENT)) return recents();
        if(category.equals(FAVORITES)) return favorites();
        JSONArray arr=catalog.channels; for(int i=0;i<arr.length();i++){ JSONObject c=arr.optJSONObject(i); if(c==null) continue;
            // With an empty category every non-blocked channel is included, in catalog order.
            if((category.isEmpty()||category.equals(c.optString("category_id")))&&!catalog.blocked(c,"live")) out.add(c); }
        return out;
    }
    /**
     * Every call rebuilds the whole list from source(), showing up to limit rows.
     */
    private void renderList(boolean autoFocus,boolean preferPlaying){ list.removeAllViews(); ArrayList<JSONObject> source=source();
        View first=null, playing=null; int rendered=0; View catSelected = selectedCategoryView();
        for(int i=0;i<source.size()&&rendered<limit;i++){ JSONObject channel=source.get(i); rendered++;
            // The currently playing channel is matched by stream_id against playingId.
            boolean isPlaying=channel.optInt("stream_id")==playingId;
            LinearLayout row=TvUi.channelRow(activity,channel,catalog.viewing().isFavorite(channel,"live"),v->{
                playingId=channel.optInt("stream_id");
                // When the list spans several categories, pass the channel's own one.
                String playCategory = !category.isEmpty() && !category.equals(RECENT)
                        && !category.equals(FAVORITES) ? category : channel.optString("category_id","");
                listener.play(channel,playCategory); close();
            },
            category.equals(RECENT) ? v -> { LiveRecents.ask(activity,catalog.api.user(),channel,false,null,new Runnable(){public void run(){ if(!isOpen()) return; countAll(); renderCategories(); renderList(false,false); }}); return true; } : null);
            // Pressing left from any row returns to the selected category, or to the first entry
            // when the current one is not listed.
            TvUi.translucentRow(row); row.setId(View.generateViewId()); if(catSelected!=null) row.setNextFocusLeftId(catSelected.getId());
            list.addView(row,TvUi.lp(-1,-2,0,0,0,TvUi.dp(activity,6))); if(first==null)first=row; if(isPlaying)playing=row;
        }
        // The message for an empty pane depends on whether it is favorites, recents or a regular
        // category.
        if(rendered==0) list.addView(TvUi.text(activity,category.equals(FAVORITES)?"Aún no tienes canales favoritos.":category.equals(RECENT)?"Todavía no has visto ningún canal.":"No hay canales en esta categoría.",16,TvUi.MUTED,false));
        // Example: 200 channels with limit 80 shows "Mostrar más (120)". Each click adds PAGE to
        // limit, rebuilds the whole list and focuses the first of the new rows.
        if(source.size()>rendered){ final int loaded=rendered; TextView more=TvUi.button(activity,"Mostrar más ("+(source.size()-rendered)+")",false); list.addView(more,TvUi.lp(-2,-2,0,TvUi.dp(activity,6),0,0)); more.setOnClickListener(v->{ limit+=PAGE; renderList(false,false); View next=list.getChildAt(loaded); if(next==null) return; next.requestFocus(); scroll.post(new Runnable(){public void run(){ scroll.scrollTo(0,Math.max(0,next.getTop()-TvUi.dp(activity,80))); }}); }); }
        // Pressing right from any category moves focus to the first row.
        if(first!=null) for(Cat cat:cats) cat.view.setNextFocusRightId(first.getId());
        // Only the first render from open() prefers the playing row, falling back to the first
        // row. Without autoFocus the list just scrolls to the top.
        View focus = preferPlaying && playing != null ? playing : first; if(autoFocus && focus != null){ focus.requestFocus(); scroll.post(new Runnable(){public void run(){ scroll.scrollTo(0,Math.max(0,focus.getTop()-TvUi.dp(activity,80))); }}); } else scroll.scrollTo(0,0);
    }
    /**
     * Falls back to the first entry (recents) when the current category id is not in the column,
     * and to null when the column is empty.
     */
    private View selectedCategoryView(){ for(Cat cat:cats) if(cat.id.equals(category)) return cat.view; return cats.isEmpty()?null:cats.get(0).view; }
}
