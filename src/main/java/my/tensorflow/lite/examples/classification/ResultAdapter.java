/*
 * Binds a list of ResultItem rows to the result_item layout, showing or hiding each picture, text
 * and button according to the item's values. Click listeners are set once per view holder. They
 * read the adapter's current listener when tapped and pass getAdapterPosition, so a listener set
 * later still receives taps, and positions follow the current list. The list is kept by reference,
 * so the caller changes it and then notifies the adapter.
 */
package my.tensorflow.lite.examples.classification;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Shows the ResultItem rows of ResultsView. Each tap is passed on with the row's position; what it
 * does depends on the list ResultsView shows.
 */
public class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.ResultViewHolder> {
    /**
     * Shared with the caller; changes show after the caller notifies the adapter.
     */
    private final ArrayList<ResultItem> items;
    /**
     * May be null; taps are ignored until setItemListener is called.
     */
    private ItemListener listener;

    public interface ItemListener {
        void onDeleteClick(int position);
        void onItemClick(int position);
        void onRenameClick(int position);
        void onDetailsClick(int position);
        void onSelectClick(int position);
        void onLocationClick(int position);
    }

    public static class ResultViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public ImageView bar;
        public ImageView edibility;
        public ImageView check;
        public TextView title;
        public TextView details;
        public TextView warning;
        public ImageButton detailsButton;
        public ImageButton renameButton;
        public ImageButton deleteButton;
        public ImageButton locationButton;

        /**
         * The adapter is passed in so the lambdas look up its listener at tap time, not at
         * creation time.
         */
        public ResultViewHolder(View itemView, final ResultAdapter adapter) {
            super(itemView);
            image = itemView.findViewById(R.id.result_item_image);
            bar = itemView.findViewById(R.id.result_item_bar);
            edibility = itemView.findViewById(R.id.result_item_edibility);
            check = itemView.findViewById(R.id.result_item_check);
            title = itemView.findViewById(R.id.result_item_title);
            details = itemView.findViewById(R.id.result_item_details);
            warning = itemView.findViewById(R.id.result_item_warning);
            detailsButton = itemView.findViewById(R.id.result_item_details_button);
            renameButton = itemView.findViewById(R.id.result_item_rename);
            deleteButton = itemView.findViewById(R.id.result_item_delete);
            locationButton = itemView.findViewById(R.id.result_item_location);

            // getAdapterPosition can be -1 (RecyclerView.NO_POSITION) while a row is being
            // removed; listeners receive that value unchanged.
            itemView.setOnClickListener(v -> { if (adapter.listener != null) adapter.listener.onItemClick(getAdapterPosition()); });
            detailsButton.setOnClickListener(v -> { if (adapter.listener != null) adapter.listener.onDetailsClick(getAdapterPosition()); });
            // Tapping the check icon counts as selecting the row.
            check.setOnClickListener(v -> { if (adapter.listener != null) adapter.listener.onSelectClick(getAdapterPosition()); });
            renameButton.setOnClickListener(v -> { if (adapter.listener != null) adapter.listener.onRenameClick(getAdapterPosition()); });
            deleteButton.setOnClickListener(v -> { if (adapter.listener != null) adapter.listener.onDeleteClick(getAdapterPosition()); });
            locationButton.setOnClickListener(v -> { if (adapter.listener != null) adapter.listener.onLocationClick(getAdapterPosition()); });
        }
    }

    public ResultAdapter(ArrayList<ResultItem> items) {
        this.items = items;
    }

    public void setItemListener(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.result_item, parent, false);
        return new ResultViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(ResultViewHolder holder, int position) {
        ResultItem item = items.get(position);
        // A height of 0 or less leaves the layout params as they are.
        if (item.getHeight() > 0) holder.itemView.getLayoutParams().height = item.getHeight();

        // A finding's photo comes as the placeholder and is turned by its orientation code. Other
        // rows show their drawable, or the placeholder when it was not found.
        holder.image.setVisibility(item.isShowImage() ? View.VISIBLE : View.GONE);
        // Non-photo rows are reset to 0 because a recycled view may still carry a photo's
        // rotation.
        holder.image.setRotation(item.isPhoto() ? CameraActivity.rotationToDegrees(item.getRotation()) : 0);
        // For example, imageResource -1 on a non-photo row shows the placeholder.
        if (item.isPhoto() || item.getImageResource() <= 0) holder.image.setImageDrawable(item.getPlaceholder());
        else holder.image.setImageResource(item.getImageResource());

        // Title and details are parsed as HTML; the warning is set as plain text.
        holder.title.setText(Html.fromHtml(item.getTitle()));
        holder.details.setText(Html.fromHtml(item.getDetails()));
        // Details made only of whitespace, such as "  ", hide the view.
        holder.details.setVisibility(item.getDetails().trim().length() > 0 ? View.VISIBLE : View.GONE);
        holder.warning.setText(item.getWarning());
        holder.warning.setVisibility(item.getWarning().length() > 0 ? View.VISIBLE : View.GONE);

        // The bar needs both a resource and a positive width; the width is written into its layout
        // params.
        if (item.getBarResource() > 0 && item.getBarWidth() > 0) {
            holder.bar.setImageResource(item.getBarResource());
            holder.bar.getLayoutParams().width = item.getBarWidth();
            holder.bar.setVisibility(View.VISIBLE);
        } else holder.bar.setVisibility(View.GONE);
        if (item.getEdibilityIcon() > 0) {
            holder.edibility.setImageResource(item.getEdibilityIcon());
            holder.edibility.setVisibility(View.VISIBLE);
        } else holder.edibility.setVisibility(View.GONE);
        // The check shows only when enabled and given a positive icon id.
        if (item.isShowCheck() && item.getCheckIcon() > 0) {
            holder.check.setImageResource(item.getCheckIcon());
            holder.check.setVisibility(View.VISIBLE);
        } else holder.check.setVisibility(View.GONE);

        holder.detailsButton.setVisibility(item.isShowDetailsButton() ? View.VISIBLE : View.GONE);
        // Rename, delete and location share this one flag.
        int editVisibility = item.isShowEditButtons() ? View.VISIBLE : View.GONE;
        holder.renameButton.setVisibility(editVisibility);
        holder.deleteButton.setVisibility(editVisibility);
        holder.locationButton.setVisibility(editVisibility);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
