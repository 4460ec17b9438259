/*
 * Binds online game rows, each a DynamoDB attribute map, to list rows that show the title, host
 * name, creation time and a lock icon for password games. The adapter keeps the caller's list by
 * reference. The caller changes that list and then calls clearItems or notifyItemsAdded so the
 * view learns what changed. A tap on a row passes that row's map to the ItemClickListener given at
 * construction.
 */
package com.zenveren.gomoku;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

class GameListAdapter extends RecyclerView.Adapter {
    /**
     * The caller's own list, not a copy; its size drives getItemCount and each bind reads its row
     * from it.
     */
    private ArrayList<Map<String, AttributeValue>> games;
    private ItemClickListener itemClickListener;

    GameListAdapter(ArrayList<Map<String, AttributeValue>> games, ItemClickListener itemClickListener){
        this.games = games;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return games.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
        View rowView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_online_game_list, viewGroup, false);
        return new ViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        final Map<String,AttributeValue> game = games.get(i);
        ViewHolder holder = (ViewHolder)viewHolder;
        holder.titleTextView.setText(game.get("title").getS());
        holder.hostNameTextView.setText(game.get("host_name").getS());
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd hh:mm", Locale.getDefault());
        // create_sub_2tn holds 2,000,000,000,000 minus the creation time in milliseconds
        String createSub = game.get("create_sub_2tn").getN();
        // Subtracting undoes the stored value: a stored 400,000,000,000 gives 1,600,000,000,000 ms
        // since the epoch.
        long timeStamp = 2000000000000L- (createSub != null && !createSub.isEmpty() ? Long.parseLong(createSub) : 10L);
        Date date = new Date(timeStamp);
        holder.timeTextView.setText(sdf.format(date));
        // INVISIBLE rather than GONE keeps the icon's space, so rows line up whether or not a
        // password is needed.
        holder.lockImageView.setVisibility(game.get("pwd_required").getBOOL()?View.VISIBLE:View.INVISIBLE);
        // A new listener on each bind captures this position's map, so a recycled row never
        // reports the game it showed before.
        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(itemClickListener!=null)
                    itemClickListener.onItemClick(game);
            }
        });
    }

    /**
     * Called after the caller emptied its list.
     */
    void clearItems() {
        notifyDataSetChanged();
    }

    /**
     * Called after the caller appended rows; start is the index of the first new one.
     */
    void notifyItemsAdded(int start) {
        // The count is everything past start: growing from 100 to 150 rows with start 100 inserts
        // 50 rows.
        notifyItemRangeInserted(start, games.size() - start);
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView timeTextView;
        ImageView lockImageView;
        TextView titleTextView;
        TextView hostNameTextView;
        View rowView;

        ViewHolder(View v){
            super(v);
            rowView = v;
            timeTextView = (TextView) v.findViewById(R.id.time_text_view);
            lockImageView = (ImageView) v.findViewById(R.id.lock_image_view);
            titleTextView =  (TextView) v.findViewById(R.id.title_text_view);
            hostNameTextView = (TextView) v.findViewById(R.id.host_name_text_view);
        }
    }

    interface ItemClickListener{
        void onItemClick(Map<String,AttributeValue> game);
    }
}
