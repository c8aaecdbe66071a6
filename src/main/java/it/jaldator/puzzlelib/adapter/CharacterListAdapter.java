/*
 * Shows one image per character in a list, switching each row between a normal and a selected
 * drawable based on a single selected index. Rows are inflated once and reused through a holder
 * stored as the view tag. Changing the selection redraws the list only when the index actually
 * differs.
 */
package it.jaldator.puzzlelib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import it.jaldator.frozen.R;
import it.jaldator.puzzlelib.core.CharacterItem;

import java.util.List;

public class CharacterListAdapter extends BaseAdapter {

    /**
     * Starts at 0, so the first row shows its selected image before any call to
     * setSelectedPosition.
     */
    private int selectedPosition = 0;
    private List<CharacterItem> characters;
    private Context context;

    public CharacterListAdapter(List<CharacterItem> characters, Context context) {
        this.characters = characters;
        this.context = context;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public int getCount() {
        if (characters==null) return 0;
        return characters.size();
    }

    public Object getItem(int position) {
        if ((characters==null)||(characters.size()<=position)) return null;
        return characters.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.bios_list_view_item, parent, false);
            holder = new ViewHolder();
            holder.imageView = (ImageView) view.findViewById(R.id.image);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        CharacterItem item = (CharacterItem) getItem(position);
        // Compared on every bind, so a recycled row always shows the image for the current
        // selection rather than keeping the one from its previous position.
        int resId = selectedPosition == position ? item.getSelectedImageResId() : item.getNormalImageResId();
        holder.imageView.setImageResource(resId);
        return view;
    }

    static class ViewHolder {
        ImageView imageView;
    }

    public void setSelectedPosition(int selectedPosition) {
        // Returning early on an equal index avoids a needless redraw of every row.
        if (this.selectedPosition==selectedPosition) return;
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

}
