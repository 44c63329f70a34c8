/*
 * Wraps an inner adapter. Positions below the inner count and all non-footer types are handed
 * through, and while the state isn't hidden one extra last position holds a TextView footer.
 * setState redraws only when the state actually changes. askedAtCount holds the total count at the
 * last onLoadMore, so rebinding the loading footer at that count doesn't ask again; showNoMore and
 * hideFooter reset it.
 */
package app.clean;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.video.xch.R;

/**
 * Wraps a list's adapter and adds a footer: loading more, no more, or an error to tap for a retry.
 * While the footer shows loading, its coming on screen at the list's end asks the listener for the
 * next page, once for each length of the list.
 */
public class LoadMoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The inner adapter must not use Integer.MIN_VALUE as a view type, or its rows would be taken
     * for the footer.
     */
    private static final int TYPE_FOOTER = Integer.MIN_VALUE;
    private static final int STATE_HIDDEN = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_NO_MORE = 2;
    private static final int STATE_ERROR = 3;

    public interface OnLoadListener {
        void onRetry();

        void onLoadMore();
    }

    private final Context context;
    private final RecyclerView.Adapter inner;
    private OnLoadListener listener;
    private int state = STATE_HIDDEN;
    /**
     * -1 matches no item count, so the first loading bind always asks.
     */
    private int askedAtCount = -1;

    public LoadMoreAdapter(Context context, RecyclerView.Adapter inner) {
        this.context = context;
        this.inner = inner;
        // Only full onChanged notifications from the inner adapter are handed on, as a full
        // redraw.
        inner.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    public void setOnLoadListener(OnLoadListener listener) {
        this.listener = listener;
    }

    public void showLoadMore() {
        setState(STATE_LOADING);
    }

    public void showNoMore() {
        askedAtCount = -1;
        setState(STATE_NO_MORE);
    }

    /**
     * askedAtCount is kept, so going back to loading at the same count won't ask again; the retry
     * tap's onRetry must start the fetch.
     */
    public void showError() {
        setState(STATE_ERROR);
    }

    public void hideFooter() {
        askedAtCount = -1;
        setState(STATE_HIDDEN);
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            // The footer's appearing or going changes the item count, so the whole list is
            // redrawn.
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return inner.getItemCount() + (state == STATE_HIDDEN ? 0 : 1);
    }

    @Override
    public int getItemViewType(int position) {
        return position < inner.getItemCount() ? inner.getItemViewType(position) : TYPE_FOOTER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != TYPE_FOOTER) {
            return inner.onCreateViewHolder(parent, viewType);
        }
        TextView footer = new TextView(context);
        footer.setGravity(Gravity.CENTER);
        // Raw pixels, not dp.
        footer.setPadding(0, 24, 0, 24);
        footer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(footer) {
        };
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) != TYPE_FOOTER) {
            // The same position is used because the footer comes after every inner row.
            inner.onBindViewHolder(holder, position);
            return;
        }
        TextView footer = (TextView) holder.itemView;
        // Cleared first, since a recycled footer may still hold the retry click from an error
        // state.
        footer.setOnClickListener(null);
        if (state == STATE_ERROR) {
            footer.setText(R.string.load_more_error);
            footer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRetry();
                    }
                }
            });
        } else if (state == STATE_NO_MORE) {
            footer.setText(R.string.load_more_none);
        } else {
            footer.setText(R.string.load_more_loading);
            // Example: with 20 inner rows the count is 21, so the first bind asks and stores 21,
            // and a rebind at 21 doesn't ask. Once the next page brings 40 rows, the count is 41
            // and it asks again.
            if (listener != null && askedAtCount != getItemCount()) {
                askedAtCount = getItemCount();
                listener.onLoadMore();
            }
        }
    }
}
