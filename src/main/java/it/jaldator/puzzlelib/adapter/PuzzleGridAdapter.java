/*
 * Fills a grid with puzzle thumbnails loaded through Picasso, and lays a dark shade and a lock
 * icon over items that report themselves locked. Cell views are inflated once and recycled through
 * a holder kept in the view tag. Each bind sets the visibility of both overlays, so a reused cell
 * carries no state over from its previous item. Every request is tagged with the context, so the
 * requests can be paused or cancelled together by that tag.
 */
package it.jaldator.puzzlelib.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import it.jaldator.frozen.R;
import it.jaldator.puzzlelib.core.PuzzleItem;
import it.jaldator.puzzlelib.core.PuzzleItemSize;
import it.jaldator.puzzlelib.view.SquaredImageView;

import java.util.List;

public class PuzzleGridAdapter extends BaseAdapter {
    private List<PuzzleItem> puzzleItems;
    /**
     * Its width and height are used to resize the lock icon so that it matches the grid cell.
     */
    private PuzzleItemSize puzzleItemSize;
    private Context context;

    public PuzzleGridAdapter(List<PuzzleItem> puzzleItems, PuzzleItemSize size, Context context) {
        this.puzzleItems = puzzleItems;
        this.puzzleItemSize = size;
        this.context = context;
    }

    public int getCount() {
        if (puzzleItems==null) return 0;
        return puzzleItems.size();
    }

    public Object getItem(int position) {
        if ((puzzleItems==null)||(puzzleItems.size()<=position)) return null;
        return puzzleItems.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.puzzle_grid_view_item, parent, false);
            holder = new ViewHolder();
            holder.imageView = (SquaredImageView) view.findViewById(R.id.image);
            holder.lockView = (ImageView) view.findViewById(R.id.lock);
            holder.shadowView = (ImageView) view.findViewById(R.id.shadow);
            RelativeLayout baseLayout = (RelativeLayout)view.findViewById(R.id.base_layout);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        PuzzleItem item = (PuzzleItem) getItem(position);

        if (item.isLocked()) {
            // RGB_565 uses two bytes per pixel instead of four, which halves bitmap memory but
            // gives up the alpha channel.
            RequestCreator req = Picasso.with(context).load(R.drawable.puzzle_dark);
            req.config(Bitmap.Config.RGB_565);
            req.tag(context);
            req.into(holder.shadowView);
            holder.shadowView.setVisibility(View.VISIBLE);
            req = Picasso.with(context).load(R.drawable.locker_small);
            req.config(Bitmap.Config.RGB_565);
            req.resize(puzzleItemSize.width, puzzleItemSize.height);
            req.tag(context);
            req.into(holder.lockView);
            holder.lockView.setVisibility(View.VISIBLE);
        } else {
            // Both overlays must be hidden here because a recycled cell may have shown them for a
            // locked item.
            holder.shadowView.setVisibility(View.GONE);
            holder.lockView.setVisibility(View.GONE);
        }

        // The picture itself is loaded for every item, locked or not, and the overlays sit on top
        // of it.
        RequestCreator req = Picasso.with(context).load(item.getImage());
        req.config(Bitmap.Config.RGB_565);
        req.tag(context);
        req.into(holder.imageView);
        return view;
    }

    static class ViewHolder {
        ImageView lockView;
        ImageView shadowView;
        SquaredImageView imageView;
    }

}
