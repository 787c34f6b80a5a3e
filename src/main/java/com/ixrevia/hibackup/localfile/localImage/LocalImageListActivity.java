/*
 * Shows the images of one album bucket in a four-column grid and lets the user select some of them
 * to copy, move, delete or open. Images load in the background through LocalDataHelper, whose
 * callback shows either the grid or an empty view and then builds or refreshes the adapter.
 * Selection is held twice: as each HSFileItem's selected flag and in selectedItems. Taps, long
 * presses, drag ranges and select-all keep the two in step, and the title and operation buttons
 * are derived from them. Tapping outside selection mode opens LocalImageActivity with a
 * shared-element transition, and onActivityReenter and sharedElementCallback send the return
 * animation back to the matching grid cell.
 */
package com.ixrevia.hibackup.localfile.localImage;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.app.SharedElementCallback;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.activity.BaseActivity;
import com.ixrevia.hibackup.data.HSFileItem;
import com.ixrevia.hibackup.data.LocalFileItem;
import com.ixrevia.hibackup.data.PhotoUpImageBucket;
import com.ixrevia.hibackup.image.LocalImageActivity;
import com.ixrevia.hibackup.image.LocalImageManager;
import com.ixrevia.hibackup.localfile.LocalDataHelper;
import com.ixrevia.hibackup.localfile.LocalFileFragment;
import com.ixrevia.hibackup.localfile.TransActivity;
import com.ixrevia.hibackup.saf.From;
import com.ixrevia.hibackup.saf.Op;
import com.ixrevia.hibackup.saf.SAFOpBoard;
import com.ixrevia.hibackup.saf.TransDialogUtil;
import com.ixrevia.hibackup.utils.DialogUtil;
import com.ixrevia.hibackup.utils.FileUtil;
import com.ixrevia.hibackup.utils.SSIVUtil;
import com.ixrevia.hibackup.view.DragSelectTouchListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LocalImageListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * ll_operate is the bottom bar of operation buttons and is visible only in edit mode;
     * ll_no_data takes the grid's place when the album has no images.
     */
    private LinearLayout ll_operate, ll_no_data;
    private TextView tvCopy, tvMove, tvDel, tvMore;
    private PhotoUpImageBucket album;
    /**
     * Replaced as a whole by each load callback; click handlers and selectAll index it by adapter
     * position, so it must be the same list the adapter shows.
     */
    private List<HSFileItem> imageList = new ArrayList<>();
    private RecyclerView recyclerView;
    /**
     * Tracks the items whose selected flag is set; its size drives the "selected (n)" title and
     * which operation buttons are enabled.
     */
    private final List<HSFileItem> selectedItems = new ArrayList<>();
    private LocalImageListAdapter imageListAdapter;
    /**
     * 是否编辑
     */
    private boolean isEdit;
    /**
     * 是否全选
     */
    private boolean isSelectAll;

    /**
     * Created together with the adapter; touchListener gives it a start cell when a horizontal
     * drag begins on a cell.
     */
    private DragSelectTouchListener dragListener;

    /**
     * Where the current gesture touched down, used on ACTION_MOVE to measure how far the finger
     * has drifted.
     */
    private float downX = 0;
    private float downY = 0;
    /**
     * Reset to true on each touch-down; a move turns it false unless it is mostly vertical.
     */
    private boolean bScroll = true;
    private boolean hasToast = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_image_list);
        initBaseActivity();
        // Shows the select button before any data has arrived; the load callback later hides it if
        // the album turns out empty.
        setRightBtn(0, R.string.local_select);
        initView();
        // initView must come first because the load callback and initAdapter use recyclerView and
        // ll_no_data.
        initData();
    }

    private void initView() {
        recyclerView = findViewById(R.id.rv_imge_list);
        ll_operate = findViewById(com.ixrevia.suneast.R.id.ll_operate);
        ll_no_data = findViewById(com.ixrevia.suneast.R.id.load_data_tips_layout);

        tvCopy = findViewById(com.ixrevia.suneast.R.id.tv_copy);
        tvMove = findViewById(com.ixrevia.suneast.R.id.tv_move);
        tvDel = findViewById(com.ixrevia.suneast.R.id.tv_del);
        tvMore = findViewById(com.ixrevia.suneast.R.id.tv_more);

        tvCopy.setOnClickListener(this);
        tvMove.setOnClickListener(this);
        tvDel.setOnClickListener(this);
        tvMore.setOnClickListener(this);
    }

    private void initData() {
        // The bucket comes through a static field that must be set before this screen starts;
        // onDestroy clears it again when the screen finishes, so a recreated screen still reads it.
        album = LocalImageAlbumActivity.albumBucket;
        setCenterTitle(album.getBucketName());
        getAlbumData();

        // Registered so that returning from the detail screen goes through sharedElementCallback,
        // which remaps the shared image to the current cell.
        ActivityCompat.setExitSharedElementCallback(this, sharedElementCallback);
    }

    /**
     * Also runs after a delete, a move or a detail-screen change; on those later calls initAdapter
     * refreshes the existing adapter instead of building a new one.
     */
    private void getAlbumData() {
        ArrayList<PhotoUpImageBucket> albumList = new ArrayList<>();
        albumList.add(album);
        LocalDataHelper dataHelper = LocalDataHelper.getHelper();
        dataHelper.init(this, albumList, LocalDataHelper.DataType.IMAGE);
        dataHelper.setGetFileList(imageList -> {
            this.imageList = imageList;
            if (imageList.size() == 0) {
                recyclerView.setVisibility(View.GONE);
                ll_no_data.setVisibility(View.VISIBLE);
                // With no images there is nothing to select, so the right button is cleared and no
                // adapter is created.
                setRightBtn(0, 0);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                ll_no_data.setVisibility(View.GONE);
                setRightBtn(0, R.string.local_select);
                initAdapter();
            }
        });
        dataHelper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
    }

    /**
     * The first call builds the adapter and wires every listener; later calls only hand the new
     * list to refresh.
     */
    private void initAdapter() {
        if (imageListAdapter == null) {
            imageListAdapter = new LocalImageListAdapter(this, imageList);
            // Four columns, which matches the adapter's cell width of a quarter of the screen
            // width.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setAdapter(imageListAdapter);
            imageListAdapter.setLongClickListener(longClickListener);
            imageListAdapter.setClickListener(clickListener);
            imageListAdapter.setOnTouchListener(touchListener);
            imageListAdapter.setItemEnable(true);
            // These callbacks come from selectRangeChange during a drag; they do nothing outside
            // edit mode, and the contains checks keep duplicates out of selectedItems.
            imageListAdapter.setChooseDataListener(new LocalImageListAdapter.ChooseDataChange() {
                @Override
                public void chooseDataRemove(HSFileItem item) {
                    if (!isEdit) {
                        return;
                    }
                    if (selectedItems.contains(item)) {
                        selectedItems.remove(item);
                        setCenterTitle(getString(R.string.selected) + "(" + selectedItems.size() + ")");
                        setOperateEnabled();
                    }
                }

                @Override
                public void chooseDataAdd(HSFileItem item) {
                    if (!isEdit) {
                        return;
                    }
                    if (!selectedItems.contains(item)) {
                        selectedItems.add(item);
                        setCenterTitle(getString(R.string.selected) + "(" + selectedItems.size() + ")");
                        setOperateEnabled();
                    }
                }
            });
            dragListener = new DragSelectTouchListener();
            recyclerView.addOnItemTouchListener(dragListener);
            // Passes the inclusive range of cells crossed by the drag; the adapter flips each one
            // from its current state.
            dragListener.setSelectListener((start, end, isSelected) -> {
                if (!isEdit) {
                    return;
                }
                imageListAdapter.selectRangeChange(start, end, isSelected);
            });
        } else {
            imageListAdapter.refresh(imageList);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.ixrevia.suneast.R.id.tv_more:
                // tv_more is enabled only when exactly one item is selected, so index 0 is that
                // item.
                FileUtil.openFile(this, selectedItems.get(0).getFilePath(), true);
                break;
            case com.ixrevia.suneast.R.id.tv_copy:
                // Copy and move both stage the operation, its origin and the files on the shared
                // SAFOpBoard, then open TransActivity to pick a target; the task itself starts in
                // onActivityResult.
                SAFOpBoard.INSTANCE.setOp(Op.Copy);
                SAFOpBoard.INSTANCE.setFrom(From.Local);
                SAFOpBoard.INSTANCE.setOpLocalFiles(getFileList());
                Intent intent = new Intent(this, TransActivity.class);
                intent.putExtra("type", "choose_path");
                startActivityForResult(intent, LocalFileFragment.CHOOSE_PATH_CODE);
                break;
            case com.ixrevia.suneast.R.id.tv_move:
                SAFOpBoard.INSTANCE.setOp(Op.Move);
                SAFOpBoard.INSTANCE.setFrom(From.Local);
                SAFOpBoard.INSTANCE.setOpLocalFiles(getFileList());
                Intent moveIntent = new Intent(this, TransActivity.class);
                moveIntent.putExtra("type", "choose_path");
                startActivityForResult(moveIntent, LocalFileFragment.CHOOSE_PATH_CODE);
                break;
            case com.ixrevia.suneast.R.id.tv_del:
                // Delete needs no target, so after confirmation it runs at once; when the task
                // dialog closes, the screen leaves edit mode, reloads the album and reports
                // RESULT_OK to its caller.
                DialogUtil.confirmMessage(this, 0, R.string.confirm_delete_select, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    SAFOpBoard.INSTANCE.setOp(Op.Delete);
                    SAFOpBoard.INSTANCE.setFrom(From.Local);
                    SAFOpBoard.INSTANCE.setOpLocalFiles(getFileList());
                    TransDialogUtil.INSTANCE.easyDoTask(LocalImageListActivity.this);
                    TransDialogUtil.INSTANCE.setDialogDismiss(() -> {
                        setEdit(false);
                        getAlbumData();
                        setResult(RESULT_OK);
                        return null;
                    });
                });
                break;

        }
    }

    private List<LocalFileItem> getFileList() {
        return SAFOpBoard.hSFileItemList2LocalFileItemList(selectedItems);
    }

    /**
     * Needs imageListAdapter, which exists only after a load has found at least one image. Leaving
     * edit mode also clears every selection flag and resets isSelectAll.
     */
    private void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
        imageListAdapter.setEdit(isEdit);
        if (!isEdit) {
            isSelectAll = false;
            selectAll(false);
        }
        refreshUI(isEdit, isSelectAll);
    }

    /**
     * Clearing first stops items that were already selected from being added a second time when
     * all are selected.
     */
    private void selectAll(boolean isSel) {
        selectedItems.clear();
        if (isSel) {
            for (HSFileItem image : imageList) {
                image.setSelected(true);
            }
            selectedItems.addAll(imageList);
        } else {
            for (HSFileItem image : imageList) {
                image.setSelected(false);
            }
        }
        setOperateEnabled();
    }

    /**
     * Copy, move and delete need at least one selected item, and more needs exactly one. For
     * example, 2 selected enables copy but disables more.
     */
    private void setOperateEnabled() {
        if (selectedItems.size() > 0) {
            tvCopy.setEnabled(true);
            tvMove.setEnabled(true);
            tvDel.setEnabled(true);
        } else {
            tvCopy.setEnabled(false);
            tvMove.setEnabled(false);
            tvDel.setEnabled(false);
        }
        tvMore.setEnabled(selectedItems.size() == 1);
    }

    /**
     * Sets the top bar for the mode; in edit mode the right button reads "clear all" or "select
     * all" according to isSelectAll. notifyDataSetChanged rebinds every cell so check marks appear
     * or disappear.
     */
    private void refreshUI(boolean isEdit, boolean isSelectAll) {
        if (isEdit) {
            setLeftBtn(0, R.string.cancel);
            setRightBtn(0, isSelectAll ? R.string.clear_all : R.string.select_all);
            setCenterTitle(getString(R.string.selected) + "(" + selectedItems.size() + ")");
        } else {
            setLeftBtn(R.mipmap.white_back, 0);
            setCenterTitle(album.getBucketName());
            setRightBtn(0, R.string.local_select);
        }
        ll_operate.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        setOperateEnabled();
        if (imageList.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            ll_no_data.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            ll_no_data.setVisibility(View.GONE);
            imageListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * In edit mode the left button acts as cancel; onBackPressed routes here, so back clears a
     * selection before it closes the screen.
     */
    @Override
    public void onTopBarClickLeft() {
        if (isEdit) {
            setEdit(false);
        } else {
            finish();
        }
    }

    @Override
    public void onTopBarClickRight() {
        if (isEdit) {
            // Flips isSelectAll and applies the new value in one step, so false becomes true and
            // every image is selected.
            selectAll(isSelectAll = !isSelectAll);
            refreshUI(isEdit, isSelectAll);
        } else {
            setEdit(true);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 is the target chosen in TransActivity. Only a move changes this album's
        // contents, so only a move reloads the list and reports RESULT_OK when the task dialog
        // closes.
        if (requestCode == LocalFileFragment.CHOOSE_PATH_CODE) {
            if (resultCode == RESULT_OK) {
                // Leaves selection mode before the task dialog starts, so the grid is no longer in
                // edit mode while the task runs.
                setEdit(false);
                TransDialogUtil.INSTANCE.easyDoTask(this);
                if (SAFOpBoard.INSTANCE.getOp() == Op.Move) {
                    TransDialogUtil.INSTANCE.setDialogDismiss(() -> {
                        setEdit(false);
                        getAlbumData();
                        setResult(RESULT_OK);
                        return null;
                    });
                }
            }
        } else if (requestCode == LocalImageActivity.IMG_DETAIL) {
            if (resultCode == RESULT_OK) {
                getAlbumData();
                setResult(RESULT_OK);
            }
        }
    }


    /**
     * Extras from the detail screen, saved in onActivityReenter and used once by
     * onMapSharedElements, which then sets it back to null.
     */
    private Bundle mReenterState;
    /**
     * Replaces the default mapping with the image view of the cell at the returned position, so
     * the return animation lands on the image last shown, which may not be the one tapped. If
     * is_anim is false, the cell is not laid out or it has no drawable, the map stays empty and no
     * shared element animates.
     */
    SharedElementCallback sharedElementCallback = new SharedElementCallback() {
        @Override
        public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
            if (mReenterState != null) {
                // Defaults are position 0 and animation on when the detail screen sent no values.
                int i = mReenterState.getInt("position", 0);
                boolean isAnim = mReenterState.getBoolean("is_anim", true);
                sharedElements.clear();
                if (recyclerView != null) {
                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
                    if (holder != null) {
                        ImageView sharedView = holder.itemView.findViewById(R.id.iv_image);
                        if (isAnim && sharedView != null && sharedView.getDrawable() != null) {
                            sharedElements.put("shared_image", sharedView);
                            // Publishes the drawable's intrinsic size and the view's size through
                            // SSIVUtil's static fields and marks them valid.
                            SSIVUtil.valid = true;
                            SSIVUtil.drawableHeight = sharedView.getDrawable().getIntrinsicHeight();
                            SSIVUtil.drawableWidth = sharedView.getDrawable().getIntrinsicWidth();
                            SSIVUtil.viewHeight = sharedView.getHeight();
                            SSIVUtil.viewWidth = sharedView.getWidth();
                        }
                    }

                    mReenterState = null;//注意使用完之后释放内存

                }
            }
        }
    };

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        // 将点击的item滚动到可视区域
        mReenterState = new Bundle(data.getExtras());
        int mCurrentPosition = mReenterState.getInt("position", 0);
        // Scrolling first gives the target cell a view holder, so findViewHolderForAdapterPosition
        // can find it during mapping.
        recyclerView.scrollToPosition(mCurrentPosition);
        ActivityCompat.postponeEnterTransition(this); // 延迟过渡

        recyclerView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removes itself so it runs only once. The postponed transition resumes
                        // only after the scrolled grid has laid out.
                        recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                        recyclerView.requestLayout();
                        ActivityCompat.startPostponedEnterTransition(LocalImageListActivity.this);
                        return true;
                    }
                });

    }

    @Override
    public void onBackPressed() {
        onTopBarClickLeft();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static bucket so a later launch cannot reuse this album; a configuration
        // change keeps it for the new instance.
        sharedElementCallback = null;
        if (isFinishing()) LocalImageAlbumActivity.albumBucket = null;
    }

    /**
     * The position comes from the tapped cell. In edit mode the item's flag and its place in
     * selectedItems toggle together, and isSelectAll follows the count: with 12 images and 12
     * selected, the right button shows "clear all". Outside edit mode the list and index go to
     * LocalImageManager, and the detail screen opens with the "shared_image" name that
     * onMapSharedElements also uses.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            position = recyclerView.getChildAdapterPosition(v);
            if (isEdit) {
                HSFileItem tempImage = imageList.get(position);
                if (tempImage.isSelected()) {
                    tempImage.setSelected(false);
                    selectedItems.remove(tempImage);
                } else {
                    tempImage.setSelected(true);
                    selectedItems.add(tempImage);
                }
                setCenterTitle(getString(R.string.selected) + "(" + selectedItems.size() + ")");
                imageListAdapter.notifyItemChanged(position);
                if (selectedItems.size() == imageList.size()) {
                    isSelectAll = true;
                    setRightBtn(0, R.string.clear_all);
                } else {
                    isSelectAll = false;
                    setRightBtn(0, R.string.select_all);
                }
                setOperateEnabled();
            } else {
                LocalImageManager.INSTANCE.setIndex(position);
                LocalImageManager.INSTANCE.setSource(imageList);

                Intent intent = new Intent(LocalImageListActivity.this, LocalImageActivity.class);
                ImageView ivHeader = v.findViewById(R.id.iv_image);

                ActivityOptionsCompat compat = ActivityOptionsCompat.
                        makeSceneTransitionAnimation(LocalImageListActivity.this, ivHeader, "shared_image");
                ActivityCompat.startActivityForResult(LocalImageListActivity.this, intent, LocalImageActivity.IMG_DETAIL, compat.toBundle());
            }
        }
    };
    /**
     * Shared by the click and long-click handlers, each of which overwrites it with the pressed
     * cell's adapter position.
     */
    private int position;
    /**
     * Outside edit mode, selects the pressed image and enters edit mode with it already counted;
     * returning true consumes the event, so no click follows.
     */
    private final View.OnLongClickListener longClickListener = v -> {
        if (!isEdit) {
            position = recyclerView.getChildAdapterPosition(v);
            HSFileItem tempImage = imageList.get(position);
            tempImage.setSelected(true);
            selectedItems.add(tempImage);
            setEdit(true);
        }
        return true;
    };

    /**
     * Returns false, so each cell's click and long-click listeners still receive the events.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent me) {
            int action = MotionEventCompat.getActionMasked(me);
            int itemPosition = recyclerView.getChildAdapterPosition(v);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    //记录按下的坐标
                    downX = me.getX();
                    downY = me.getY();
                    bScroll = true;
                    hasToast = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    break;
                case MotionEvent.ACTION_MOVE:
                    float disX = Math.abs(me.getX() - downX);
                    float disY = Math.abs(me.getY() - downY);
                    boolean isLeft = (me.getX() - downX > 0);
                    // A move with no drift gives no direction to judge, so nothing changes.
                    if (disY == 0 && disX == 0) break;
                    // A move counts as scrolling when the vertical drift is at least 0.5 px and
                    // the horizontal drift is at most 10 px. Any other move starts drag selection
                    // from a neighbouring cell.
                    bScroll = (disY >= 0.5 && disX <= 10);
                    if (!bScroll) {
                        int position;
                        // When the finger moves right (positive x), the start is the previous
                        // cell, otherwise the next. For example, on cell 5 a rightward drag of 20
                        // px starts at 4.
                        if (isLeft) {
                            position = itemPosition - 1;
                        } else {
                            position = itemPosition + 1;
                        }
                        dragListener.setStartSelectPosition(position);
                    }
                    break;
            }
            return false;
        }
    };
}
