/*
 * Binds a list of HSFileItem to square grid cells, each showing a Glide-loaded thumbnail and a
 * check mark that is visible only in edit mode. The click, long-click and touch listeners supplied
 * by the owner are attached when each view holder is created. They must therefore be set before
 * the RecyclerView creates holders, because holders created earlier keep the old values.
 * selectRangeChange flips the items in a range and reports each change through ChooseDataChange,
 * so the owner's selection follows drag selection.
 */
package com.ixrevia.hibackup.localfile.localImage;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.data.HSFileItem;

import java.util.List;

public class LocalImageListAdapter extends RecyclerView.Adapter {

    private final Context context;
    private List<HSFileItem> list;
    private View.OnClickListener clickListener;
    private boolean isEdit;

    private View.OnLongClickListener longClickListener;
    protected View.OnTouchListener touchListener;
    /**
     * Side length in pixels of every square cell, computed once in the constructor.
     */
    private final int itemWidth;

    protected ChooseDataChange chooseDataListener;
    /**
     * When false, range selection can still deselect items but never selects them.
     */
    protected boolean itemEnable;

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setLongClickListener(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public ChooseDataChange getChooseDataListener() {
        return chooseDataListener;
    }

    public void setOnTouchListener(View.OnTouchListener listener) {
        this.touchListener = listener;
    }

    public void setChooseDataListener(ChooseDataChange chooseDataListener) {
        this.chooseDataListener = chooseDataListener;
    }

    public void setItemEnable(boolean itemEnable) {
        this.itemEnable = itemEnable;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * The context must be an Activity because of the casts. For example, a screen 1080 px wide
     * with density 3 gives (int)(24.5) = 24, then (1080 - 24) / 4 = 264 px per cell.
     */
    public LocalImageListAdapter(Context context, List<HSFileItem> list) {
        this.context = context;
        this.list = list;
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = ((Activity) context).getResources().getDisplayMetrics().density;
        this.itemWidth = (dm.widthPixels - ((int) (8 * density + 0.5f))) / 4;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_local_image_list, parent, false);
        // Listeners are attached once per holder at creation, not on each bind.
        view.setOnClickListener(clickListener);
        view.setOnLongClickListener(longClickListener);
        view.setOnTouchListener(touchListener);
        return new ItemViewHolder(view, itemWidth);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ItemViewHolder) holder).bindView(context, list, position, isEdit);
    }

    /**
     * Swaps the list reference and rebinds every cell.
     */
    public void refresh(List<HSFileItem> tempList) {
        this.list = tempList;
        notifyDataSetChanged();
    }

    public static class ItemViewHolder extends BaseViewHolder {

        private final ImageView mImageView;
        private final ImageView mEditView;

        public ItemViewHolder(View itemView, int width) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.iv_image);
            mEditView = itemView.findViewById(R.id.iv_selected);
            // Giving the image the same width and height makes each cell square.
            mImageView.getLayoutParams().width = width;
            mImageView.getLayoutParams().height = width;
        }

        public void bindView(Context context, List<HSFileItem> list, int position, boolean isEdit) {
            // The check mark is shown only in edit mode, and its selected state mirrors the item's
            // flag.
            if (isEdit) {
                mEditView.setVisibility(View.VISIBLE);
            } else {
                mEditView.setVisibility(View.GONE);
            }
            HSFileItem image = list.get(position);
            mEditView.setSelected(image.isSelected());
            // The signature combines the file name and modify date, so Glide loads a new thumbnail
            // when a file changes.
            ObjectKey signature = new ObjectKey(image.getFileName() + image.getModifyDate());

            Glide.with(context)
                    .load(list.get(position).getFilePath())
                    .placeholder(R.mipmap.g_pic_def)
                    .signature(signature).into(mImageView);
        }
    }

    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
    }

    public HSFileItem getItem(int position){
        return list.get(position);
    }

    /**
     * The non-null payload lets RecyclerView rebind the existing holder for that position instead
     * of swapping in a new one; binding still goes through bindView.
     */
    public void notifySingleItemChangedWithoutChangePic(int position) {
        notifyItemChanged(position, true);
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * Does nothing at all if start is below 0 or end is past the last item. Otherwise it walks
     * start through end inclusive and flips each item. With items 2 to 4 and only 3 selected,
     * items 2 and 4 become selected and 3 is cleared. The listener hears only about items with a
     * non-empty file path.
     */
    public void selectRangeChange(int start, int end, boolean isSelected) {
        if (start < 0 || end >= list.size()) {
            return;
        }
        while (start <= end) {
            HSFileItem fileItem = getItem(start);
            if (fileItem != null) {
                if (!fileItem.isSelected()) {
                    if (itemEnable) {
                        fileItem.setSelected(true);
                        if (chooseDataListener != null && list.get(start) != null &&
                                list.get(start).getFilePath() != null &&
                                !list.get(start).getFilePath().isEmpty()) {
                            chooseDataListener.chooseDataAdd(list.get(start));
                        }
                    }
                } else {
                    fileItem.setSelected(false);
                    if (chooseDataListener != null && list.get(start) != null &&
                            list.get(start).getFilePath() != null &&
                            !list.get(start).getFilePath().isEmpty()) {
                        chooseDataListener.chooseDataRemove(list.get(start));
                    }
                }
                notifySingleItemChangedWithoutChangePic(start);
            }
            start++;
        }
    }

    /**
     * Lets the owner learn which items range selection added or removed, so its own selection list
     * stays in step with the item flags.
     */
    public interface ChooseDataChange {

        void chooseDataRemove(HSFileItem data);

        void chooseDataAdd(HSFileItem data);
    }
}
