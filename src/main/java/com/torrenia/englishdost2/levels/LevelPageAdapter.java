/*
 * Shows the level map as a vertical list of picture pages, each with up to three episode markers
 * and ten level buttons placed over a background image. onBindViewHolder loads a page's background
 * by resource name, then posts twice to the background view so that the later steps read its
 * laid-out size: the first post matches the container height to the image, and the second runs
 * bindRow. bindRow sizes and places each marker and button as a fraction of that size. Each
 * button's look comes from the list given to setConversations and from currentLevel, so
 * setConversations must be called before any page binds. A tap posts a LevelClickEvent carrying
 * the zero-based level index on the default EventBus.
 */
package com.torrenia.englishdost2.levels;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import de.greenrobot.event.EventBus;

import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.customViews.CustomTextView;
import com.torrenia.englishdost2.db.Conversation;
import com.torrenia.englishdost2.db.ConversationResult;
import com.torrenia.englishdost2.media.AppSettings;
import com.torrenia.englishdost2.model.LevelClickEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Each item is one map page. An entry in pages of -1 or -2 marks a loading row, and any other
 * value is a page index from 0 to 17 that selects a background and its ten level buttons.
 */
public class LevelPageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    /**
     * Maps each pages entry to a view type: -1 gives viewTypeLoading, -2 gives viewTypeLoadingAlt,
     * and any other value gives viewTypeLevel.
     */
    @Override
    public int getItemViewType(int position) {
        return pages.get(position) != -1 ? (pages.get(position)!=-2?viewTypeLevel:viewTypeLoadingAlt) : viewTypeLoading;
    }

    /**
     * Used to read resources, load the pulse animation and reach AppSettings.
     */
    Context context;
    private final int viewTypeLevel = 1;
    /**
     * The two loading view types equal the sentinel values in pages, and onCreateViewHolder copies
     * them into the row's tag.
     */
    private final int viewTypeLoading = -1;
    private final int viewTypeLoadingAlt = -2;

    // Level button positions as fractions of the background image size
    private final double[] xRatios = {0.547916666666667,0.547916666666667,0.477083333333333,
            0.435416666666667,0.4125,0.51875,0.5125,0.483333333333333,
            0.452083333333333,0.395833333333333,0.497916666666667,0.558333333333333,
            0.552083333333333,0.475,0.375,0.675,0.677083333333333,0.483333333333333,
            0.4125,0.427083333333333,0.625,0.35,0.43125,0.5875,0.633333333333333,0.447916666666667,
            0.520833333333333,0.51875,0.470833333333333,0.485416666666667,0.6125,0.3625,
            0.183333333333333,0.220833333333333,0.322916666666667,0.566666666666667,0.604166666666667,
            0.529166666666667,0.4,0.26875,0.427083333333333,0.377083333333333,0.31875,0.429166666666667,
            0.4625,0.339583333333333,0.254166666666667,0.379166666666667,0.49375,0.245833333333333,
            0.1125,0.252083333333333,0.50625,0.554166666666667,0.460416666666667,0.633333333333333,
            0.583333333333333,0.41875,0.308333333333333,0.354166666666667,0.4875,0.33125,0.277083333333333,
            0.354166666666667,0.316666666666667,0.33125,0.514583333333333,0.639583333333333,
            0.579166666666667,0.370833333333333,0.429166666666667,0.514583333333333,0.35625,
            0.260416666666667,0.40625,0.5875,0.46875,0.3,0.229166666666667,0.36875,0.554166666666667,
            0.602083333333333,0.6875,0.766666666666667,0.745833333333333,0.558333333333333,
            0.360416666666667,0.204166666666667,0.104166666666667,0.0333333333333333,0.1375,
            0.25,0.3875,0.5625,0.6875,0.708333333333333,0.483333333333333,0.225,
            0.2375,0.495833333333333,0.783333333333333,0.595833333333333,0.404166666666667,
            0.308333333333333,0.433333333333333,0.725,0.5875,0.425,0.266666666666667,
            0.170833333333333,0.45,0.5625,0.595833333333333,0.570833333333333,0.366666666666667,
            0.204166666666667,0.295833333333333,0.383333333333333,0.420833333333333,
            0.2625,0.35,0.45,0.55,0.625,0.579166666666667,0.5125,0.4,0.308333333333333,
            0.25,0.220833333333333,0.472916666666667,0.635416666666667,0.66875,
            0.4875,0.18125,0.13125,0.152083333333333,0.202083333333333,0.277083333333333,
            0.316666666666667,0.504166666666667,0.60625,0.670833333333333,
            0.666666666666667,0.497916666666667,0.122916666666667,0.25625,0.460416666666667,
            0.679166666666667,0.697916666666667,0.435416666666667,0.241666666666667,
            0.11875,0.120833333333333,0.164583333333333,0.45,0.46875,0.4375,0.427083333333333,
            0.404166666666667,0.495833333333333,0.464583333333333,0.329166666666667,
            0.391666666666667,0.25,0.4,0.464583333333333,0.452083333333333,0.3625,0.1375,
            0.308333333333333,0.416666666666667,0.416666666666667,0.420833333333333,
            0.435416666666667,0.495833333333333,0.45,0.433333333333333,
            0.4375,0.422916666666667};

    /**
     * These pair index for index with xRatios. Both are read at page*10+i, so each needs at
     * least 180 entries. A negative ratio gives a negative bottom margin, which pushes that button
     * slightly past the bottom edge.
     */
    private final double[] yRatios = {0.0734265734265734,0.164335664335664,0.241258741258741,0.326340326340326,0.411421911421911,
            0.551282051282051,0.629370629370629,0.710955710955711,0.79020979020979,
            0.869463869463869,0.0116550116550117,0.104895104895105,0.199300699300699,
            0.273892773892774,0.356643356643357,0.518648018648019,0.621212121212121,
            0.685314685314685,0.773892773892774,0.864801864801865,0.0367647058823529,
            0.0772058823529412,0.180147058823529,0.247549019607843,0.343137254901961,
            0.507352941176471,0.596813725490196,0.691176470588235,0.775735294117647,
            0.861519607843137,0.0159118727050184,0.0550795593635251,0.133414932680539,
            0.250917992656059,0.348837209302326,0.510403916768666,0.600979192166463,
            0.689106487148103,0.76499388004896,0.86046511627907,0.0183823529411765,
            0.110294117647059,0.202205882352941,0.285539215686274,0.372549019607843,
            0.522058823529412,0.606617647058823,0.698529411764706,0.787990196078431,
            0.865196078431373,0.0281862745098039,0.125,0.149509803921569,0.256127450980392,
            0.35906862745098,0.526960784313726,0.636029411764706,0.699754901960784,0.776960784313726,
            0.866421568627451,0.0294117647058824,0.0931372549019608,0.180147058823529,
            0.272058823529412,0.35906862745098,0.531862745098039,0.58578431372549,
            0.675245098039216,0.77328431372549,0.860294117647059,0.0257352941176471,
            0.129901960784314,0.208333333333333,0.307598039215686,0.388480392156863,
            0.542892156862745,0.621323529411765,0.683823529411765,0.779411764705882,
            0.863970588235294,0.0204342273307791,0.122605363984674,0.217113665389527,
            0.310344827586207,0.409961685823755,0.568326947637292,0.602809706257982,
            0.666666666666667,0.758620689655172,0.854406130268199,0.0232843137254902,
            0.126225490196078,0.212009803921569,0.280637254901961,0.370098039215686,
            0.542892156862745,0.599264705882353,0.645833333333333,0.783088235294118,
            0.865196078431373,0.0575980392156863,0.116421568627451,0.1875,
            0.287990196078431,0.370098039215686,0.550245098039216,
            0.638480392156863,0.692401960784314,0.753676470588235,0.855392156862745,
            0.0183823529411765,0.0968137254901961,0.202205882352941,0.300245098039216,
            0.375,0.533088235294118,0.611519607843137,0.6875,0.77328431372549,
            0.860294117647059,0.0306372549019608,0.121323529411765,0.207107843137255,
            0.310049019607843,0.404411764705882,0.552696078431373,
            0.60906862745098,0.680147058823529,0.76593137254902,0.860294117647059,
            0.0306372549019608,0.125,0.230392156862745,0.286764705882353,
            0.363970588235294,0.52328431372549,0.613970588235294,0.698529411764706,
            0.775735294117647,0.861519607843137,0.0208588957055215,0.106748466257669,
            0.198773006134969,0.301840490797546,0.387730061349693,
            0.561963190184049,0.650306748466258,0.70920245398773,0.768098159509202,
            0.862576687116564,0.00857843137254902,0.0625,0.14093137254902,
            0.252450980392157,
            0.348039215686274,0.501225490196078,0.596813725490196,0.6875,
            0.776960784313726,0.863970588235294,0.0245098039215686,0.125,0.207107843137255,
            0.290441176470588,0.381127450980392,0.526960784313726,0.620098039215686,
            0.71078431372549,0.79656862745098,0.861519607843137,
            -0.00331858407079646,0.0475663716814159,0.122787610619469,0.194690265486726,
            0.267699115044248,0.388274336283186,0.45353982300885,0.524336283185841,
            0.591814159292035,0.65929203539823};

    // Episode marker bottom margins as fractions of the background image height
    private final double[] bottomRatios = {0,0.475524475524476,0.933566433566434,0.428904428904429,
            0.933566433566434,0.417892156862745,0.930147058823529,0.424724602203182,0.930232558139535,
            0.442401960784314,0.930147058823529,0.435049019607843,0.930147058823529,
            0.432598039215686,0.930147058823529,0.455882352941176,0.930147058823529,
            0.48786717752235,0.928480204342273,0.450980392156863,0.931372549019608,
            0.438725490196078,0.931372549019608,0.438725490196078,
            0.931372549019608,0.473039215686274,0.931372549019608,
            0.433823529411765,0.931372549019608,0.45398773006135,
            0.931288343558282,0.419117647058824,0.931372549019608,
            0.443627450980392,0.928921568627451,0.325221238938053};

    /**
     * The caller's list is stored itself, not copied, so later changes the caller makes to it are
     * what getItemCount and onBindViewHolder read.
     */
    private ArrayList<Integer> pages;
    /**
     * Indexed by episode index 0 to 35 in styleEpisodeMarker, so it needs at least 36 titles.
     */
    private final String[] episodeTitles;
    /**
     * Background drawable names, one per page, so its length of 18 also sets the last page index
     * that bindEpisodeMarkers checks for.
     */
    private final String[] layoutIds;
    /**
     * Counts level holders as they are inflated, not positions, so recycled holders don't raise
     * it.
     */
    private int levelCounter = 0;
    /**
     * Only the most recently pulsed image is kept here, so clearAnimation can stop just that one.
     */
    View animatedView;

    public LevelPageAdapter(ArrayList<Integer> pages, Context context) {
        this.pages = pages;
        this.context = context;
        episodeTitles = context.getResources().getStringArray(R.array.episode_titles);

        // Page i names episodes 2i+1 and 2i+2; for i=2 the name is layoutpage_episode5_6, and for
        // i=17 it is layoutpage_episode35_36.
        layoutIds = new String[18];
        for (int i = 0; i < 18; i++) {
            layoutIds[i] = "layoutpage_episode" + String.valueOf(i*2+1) + "_" + String.valueOf(2*i+2);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType==viewTypeLevel)
        {
            View layout = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout1, parent, false);
            // This creation count becomes the row's tag, but onBindViewHolder replaces that tag
            // with the page index.
            levelCounter++;
            layout.setTag(R.integer.current_level_tag, levelCounter);
            viewHolder = new LevelViewHolder(layout);
        }else if (viewType==viewTypeLoading){
            // Both loading types share the loading_bar layout and differ only in the tag, -1 or
            // -2.
            View layout =LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_bar, parent, false);
            layout.setTag(R.integer.current_level_tag, -1);
            viewHolder = new LoadingViewHolder(layout);
        }else{
            View layout =LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_bar, parent, false);
            layout.setTag(R.integer.current_level_tag, -2);
            viewHolder = new LoadingViewHolder(layout);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Any exception while binding, such as a page index of 18 or more overflowing layoutIds,
        // is only printed, and the row keeps its previous content.
        try{
            final Integer page;

            if (holder.getItemViewType()==viewTypeLevel) {
                // The row's tag now holds the page index.
                holder.itemView.setTag(R.integer.current_level_tag, pages.get(position));
                page = pages.get(position);
                final LevelViewHolder levelHolder = (LevelViewHolder) holder;
                // getIdentifier returns 0 when no drawable has that name.
                levelHolder.backgroundImage.setImageResource(getDrawableId(layoutIds[page]));
                // Wait for the background image to be laid out before positioning markers and buttons
                levelHolder.backgroundImage.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Gives the container the image's laid-out height, so the
                            // bottom-gravity margins set later are measured against the picture's
                            // bottom edge.
                            levelHolder.container.getLayoutParams().height = levelHolder.backgroundImage.getHeight();
                            levelHolder.container.invalidate();
                            // The second post defers bindRow to a later turn of the message loop,
                            // after the height change, because bindLevelButtons reads the image's
                            // measured width and height.
                            levelHolder.container.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Exceptions thrown here are only printed, so a failed bind
                                        // leaves the page with whatever buttons and markers it had
                                        // before.
                                        bindRow(levelHolder, page);
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }else {
                ((LoadingViewHolder)holder).progressBar.setIndeterminate(true);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    /**
     * Both steps size their views from the background image, so they must run after it is laid
     * out, as the posted runnables arrange.
     */
    private void bindRow(LevelViewHolder holder, int page){
        bindEpisodeMarkers(holder,page);
        bindLevelButtons(holder,page);
    }

    /**
     * Slot 0 shows only on page 0, slot 1 on every page, and slot 2 on every page but the last.
     * Page 3 shows episode indexes 7 and 8, numbered 8 and 9, and page 17 shows only index 35,
     * numbered 36.
     */
    private void bindEpisodeMarkers(LevelViewHolder holder, int page){
        if (page==0){
            holder.episodeMarkers[0].setVisibility(View.VISIBLE);
            styleEpisodeMarker(holder.episodeMarkers[0], page, holder.backgroundImage);
        } else {
            holder.episodeMarkers[0].setVisibility(View.INVISIBLE);
        }

        holder.episodeMarkers[1].setVisibility(View.VISIBLE);
        styleEpisodeMarker(holder.episodeMarkers[1], page*2+1, holder.backgroundImage);

        if (page!=layoutIds.length-1){
            holder.episodeMarkers[2].setVisibility(View.VISIBLE);
            styleEpisodeMarker(holder.episodeMarkers[2], page*2+2, holder.backgroundImage);
        } else {
            holder.episodeMarkers[2].setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The episode parameter is an episode index into both bottomRatios and episodeTitles. The
     * visible number is that index plus one.
     */
    private void styleEpisodeMarker(LinearLayout l, int episode, ImageView backgroundImage){
        // Full width and bottom gravity, so bottomMargin alone sets the marker's height on the
        // page.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // With an image 1000 px high and the ratio 0.475524475524476, the margin is 475.52
        // truncated to 475 px.
        params.bottomMargin = scaleToPixels(bottomRatios[episode], backgroundImage.getHeight());
        params.gravity = Gravity.BOTTOM;
        l.setLayoutParams(params);
        l.setOrientation(LinearLayout.HORIZONTAL);

        CustomTextView epName = (CustomTextView) l.findViewById(R.id.epMarker_epName);
        CustomTextView epNumber = (CustomTextView) l.findViewById(R.id.epMarker_epNumber);

        epName.setText(episodeTitles[episode]);
        epNumber.setText(String.valueOf(episode+1));
    }

    /**
     * n = page*10+i is the zero-based global level index. Page 2, button 3 gives n=23,
     * displayed and tracked as level 24.
     */
    private void bindLevelButtons(LevelViewHolder holder, int page){
        // Always lays out ten slots, reusing the holder's button views, so every slot is reset
        // below before its state is applied.
        for (int i = 0; i < 10; i++) {
            // Keeps page*10+i within the 180 entries that the ratio tables are read at.
            if (page*10+i < 180){
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.BOTTOM;
                // Left margin is xRatio times the measured width and bottom margin is yRatio times
                // the measured height, both truncated to int; with a width of 1000 px,
                // 0.547916666666667 gives 547 px. Both ratios pass through float first.
                params.setMargins(scaleToPixels((float) xRatios[page * 10 + i], holder.backgroundImage.getMeasuredWidth()),
                        0,
                        0, scaleToPixels((double) (float) yRatios[page * 10 + i], holder.backgroundImage.getMeasuredHeight()));
                holder.levelButtons[i].setLayoutParams(params);
                // The button frame, its image and its number all carry the zero-based index n,
                // which onClick reads back.
                holder.levelButtons[i].setTag(page*10+i);

                CustomTextView levelNo = (CustomTextView) holder.levelButtons[i].findViewById(R.id.layoutPage_levelNo);
                ImageView levelImage = (ImageView) holder.levelButtons[i].findViewById(R.id.layoutPage_levelImage);

                // Every fifth level is a practice level
                if ((page*10+i+1) %5==0){
                    levelImage.setImageResource(R.drawable.layoutpage_practicelocked);
                }else{
                    levelImage.setImageResource(R.drawable.layoutpage_levellocked);
                }

                // The listener is attached before the lock checks, so taps on locked levels also
                // post a LevelClickEvent.
                levelImage.setOnClickListener(this);
                levelImage.setClickable(true);
                levelImage.setTag(page*10+i);

                // Cleared because the view may still show a number from a page it was bound to
                // before.
                levelNo.setText("");
                levelNo.setTag(page*10+i);

                // setConversations must run before any page is bound. Otherwise conversations is
                // null here, and the exception is only printed by the posted runnable.
                Log.d("JORDAN", "size of conversations " + conversations.size());
                // currentLevel is a one-based level number, so the button with n+1 equal to it is
                // current. With currentLevel 24, n=23 pulses, n from 0 to 22 are read from
                // conversations.get(n), and n of 24 and above stay locked. The current button's
                // art follows the type of the last conversation: 1 gives level art, anything else
                // practice art.
                if (currentLevel == page*10+i+1){
                    levelNo.setText("");
                    if (conversations.get(conversations.size()-1).getConversation().getConversationType()==1){
                        levelImage.setImageResource(R.drawable.layoutpage_levelcurrent);
                    } else {
                        levelImage.setImageResource(R.drawable.layoutpage_practicecurrent);
                    }
                    startCurrentAnimation(levelImage);
                } else if (currentLevel>page*10+i){
                    // Requires conversations to hold one entry per earlier level, in order, so
                    // that index n is level n+1.
                    bindLevelView(levelImage, levelNo, conversations.get(page*10+i));
                }
            } else {
                holder.levelButtons[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Pulses the view by playing the animation forward and back every 500 ms with no end. Any
     * failure is swallowed and leaves the view still.
     */
    private void startCurrentAnimation(ImageView view) {
        try {
            Animation animIn = AnimationUtils.loadAnimation(context, R.anim.current_level_animation);
            animIn.setDuration(500);
            animIn.setRepeatCount(Animation.INFINITE);
            animIn.setRepeatMode(Animation.REVERSE);
            animIn.setFillAfter(false);
            view.startAnimation(animIn);
            // A later current button replaces this reference, so clearAnimation reaches only the
            // last one started.
            animatedView = view;
        } catch (Exception e){

        }
    }

    /**
     * Casting to int truncates toward zero, so a negative ratio such as -0.0033 on 900 px gives
     * -2.97, which becomes -2.
     */
    private int scaleToPixels(float f, int i){
        return (int) (i*f);
    }

    private int scaleToPixels(double p, int i){
        return (int) (i*p);
    }

    private int getDrawableId(String drawableName){
        return context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
    }

    /**
     * Relies on the child order of R.id.framelayout: children 1 to 3 are episode markers and
     * children 4 to 13 are level buttons. Reordering the layout breaks these casts.
     */
    public static class LevelViewHolder extends RecyclerView.ViewHolder {
        protected FrameLayout container;
        protected ImageView backgroundImage;
        protected LinearLayout[] episodeMarkers;
        protected FrameLayout[] levelButtons;

        public LevelViewHolder(View view) {
            super(view);
            container = (FrameLayout) view.findViewById(R.id.framelayout);
            backgroundImage = (ImageView) view.findViewById(R.id.imageView);
            episodeMarkers = new LinearLayout[5];
            // Only the first three marker slots are filled, matching the three slots
            // bindEpisodeMarkers uses.
            for (int i = 0; i < 3; i++) {
                episodeMarkers[i] = (LinearLayout) container.getChildAt(i+1);
            }
            levelButtons = new FrameLayout[10];
            for (int i = 0; i < 10; i++) {
                levelButtons[i] = (FrameLayout) container.getChildAt(i+4);
            }
        }
    }

    public static class LoadingViewHolder extends RecyclerView.ViewHolder {
        protected ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.loading2);
        }
    }

    /**
     * Filled by setConversations. Its last entry describes the current level, and earlier entries
     * are indexed by zero-based level.
     */
    private List<ConversationResult> conversations;
    private int currentLevel;
    /**
     * Reads the last entry at once, so an empty list throws here. Pages already bound keep their
     * old buttons until they are bound again.
     */
    public void setConversations(List<ConversationResult> conversations){
        Log.d("JORDAN", "Setting list of conversations size = " + conversations.size());
        this.conversations = conversations;
        currentLevel = conversations.get(conversations.size()-1).getConversation().getId();
    }

    /**
     * A progress setting of 0 shows earned stars. Any other value shows the plain unfinished art.
     * The listener is set again, as the current-level path doesn't come through here.
     */
    private void bindLevelView(ImageView bindImage, CustomTextView levelTextView, ConversationResult conversationResult){
        if (getProgressLevel()==0){
            bindResultStars(bindImage, levelTextView, conversationResult);
        }else{
            bindUnfinishedLevel(bindImage, levelTextView, conversationResult.getConversation());
        }
        bindImage.setClickable(true);
        bindImage.setOnClickListener(this);

    }

    /**
     * Type 1 is a numbered level that shows its displayId. Any other type is a practice level with
     * no number. Star counts 1 to 3 pick their art, and any other count, such as 0 or 4, falls to
     * the zero-star or no-star image.
     */
    private void bindResultStars(ImageView bindImage, CustomTextView levelTextView, ConversationResult conversationResult){
        if (conversationResult.getConversation().getConversationType()==1){
            levelTextView.setText(String.valueOf(conversationResult.getConversation().getDisplayId()));
            switch (conversationResult.getStar()){
                case 1:
                    bindImage.setImageResource(R.drawable.layoutpage_level1star);
                    break;
                case 2:
                    bindImage.setImageResource(R.drawable.layoutpage_level2star);
                    break;
                case 3:
                    bindImage.setImageResource(R.drawable.layoutpage_level3star);
                    break;
                default:
                    bindImage.setImageResource(R.drawable.layoutpage_levelzerostar);
                    break;
            }
        }else {
            levelTextView.setText("");
            switch (conversationResult.getStar()){
                case 1:
                    bindImage.setImageResource(R.drawable.layoutpage_practice1star);
                    break;
                case 2:
                    bindImage.setImageResource(R.drawable.layoutpage_practice2star);
                    break;
                case 3:
                    bindImage.setImageResource(R.drawable.layoutpage_practice3star);
                    break;
                default:
                    bindImage.setImageResource(R.drawable.layoutpage_practicenostar);
                    break;

            }
        }
    }

    /**
     * Resets the text's top margin on its current layout params, then picks the no-star art by
     * type, with the number shown only for type 1.
     */
    private void bindUnfinishedLevel(ImageView bindImage, CustomTextView levelTextView, Conversation conversation){
        FrameLayout.LayoutParams textParams =  (FrameLayout.LayoutParams) levelTextView.getLayoutParams();
        textParams.topMargin = 0;

        if (conversation.getConversationType()==1){
            levelTextView.setText(String.valueOf(conversation.getDisplayId()));
            bindImage.setImageResource(R.drawable.layoutpage_levelnostar);
        } else {
            levelTextView.setText("");
            bindImage.setImageResource(R.drawable.layoutpage_practicenostar);
        }
    }

    /**
     * Reads the on/off value from AppSettings, and bindLevelView treats 0 as showing stars.
     */
    private int getProgressLevel(){
        return AppSettings.getInstance(context.getApplicationContext()).getOnOff();
    }

    /**
     * The tag must be an Integer. Every clickable view here gets the zero-based level index n as
     * its tag, so the event carries n and not the displayed number.
     */
    @Override
    public void onClick(View v) {
        LevelClickEvent event = new LevelClickEvent((Integer) v.getTag());
        EventBus.getDefault().post(event);
    }

    /**
     * Stops only the animation on animatedView and ignores any exception doing so.
     */
    public void clearAnimation() {
        try {
            if (animatedView != null) {
                animatedView.clearAnimation();
            }
        } catch (Exception e){
        }
    }
}
