/*
 * Binds a list of MyBookNode records to shelf cells, shown either as a grid or as a list depending
 * on which constructor is used; that choice stays fixed for the adapter's life. getView reuses
 * each cell's holder and reads the node while holding a lock on the current list. It then fills in
 * reading percent, cover, title and a download/parse progress state. setGridItemUI and
 * setListItemUI turn a status code into a progress value and, in the grid, a pause, resume or
 * error icon. Non-default covers come from ImageManager, whose callback later updates the image
 * view it finds by tag in the owning grid or list.
 */
package com.milelio.ebook.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.ImageManager;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.model.MyBookNode;
import com.milelio.ebook.util.ImageDisk;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**书架布局适配器
 */
public class BookShelfAdapter extends BaseAdapter {
    /**
     * Replaced wholesale by setBookNodesList; getView locks on whichever list object is current at
     * the time it runs.
     */
    private List<MyBookNode> bookNodes = new ArrayList<MyBookNode>();
    /**
     * At least one integer digit and one decimal digit, so 25 becomes "25.0" and 100 becomes
     * "100.0"; getView relies on that exact "100.0" text.
     */
    private DecimalFormat df = new DecimalFormat("#0.0");
    /**
     * Used only by the grid cover callback to find the image view that is still showing the book;
     * null when the list constructor is used.
     */
    private GridView my_grid;
    /**
     * Counterpart of my_grid for the list cover callback; null when the grid constructor is used.
     */
    private ListView my_list;
    /**
     * When false, non-default books skip the ImageManager request and fall back to a file-type
     * placeholder cover.
     */
    public boolean needImg = true;
    /**
     * 0 means grid cells and ViewHolderGrid, 1 means list cells and ViewHolderList; getView
     * branches on it.
     */
    private int type;

    LayoutInflater inflator = null;

    /**
     * Needs LogicFace.currentActivity to be set already, since the inflater is taken from it.
     */
    public BookShelfAdapter(GridView grid) {
        type = 0;
        inflator = (LayoutInflater) LogicFace.currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        my_grid = grid;
    }

    public BookShelfAdapter(ListView grid) {
        type = 1;
        inflator = (LayoutInflater) LogicFace.currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        my_list = grid;
    }

    /**
     * Swaps the backing list by reference; the caller must notify the adapter for the views to
     * redraw.
     */
    public void setBookNodesList(List<MyBookNode> msg) {
        bookNodes = msg;
    }

    @Override
    public int getCount() {
        return bookNodes.size();
    }

    @Override
    public Object getItem(int position) {
        // Throws for positions outside the list, unlike getBookItem.
        return bookNodes.get(position);
    }

