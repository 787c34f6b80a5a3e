/*
 * Positions 0 to list.size()-1 are file rows; when hasFooter is set, one more position, equal to
 * list.size(), is the footer. The click, long-click, delete and more handlers are attached once
 * per holder in onCreateViewHolder. They look up the row through getBindingAdapterPosition at
 * click time, so they follow rebinding. refresh swaps the list and edit flag and redraws every
 * row. setHasFooter and setFooterText do not notify, so they take effect at the next refresh or
 * bind.
 */
package com.ixrevia.hibackup.localfile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.data.HSFileItem;
import com.ixrevia.hibackup.saf.FileIconConverter;
import com.ixrevia.hibackup.utils.FileUtil;
import com.ixrevia.hibackup.utils.ToolUtils;
import com.ixrevia.hibackup.view.IFileMoreOnClick;
import com.ixrevia.hibackup.view.SwipeItemLayout;

import java.util.List;

/**
 * Rows of the phone's music, documents and videos: SwipeItemLayouts (file_item) whose swipe shows
 * the delete button, and an optional footer line. In edit mode a row shows its check box in place
 * of the more button, which a host implementing IFileMoreOnClick receives.
 */
public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Every non-footer position is view type 0.
     */
    private static final int TYPE_FOOTER = 1;
    private final Context context;
    private List<HSFileItem> list;
    private boolean isEdit;
    /**
     * Fixed for the adapter's life: when true, every row shows the mus icon instead of the one
     * FileIconConverter picks from the name.
     */
    private final boolean isMusic;
    private boolean hasFooter;
    private String footerText = "";
    private SwipeItemLayout.OnClickListener clickListener;
    private SwipeItemLayout.OnLongClickListener longClickListener;
    private SwipeItemLayout.OnClickListener deleteClickListener;

    public FileListAdapter(Context context, List<HSFileItem> list, boolean isEdit) {
        this(context, list, isEdit, false);
    }

    public FileListAdapter(Context context, List<HSFileItem> list, boolean isEdit, boolean isMusic) {
        this.context = context;
        this.list = list;
        this.isEdit = isEdit;
        this.isMusic = isMusic;
    }

    public void setClickListener(SwipeItemLayout.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setLongClickListener(SwipeItemLayout.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void setDeleteClickListener(SwipeItemLayout.OnClickListener deleteClickListener) {
        this.deleteClickListener = deleteClickListener;
    }

    public void setHasFooter(boolean hasFooter) {
        this.hasFooter = hasFooter;
    }

    public void setFooterText(String footerText) {
        this.footerText = footerText;
    }

    /**
     * The adapter keeps the caller's list object itself, so later edits to that list show at the
     * next notify.
     */
    public void refresh(List<HSFileItem> list, boolean isEdit) {
        this.list = list;
        this.isEdit = isEdit;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Example: 5 files with a footer give 6 positions, and position 5 is the footer.
        return list.size() + (hasFooter ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // With 5 files and a footer, position 5 is TYPE_FOOTER and 0 to 4 are rows. Without a
        // footer, no position reaches list.size().
        return hasFooter && position == list.size() ? TYPE_FOOTER : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // onBindViewHolder casts the footer's root to TextView, and the delete handler casts
        // file_item's root to SwipeItemLayout, so each layout's root must be that type.
        View view = LayoutInflater.from(context)
                .inflate(viewType == TYPE_FOOTER ? R.layout.item_footer_view : R.layout.file_item, parent, false);
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
        };
        if (viewType != TYPE_FOOTER) {
            view.findViewById(R.id.rl_file_item).setOnClickListener(v -> {
                // The position is passed on unchecked, so during a removal a listener can receive
                // RecyclerView.NO_POSITION (-1).
                if (clickListener != null) clickListener.onClick(holder.getBindingAdapterPosition());
            });
            view.findViewById(R.id.rl_file_item).setOnLongClickListener(v -> {
                if (longClickListener != null) longClickListener.onClick(holder.getBindingAdapterPosition());
                // Returning true consumes the long press, so the ordinary click does not also
                // fire.
                return true;
            });
            // The swiped row is closed before the delete is reported.
            view.findViewById(R.id.delete_item).setOnClickListener(v -> {
                ((SwipeItemLayout) view).close();
                if (deleteClickListener != null) deleteClickListener.onClick(holder.getBindingAdapterPosition());
            });
            view.findViewById(R.id.ivMoreOperate).setOnClickListener(v -> {
                // The cast requires the context to implement IFileMoreOnClick. onBindViewHolder
                // shows this button only when it does, and never in edit mode.
                int position = holder.getBindingAdapterPosition();
                ((IFileMoreOnClick) context).moreFileOnClick(position, list.get(position));
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        View view = holder.itemView;
        // The footer binds only its text; none of the row views below exist in its layout.
        if (getItemViewType(position) == TYPE_FOOTER) {
            ((TextView) view).setText(footerText);
            return;
        }
        // Safe to index here: a non-footer position is always below list.size().
        HSFileItem item = list.get(position);
        ((ImageView) view.findViewById(R.id.file_image)).setImageResource(
                isMusic ? R.mipmap.mus : FileIconConverter.INSTANCE.getFileIcon(item.getFileName()));
        ((TextView) view.findViewById(R.id.file_name)).setText(item.getFileName());
        ((TextView) view.findViewById(R.id.file_size)).setText(FileUtil.formatFromSizeByByte(item.getSize()));
        ((TextView) view.findViewById(R.id.file_time)).setText(ToolUtils.formatTime(item.getModifyDate(), "yyyy-MM-dd HH:mm"));
        ImageView choiceBox = view.findViewById(R.id.choice_box);
        // The check mark follows selected even while the box is hidden, so entering edit mode
        // shows the current selection.
        choiceBox.setImageResource(item.isSelected() ? R.mipmap.sel_che_def : R.mipmap.box_def);
        choiceBox.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        // Outside edit mode the more button shows only for an IFileMoreOnClick host. In edit mode
        // it is hidden and the check box takes its place.
        view.findViewById(R.id.ivMoreOperate).setVisibility(
                !isEdit && context instanceof IFileMoreOnClick ? View.VISIBLE : View.GONE);
    }
}
