/*
 * Feeds a RecyclerView with drawer rows from a list of NavItem objects, mapping each subclass to a
 * view type, a layout and a holder. getItemViewType picks the type from the item's class,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it by testing the
 * same classes again. Tapping an icon row posts a NavItemClickedEvent with its position. The
 * toggle row mirrors the saved sound setting, and when the user flips it, the row stores the new
 * state and posts a MusicToggleEvent.
 */
package com.torrenia.englishdost2.navigation;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.events.MusicToggleEvent;
import com.torrenia.englishdost2.events.NavItemClickedEvent;
import com.torrenia.englishdost2.media.AppSettings;
import com.torrenia.englishdost2.media.CharacterCatalog;
import de.greenrobot.event.EventBus;

import java.util.List;

public class NavigationDrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private final String tag = "NavigationDrawerAdapter";
    /**
     * Kept for AppSettings lookups, both in binding and in the toggle listener.
     */
    Context context;
    /**
     * Stored as passed in, not copied, so list positions are adapter positions.
     */
    private List<NavItem> items;
    private LayoutInflater inflater;

    public NavigationDrawerAdapter(Context context, List<NavItem> items) {
        this.context = context;
        this.items = items;
        // Built once from the context and reused for every inflated row.
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View v;
        // Codes here must match those returned by getItemViewType.
        switch (viewType) {
            case 0:
                v = inflater.inflate(R.layout.layout_nav_drawer_item_with_icon, viewGroup, false);
                viewHolder = new IconViewHolder(v);
                break;
            case 1:
                v = inflater.inflate(R.layout.layout_nav_drawer_divider, viewGroup, false);
                viewHolder = new DividerViewHolder(v);
                break;
            case 2:
                v = inflater.inflate(R.layout.layout_nav_drawer_item, viewGroup, false);
                viewHolder = new TextViewHolder(v);
                break;
            case 3:
                v = inflater.inflate(R.layout.layout_nav_drawer_toggle, viewGroup, false);
                viewHolder = new ToggleViewHolder(v);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder v, int i) {
        // Branches test the item's class, not the holder's. The casts hold because getItemViewType
        // chose the holder from the same class test. NavDividerItem matches no branch, since its
        // layout has nothing to fill.
        NavItem item = items.get(i);
        if (item instanceof NavIconItem) {
            IconViewHolder iconViewHolder = (IconViewHolder) v;
            iconViewHolder.title.setText(((NavIconItem) item).getTitle());
            iconViewHolder.icon.setImageResource(((NavIconItem) item).getIconResource());
        }
        if (item instanceof NavTextItem) {
            TextViewHolder textViewHolder = (TextViewHolder) v;
            textViewHolder.title.setText(((NavTextItem) item).getText());
        }

        if(item instanceof NavToggleItem){
           ToggleViewHolder toggleViewHolder = (ToggleViewHolder)v;
            toggleViewHolder.title.setText(((NavToggleItem) item).getTitle());
            // Read from settings on every bind, so a recycled row shows the current state. If this
            // differs from the switch's current state, setChecked fires the listener, which finds
            // the state already saved and does nothing.
            toggleViewHolder.toggle.setChecked(AppSettings.getInstance(context).isSoundOn());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Tests icon, divider, text and toggle in turn. For example, a NavTextItem gives 2 and so
        // the plain item layout. A NavItem that is none of these subclasses gives -1.
        return (items.get(position) instanceof NavIconItem)?0:(items.get(position) instanceof NavDividerItem)?1:(items.get(position) instanceof NavTextItem)?2:(items.get(position) instanceof NavToggleItem)?3:-1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holder for divider rows; it caches no child views because binding sets nothing.
     */
    class DividerViewHolder extends RecyclerView.ViewHolder {

        public DividerViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Holder for plain text rows, caching the title view found once per inflated row.
     */
    class TextViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        public TextViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.nav_item_title);

        }
    }

    /**
     * Holder for the sound row. Its listener is attached once here and then serves every bind of
     * this holder.
     */
    class ToggleViewHolder extends RecyclerView.ViewHolder{
        final TextView title;
        final Switch toggle;
        public ToggleViewHolder(View v){
            super(v);
            title = (TextView)v.findViewById(R.id.nav_item_title);
            toggle = (Switch)v.findViewById(R.id.nav_switch);
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Saves the state first, then posts a MusicToggleEvent. This runs for user
                    // taps; setChecked calls during binding set the saved state and are skipped.
                    if (isChecked == AppSettings.getInstance(context).isSoundOn()) {
                        return;
                    }
                    // Reached only when the switch and the stored setting disagree. For example,
                    // if the setting is stored as off and the user turns the switch on, the ON
                    // branch runs.
                    if (isChecked) {
                            AppSettings.getInstance(context).setSoundState(CharacterCatalog.SoundState.ON);
                            EventBus.getDefault().post(new MusicToggleEvent(CharacterCatalog.SoundState.ON));
                    } else {
                            AppSettings.getInstance(context).setSoundState(CharacterCatalog.SoundState.OFF);
                            EventBus.getDefault().post(new MusicToggleEvent(CharacterCatalog.SoundState.OFF));
                    }
                }
            });
        }
    }

    /**
     * Holder for icon rows. The whole row view is the click target, so a tap anywhere on it posts
     * the event.
     */
    class IconViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final ImageView icon;

        public IconViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.nav_item_title);
            icon = (ImageView) v.findViewById(R.id.nav_item_image);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current place in the list. It can be
            // RecyclerView.NO_POSITION (-1) while the row is being removed or before a pending
            // data change is laid out, and subscribers receive that value unchanged.
            EventBus.getDefault().post(new NavItemClickedEvent(getAdapterPosition()));
        }
    }

}