    /**
     * Out-of-range positions at or past the size give a fresh empty node instead of throwing, so
     * callers always get a non-null object; negative positions still reach get.
     */
    public MyBookNode getBookItem(int position) {
        if (position < bookNodes.size())
            return bookNodes.get(position);
        else
            return new MyBookNode();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Parsed from the node's string id; its sign picks the percent display, the epub
        // placeholder and the grid title color.
        int bookId = 0;
        View v = null;
        MyBookNode tempNode = null;
        String tempPercent = "";
        if (type == 0) {//grid
            ViewHolderGrid viewHolder = null;
            // Only a freshly inflated cell gets a new holder; a recycled cell already carries its
            // holder as the view tag.
            if (convertView == null) {
                viewHolder = new ViewHolderGrid();
                v = inflator.inflate(R.layout.shelf_grid_item, null);
                viewHolder.imageView = (ImageView) v.findViewById(R.id.image_item);
                viewHolder.bookNameTextView = (TextView) v.findViewById(R.id.textview_bookname);
                viewHolder.progressBar = (ProgressBar) v.findViewById(R.id.progressbar);
                viewHolder.pause = (ImageView) v.findViewById(R.id.down_stop);
                viewHolder.resume = (ImageView) v.findViewById(R.id.down_continue);
                viewHolder.error = (ImageView) v.findViewById(R.id.down_error);
                viewHolder.textView_percent = (TextView) v.findViewById(R.id.textview_percent);
                v.setTag(viewHolder);
            } else {
                v = convertView;
                viewHolder = (ViewHolderGrid) v.getTag();
            }

            //get infos
            synchronized (bookNodes) {
                if (bookNodes.size() > 0 && position < bookNodes.size()) {
                    tempNode = bookNodes.get(position);
                    // Throws NumberFormatException when bookId is not an integer string.
                    bookId = Integer.parseInt(tempNode.bookId);
                    //set percent
                    if (bookId > 0) {
                        if (tempNode.pageLen > 0) {
                            viewHolder.textView_percent.setVisibility(View.VISIBLE);
                            // Example: currentPageStart 250 and pageLen 1000 give 25.0, shown as
                            // "25.0%"; the pageLen > 0 check keeps this from dividing by zero.
                            tempPercent = df.format(tempNode.currentPageStart * 1.0 / tempNode.pageLen * 1.0 * 100);
                            //if readcomplete ==1 or percent==100 then set percent=100
                            if (tempNode.readComplete == 1 || tempPercent.equals("100.0"))
                                tempPercent = "100";
                            viewHolder.textView_percent.setText(tempPercent + "%");
                        } else
                            viewHolder.textView_percent.setVisibility(View.INVISIBLE);
                    } else
                        viewHolder.textView_percent.setVisibility(View.INVISIBLE);
                    //set cover
                    Bitmap temp = null;
                    // Default books read their cover from a disk path; all other books go through
                    // ImageManager, which may return null now and deliver later.
                    if (tempNode.isDefaultBook)//default book
                    {
                        temp = ImageDisk.getIntance().getBitmap(tempNode.coverPath);
                    } else {
                        if (needImg) {
                            // A null result means no cover is ready now; the callback then sets
                            // the bitmap on the grid view whose tag equals the string it is
                            // handed, and does nothing if no such view is attached.
                            temp = ImageManager.getInstance().getShelfBitmap(tempNode.book_cover, new ImageManager.ImageCallback() {
                                        public void imageLoaded(Bitmap bitmap, String url) {
                                            ImageView myImg = (ImageView) my_grid.findViewWithTag(url);
                                            if (myImg != null) {
                                                myImg.setImageBitmap(bitmap);
                                            }
                                        }
                                    }, tempNode.bookId);
                        } else
                            temp = null;
                    }
                    // Without a cover, the placeholder is chosen by file suffix; the epub art
                    // applies only to negative ids, and everything else gets the generic cover.
                    if (temp == null) {
                        if (tempNode.savePath.endsWith(FusionCode.FILE_HTML))
                            viewHolder.imageView.setImageResource(R.drawable.defaultimghtml);
                        else if (tempNode.savePath.endsWith(FusionCode.FILE_TXT))
                            viewHolder.imageView.setImageResource(R.drawable.defaultimgtext);
                        else if (bookId < 0 && tempNode.savePath.endsWith(FusionCode.FILE_EPUB))
                            viewHolder.imageView.setImageResource(R.drawable.defaultimgepnb);
                        else
                            viewHolder.imageView.setImageResource(R.drawable.cover_default);
                        // The title is drawn over the placeholder only; with a real bitmap it is
                        // hidden because the cover is expected to carry it.
                        viewHolder.bookNameTextView.setText(LogicFace.leftc + tempNode.bookName + LogicFace.rightc);
                        viewHolder.bookNameTextView.setVisibility(View.VISIBLE);
                        if (bookId < 0)
                            viewHolder.bookNameTextView.setTextColor(Color.WHITE);
                        else
                            viewHolder.bookNameTextView.setTextColor(Color.BLACK);
                        viewHolder.bookNameTextView.invalidate();
                    } else {
                        viewHolder.imageView.setImageBitmap(temp);
                        viewHolder.bookNameTextView.setVisibility(View.INVISIBLE);
                    }

                    // A parsed book hides the bar and all three icons; any other status keeps the
                    // bar visible and hands off to setGridItemUI.
                    if (tempNode.status == MyBookNode.STATUS_PARSE_SUCCESS) {
                        viewHolder.progressBar.setProgress(100);
                        viewHolder.progressBar.setVisibility(View.INVISIBLE);

                        viewHolder.pause.setVisibility(View.INVISIBLE);
                        viewHolder.resume.setVisibility(View.INVISIBLE);
                        viewHolder.error.setVisibility(View.INVISIBLE);
                    } else {
                        viewHolder.progressBar.setVisibility(View.VISIBLE);
                        switch (tempNode.status) {
                            case 0:
                                // Download percent is capped at 99 so the bar never looks full
                                // before parsing succeeds; this also applies to the error statuses
                                // below.
                                setGridItemUI(viewHolder, Math.min(tempNode.downloadPercent, 99), 0);
                                break;
                            case 1:
                                setGridItemUI(viewHolder, Math.min(tempNode.downloadPercent, 99), 1);
                                break;
                            case 2:
                            case 6:
                            case 17:
                                // Download, install and parse failures show the error icon.
                                setGridItemUI(viewHolder, Math.min(tempNode.downloadPercent, 99), tempNode.status);
                                break;
                            // Both map to UI state 3, where setGridItemUI shows 90 and ignores the
                            // 92 passed here.
                            case 3:
                            case 5:
                                setGridItemUI(viewHolder, 92, 3);
                                break;
                            // Both reach setGridItemUI's default branch: bar at 95 and no icons.
                            case 7:
                            case 16:
                                setGridItemUI(viewHolder, 95, 7);
                                break;
                            // Unlike the cases above, this percent is not capped; state 9 shows
                            // the resume icon.
                            case 8:
                            case 9:
                                setGridItemUI(viewHolder, tempNode.downloadPercent, 9);
                                break;
                            // Statuses not listed leave the recycled cell's progress and icons as
                            // they were.
                            default:
                                break;
                        }
                    }
                }
            }

            // Tags are set after the cover request and only when a node was found; the image tag
            // is what later cover lookups by findViewWithTag compare against, and the icons carry
            // the row position.
            if (tempNode != null && viewHolder != null && viewHolder.imageView != null) {
                viewHolder.imageView.setTag(tempNode.bookId);

                viewHolder.pause.setTag(position);
                viewHolder.resume.setTag(position);
                viewHolder.error.setTag(position);
            }
        } else {//list
            // The list branch mirrors the grid one but has no pause, resume or error icons, and it
            // always shows name, author and category.
            ViewHolderList viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolderList();
                v = inflator.inflate(R.layout.shelf_list_item, null);
                viewHolder.imageView = (ImageView) v.findViewById(R.id.image_item);
                viewHolder.bookNameTextView = (TextView) v.findViewById(R.id.textview_bookname);
                viewHolder.authorNameTextView = (TextView) v.findViewById(R.id.textview_authorname);
                viewHolder.catTextView = (TextView) v.findViewById(R.id.textview_cat);
                viewHolder.progressBar = (ProgressBar) v.findViewById(R.id.progressbar);
                viewHolder.textView_percent = (TextView) v.findViewById(R.id.textview_percent);
                v.setTag(viewHolder);
            } else {
                v = convertView;
            }
            // For a recycled cell, the holder comes from the view tag set when the cell was first
            // inflated.
            if (viewHolder == null) {
                viewHolder = (ViewHolderList) v.getTag();
            }

            //get infos
            synchronized (bookNodes) {
                if (bookNodes.size() > 0 && position < bookNodes.size()) {
                    tempNode = bookNodes.get(position);
                    bookId = Integer.parseInt(tempNode.bookId);
                    //set percent
                    if (bookId > 0) {
                        if (tempNode.pageLen > 0) {
                            viewHolder.textView_percent.setVisibility(View.VISIBLE);
                            tempPercent = df.format(tempNode.currentPageStart * 1.0 / tempNode.pageLen * 1.0 * 100);
                            //if readcomplete ==1 or percent==100 then set percent=100
                            if (tempNode.readComplete == 1 || tempPercent.equals("100.0"))
                                tempPercent = "100";
                            viewHolder.textView_percent.setText(tempPercent + "%");
                        } else
                            viewHolder.textView_percent.setVisibility(View.INVISIBLE);
                    } else
                        viewHolder.textView_percent.setVisibility(View.INVISIBLE);
                    //set cover
                    Bitmap temp = null;
                    if (tempNode.isDefaultBook)//default book
                    {
                        temp = ImageDisk.getIntance().getBitmap(tempNode.coverPath);
                    } else {
                        if (needImg) {
                            // The list asks with the same cover URL as the grid; the cover is
                            // cached by book id.
                            temp = ImageManager.getInstance().getShelfBitmap(tempNode.book_cover, new ImageManager.ImageCallback() {
                                        public void imageLoaded(Bitmap bitmap, String url) {
                                            // Same as the grid callback, but it searches the list
                                            // view.
                                            ImageView myImg = (ImageView) my_list.findViewWithTag(url);
                                            if (myImg != null) {
                                                myImg.setImageBitmap(bitmap);
                                            }
                                        }
                                    }, tempNode.bookId);
                        } else
                            temp = null;
                    }
                    // Unlike the grid, the list never overlays the title on the placeholder; its
                    // name row is filled separately below.
                    if (temp == null) {
                        if (tempNode.savePath.endsWith(FusionCode.FILE_HTML))
                            viewHolder.imageView.setImageResource(R.drawable.defaultimghtml);
                        else if (tempNode.savePath.endsWith(FusionCode.FILE_TXT))
                            viewHolder.imageView.setImageResource(R.drawable.defaultimgtext);
                        else if (bookId < 0 && tempNode.savePath.endsWith(FusionCode.FILE_EPUB))
                            viewHolder.imageView.setImageResource(R.drawable.defaultimgepnb);
                        else
                            viewHolder.imageView.setImageResource(R.drawable.cover_default);
                    } else {
                        viewHolder.imageView.setImageBitmap(temp);
                    }
                    viewHolder.bookNameTextView.setText(tempNode.bookName);
                    viewHolder.authorNameTextView.setText(tempNode.authorName);
                    viewHolder.catTextView.setText(tempNode.catid);

                    if (tempNode.status == MyBookNode.STATUS_PARSE_SUCCESS) {
                        viewHolder.progressBar.setProgress(100);
                        viewHolder.progressBar.setVisibility(View.INVISIBLE);
                    } else {
                        viewHolder.progressBar.setVisibility(View.VISIBLE);
                        switch (tempNode.status) {
                            case 0:
                                setListItemUI(viewHolder, Math.min(tempNode.downloadPercent, 99), 0);
                                break;
                            case 1:
                                setListItemUI(viewHolder, Math.min(tempNode.downloadPercent, 99), 1);
                                break;
                            case 2:
                                setListItemUI(viewHolder, Math.min(tempNode.downloadPercent, 99), 2);
                                break;
                            // The list groups the statuses differently from the grid: 6 shows 90
                            // here instead of an error state.
                            case 3:
                            case 5:
                            case 6:
                                setListItemUI(viewHolder, 92, 3);
                                break;
                            // 17 joins 7 and 16 here and shows 95, while the grid treats 17 as an
                            // error.
                            case 7:
                            case 16:
                            case 17:
                                setListItemUI(viewHolder, 95, 7);
                                break;
                            case 8:
                            case 9:
                                setListItemUI(viewHolder, tempNode.downloadPercent, 9);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            // Only the image view is tagged in the list, because it has no action icons.
            if (tempNode != null) {
                viewHolder.imageView.setTag(tempNode.bookId);
            }

        }
        return v;
    }

    /**
     * From getView only UI states 0, 1, 2, 3, 6, 7, 9 and 17 arrive here; 8 is never passed.
     */
    private void setGridItemUI(ViewHolderGrid holder, int percent, int nmlStatus) {
        // Exactly one of pause, resume and error is visible per state, or none of them; state 3
        // fixes the bar at 90 whatever percent is passed.
        if (holder != null) {
            switch (nmlStatus) {
                case 0:
                case 1:
                    holder.pause.setVisibility(View.VISIBLE);
                    holder.resume.setVisibility(View.INVISIBLE);
                    holder.error.setVisibility(View.INVISIBLE);
                    holder.progressBar.setProgress(percent);
                    break;
                case 8:
                case 9:
                    holder.pause.setVisibility(View.INVISIBLE);
                    holder.resume.setVisibility(View.VISIBLE);
                    holder.error.setVisibility(View.INVISIBLE);
                    holder.progressBar.setProgress(percent);
                    break;
                case 2:
                case 6:
                case 17:
                    holder.pause.setVisibility(View.INVISIBLE);
                    holder.resume.setVisibility(View.INVISIBLE);
                    holder.error.setVisibility(View.VISIBLE);
                    holder.progressBar.setProgress(percent);
                    break;
                case 3:
                    holder.progressBar.setProgress(90);
                    holder.pause.setVisibility(View.INVISIBLE);
                    holder.resume.setVisibility(View.INVISIBLE);
                    holder.error.setVisibility(View.INVISIBLE);
                    break;
                default:
                    holder.pause.setVisibility(View.INVISIBLE);
                    holder.resume.setVisibility(View.INVISIBLE);
                    holder.error.setVisibility(View.INVISIBLE);
                    holder.progressBar.setProgress(percent);
                    break;
            }
        }
    }

    /**
     * Only the bar changes in the list: state 3 pins it to 90 and every other state uses the given
     * percent.
     */
    private void setListItemUI(ViewHolderList holder, int percent, int nmlStatus) {
        if (holder != null) {
            switch (nmlStatus) {
                case 3:
                    holder.progressBar.setProgress(90);
                    break;
                default:
                    holder.progressBar.setProgress(percent);
                    break;
            }
        }
    }

    /**
     * Caches the grid cell's child views so that a recycled cell skips findViewById; stored as the
     * cell's tag.
     */
    private class ViewHolderGrid {
        private ImageView imageView;
        private ImageView pause;
        private ImageView resume;
        private ImageView error;
        private TextView bookNameTextView;
        private ProgressBar progressBar;
        private TextView textView_percent;
    }

    /**
     * Cached child views of a list row, stored as the row's tag in the same way as ViewHolderGrid.
     */
    private class ViewHolderList {
        private TextView authorNameTextView;
        private TextView catTextView;
        private ImageView imageView;
        private TextView bookNameTextView;
        private ProgressBar progressBar;
        private TextView textView_percent;
    }
}
