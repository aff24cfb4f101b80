/*
 * Shows a scrollable list of saved benchmark history documents, with each subclass choosing which
 * document type to list and how a document becomes a row. onCreateView builds the RecyclerView, an
 * empty adapter and a History, then loadHistoryItems lists documents on a single background thread
 * and posts the row swap and the empty-placeholder check back to the main thread, in that order.
 * Tapping a row opens BenchmarkDocumentActivity for its identifier. Long-pressing offers to delete
 * that row or every row, going through History before touching the adapter's list. Scroll position
 * survives recreation through the layout manager state saved in the instance bundle.
 */
package com.seldenix.geekbench;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.icu.text.DateFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.seldenix.geekbench.widgets.RecyclerDivider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// do not use directly, use subclasses instead
public abstract class HistoryBaseFragment
    extends Fragment
{
  public static final String TAG = "gb::fHistoryBase";
  /**
   * Bundle key under which onSaveInstanceState stores the layout manager state and
   * onViewStateRestored reads it back.
   */
  private static final String KEY_RECYCLER = "KEY_CPU_RECYCLER";
  protected RecyclerView recyclerView_;
  protected HistoryItemAdapter adapter_;
  /**
   * One worker thread, so document listings from this fragment run one at a time in submission
   * order; it is shut down in onDestroy.
   */
  private final ExecutorService executor_ = Executors.newSingleThreadExecutor();
  /**
   * Bound to the main looper so posted runnables can touch the adapter and views; they run in the
   * order they were posted.
   */
  private final Handler mainHandler_ = new Handler(Looper.getMainLooper());
  protected History history_;

  /**
   * Scroll state read in onViewStateRestored, then applied and cleared the next time onCreateView
   * builds the recycler, so it is used at most once.
   */
  protected Parcelable layoutManagerState_;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.history_list, container, false);
    recyclerView_ = view.findViewById(R.id.historyRecycler);
    recyclerView_.setLayoutManager(new LinearLayoutManager(getContext()));
    recyclerView_.addItemDecoration(new RecyclerDivider(getContext()));
    // The layout manager is attached just above, so getLayoutManager() is non-null here.
    if (layoutManagerState_ != null) {
      recyclerView_.getLayoutManager().onRestoreInstanceState(layoutManagerState_);
      layoutManagerState_ = null;
    }
    // Starts empty so the list can be shown at once; rows arrive later from the background load.
    adapter_ = new HistoryItemAdapter(new ArrayList<>());
    recyclerView_.setAdapter(adapter_);
    history_ = new History();
    // Must come after adapter_ and history_ are set, because the background task reads history_
    // and its posted runnable writes into adapter_.
    loadHistoryItems();
    return view;
  }

  /**
   * Rebuilds items_ from the documents of this fragment's type. Documents for which
   * createHistoryItem returns null are skipped. The rows are built on the calling thread and
   * swapped into the adapter on the main thread, together with its notification.
   */
  protected void updateList() {
    
    // update the adapter
    HistoryDocument[] results = history_.listDocuments(documentType());
    // Rows are collected in a local list rather than in the adapter, so the calling thread never
    // changes adapter state; only the posted runnable hands them over.
    final List<HistoryItem> items = new ArrayList<>();
    for (HistoryDocument doc : results) {
      HistoryItem item = createHistoryItem(doc);
      if (item != null) items.add(item);
    }
    mainHandler_.post(new Runnable() {
      @Override
      public void run() {
        // clear() swaps in a new empty list before the rows are appended, so rows from an earlier
        // load are replaced rather than duplicated.
        adapter_.clear();
        for (HistoryItem item : items) adapter_.addItem(item);
        adapter_.notifyDataSetChanged();
      }
    });
  }

  /**
   * Returns the row for one document, or null to leave that document out of the list.
   */
  abstract protected HistoryItem createHistoryItem(HistoryDocument doc);
  /**
   * Type passed to History.listDocuments, so each subclass lists only its own kind of document.
   */
  abstract protected int documentType();

  /**
   * position indexes the adapter's current list; the row's header becomes the toolbar title and an
   * empty URL is sent with the identifier.
   */
  protected void showItem(int position) {
    Intent intent = new Intent(getContext(), BenchmarkDocumentActivity.class);
    intent.putExtra(BenchmarkDocumentActivity.DOCUMENT_IDENTIFIER_KEY,
                    adapter_.getItem(position).identifier());
    intent.putExtra(BenchmarkDocumentActivity.DOCUMENT_URL_KEY, "");
    intent.putExtra(BenchmarkDocumentActivity.TOOLBAR_TITLE, adapter_.getItem(position).header());
    startActivity(intent);
  }

  /**
   * One row: a header, two detail lines that are hidden when empty, and the document identifier
   * used for opening and deleting; checked_ starts false in both constructors.
   */
  protected class HistoryItem {
    private String header_, itemOne_, itemTwo_;
    private int identifier_;
    private boolean checked_;

    public HistoryItem(String header, String itemOne, String itemTwo,
        int identifier) {
      header_ = header;
      itemOne_ = itemOne;
      itemTwo_ = itemTwo;
      identifier_ = identifier;
      checked_ = false;
    }

    /**
     * timestamp is in seconds and is multiplied by 1000 for Date, which takes milliseconds, e.g.
     * 90 becomes 90000; the header is that moment in the default locale's date-time format.
     */
    public HistoryItem(long timestamp, String itemOne, String itemTwo, int identifier) {
      header_ = DateFormat.getDateTimeInstance().format(
          new Date(timestamp * 1000));
      itemOne_ = itemOne;
      itemTwo_ = itemTwo;
      identifier_ = identifier;
      checked_ = false;
    }

    public String header() { return header_; }

    public String itemOne() { return itemOne_; }

    public String itemTwo() { return itemTwo_; }

    public int identifier() { return identifier_; }

    public boolean isChecked() { return checked_; }
  }

  /**
   * Returns the names of app-private files ending in Document.fileExtension(), most recently
   * modified first, or null when the fragment is not attached to a context.
   */
  protected List<String> filenamesNewestFirst() {
    Context context = getContext();
    if (context == null)
      return null;

    String[] filesArray = context.fileList();

    // build a list of file objects
    List<FilePair> fileList = new ArrayList<>();

    // filter non-history json files
    for (String filename : filesArray) {
      if (!filename.endsWith(Document.fileExtension()))
        continue;
      fileList.add(new FilePair(context, filename));
    }
    
    // sort them by last modified date, newest at the top (smallest)
    Collections.sort(fileList, new FilePair.FilePairComparator());

    List<String> filenamesNewestFirst = new ArrayList<>();

    for (FilePair file : fileList) {
      filenamesNewestFirst.add(file.filename());
    }

    return filenamesNewestFirst;
  }

  /**
   * Pairs a file name with its File from getFileStreamPath so sorting can read lastModified.
   */
  private static class FilePair implements Comparable {
    private String filename_;
    private File file_;

    public FilePair(Context context, String filename) {
      filename_ = filename;
      file_ = context.getFileStreamPath(filename);
    }

    public String filename() { return filename_; }

    /**
     * Same descending order as FilePairComparator, and a null File on either side counts as equal;
     * other must be a FilePair or the cast throws ClassCastException.
     */
    @Override
    public int compareTo(Object other) {
      if (file_ == null)
        return 0;
      File otherFile = ((FilePair)other).file_;
      if (otherFile == null)
        return 0;

      // compare in descending order
      return Long.valueOf(otherFile.lastModified()).compareTo(file_.lastModified());
    }

    public static class FilePairComparator implements Comparator<FilePair> {
      @Override
      public int compare(FilePair file1, FilePair file2) {
        if ((file1.file_ == null) || (file2.file_ == null))
          return 0;
        // compare to sort in descending order
        return Long.valueOf(file2.file_.lastModified()).compareTo(file1.file_.lastModified());
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // shutdown lets an already queued listing finish but makes the executor refuse new tasks.
    executor_.shutdown();
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    // Only keeps the state when a view exists; it takes effect in the next onCreateView, not in
    // this call.
    if ((savedInstanceState != null) && (recyclerView_ != null))
      layoutManagerState_ = savedInstanceState.getParcelable(KEY_RECYCLER);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Skipped when the view was never created, leaving nothing under KEY_RECYCLER for
    // onViewStateRestored to find.
    if (recyclerView_ != null)
      outState.putParcelable(KEY_RECYCLER, recyclerView_.getLayoutManager().onSaveInstanceState());
  }

  /**
   * Shows the placeholder text when the adapter has no rows and hides it otherwise; it touches
   * views, so it must run on the main thread, and the early returns cover a fragment whose view is
   * gone and a layout without the placeholder.
   */
  private void checkEmpty() {
    if ((adapter_ == null) || (getView() == null))
      return;
    
    TextView possibleEmpty = getView().findViewById(R.id.placeholderMessage);
    if (possibleEmpty == null)
      return;
    possibleEmpty.setText(R.string.no_previous_benchmarks);
    if (adapter_.items_.isEmpty())
      possibleEmpty.setVisibility(View.VISIBLE);
    else
      possibleEmpty.setVisibility(View.GONE);
  }

  /**
   * Listing documents runs on the executor thread. Refreshing the adapter (in updateList) and the
   * placeholder is posted back to the main thread.
   */
  private void loadHistoryItems() {
    executor_.execute(new Runnable() {
      @Override
      public void run() {
        updateList();
        // Queued after the post made inside updateList, so checkEmpty runs only once the new rows
        // are in the adapter.
        mainHandler_.post(new Runnable() {
          @Override
          public void run() {
            if (adapter_ != null) {
              checkEmpty();
            }
          }
        });
      }
    });
  }

  /**
   * Holds the rows plus a separate list of checked positions; row listeners are rebuilt on every
   * bind with the row's position at that time.
   */
  protected class HistoryItemAdapter
      extends RecyclerView.Adapter<HistoryItemHolder>
  {
    private List<HistoryItem> items_;
    private List<Integer> checked_;

    /**
     * Seeds checked_ with the index of each item already marked checked; onCreateView passes an
     * empty list, so there it starts empty.
     */
    public HistoryItemAdapter(List<HistoryItem> items) {
      items_ = items;
      checked_ = new ArrayList<>();
      for (int i = 0; i < items.size(); i++)
        if (items.get(i).isChecked())
          checked_.add(i);
    }

    @Override
    public HistoryItemHolder onCreateViewHolder(ViewGroup parent,
        int viewType)
    {
      // Uses the host activity's inflater, so the fragment must be attached when the recycler asks
      // for a holder.
      View view = getActivity()
          .getLayoutInflater()
              .inflate(R.layout.history_listitem, parent, false);
      return new HistoryItemHolder(view);
    }

    @Override
    public void onBindViewHolder(HistoryItemHolder holder,
        int position)
    {
      HistoryItem item = items_.get(position);

      holder.setHeader(item.header());
      holder.setItemOne(item.itemOne());
      holder.setItemTwo(item.itemTwo());
      holder.setChecked(item.isChecked());
      // Each bind installs new listeners capturing this position, replacing those left by the
      // holder's previous row.
      holder.setOnClickListener(new HistoryItemOnClickListener(position));
      holder.itemCheckbox_.setOnCheckedChangeListener(
          new HistoryCheckboxListener(position));
      holder.container_.setOnLongClickListener(new HistoryItemOnHoldListener(position));
      
      // selection checkboxes are not shown
      holder.itemCheckbox_.setVisibility(View.GONE);

    }

    @Override
    public int getItemCount() {
      return items_.size();
    }

    /**
     * Adds position once when checked and removes it by value when unchecked; Integer.valueOf is
     * needed because remove(int) removes by index, e.g. with checked_ = [5, 2], remove(2) would
     * throw since index 2 is out of range.
     */
    public void setChecked(int position, boolean checked) {
      if (checked) {
        if (!checked_.contains(position))
          checked_.add(position);
      } else if (checked_.contains(position))
        checked_.remove(Integer.valueOf(position));
    }

    public void addItem(HistoryItem item) {
      items_.add(item);
    }

    /**
     * Swaps in a new list instead of emptying the current one, so the list given to the
     * constructor is left unchanged.
     */
    public void clear() {
      items_ = new ArrayList<>();
    }
    
    public HistoryItem getItem(int position) { 
      return items_.get(position); 
    }

    public void deleteItem(int position) {
      deleteItem(position, true);
    }

    /**
     * Deletes from History first and touches items_ only on success, so a failed delete returns
     * false with the row still in place; deleteSelected passes notify false and refreshes on its
     * own.
     */
    public boolean deleteItem(int position, boolean notify) {
      int identifier = getItem(position).identifier();

      if (!history_.delete(identifier))
        return false;

      items_.remove(position);
      if (notify) {
        notifyDataSetChanged();
        checkEmpty();
      }
      return true;
    }

    /**
     * Failures are only logged: the list is still cleared and true returned even if some documents
     * could not be deleted.
     */
    public boolean deleteAll() {
      for (HistoryItem item : items_) {
        if (!history_.delete(item.identifier()))
          Log.e(TAG, "Failed to delete: " + item.identifier());
      }
      clear();
      notifyDataSetChanged();
      checkEmpty();
      return true;
    }

    public void deleteSelected() {
      // Removes from the highest position down so lower indices stay valid, e.g. checked [1, 3]
      // becomes [3, 1]; removing 3 first leaves row 1 in place, while removing 1 first would shift
      // the old row 3 to index 2.
      Collections.sort(checked_, Collections.reverseOrder());
      for (Integer position : checked_) {
        if (!deleteItem(position, false))
          Log.e(TAG, "Failed to delete list item " + position);
        notifyDataSetChanged();
        checkEmpty();
      }
      // Positions are dropped once every selected row has been tried, failed ones included.
      checked_.clear();
    }
  }

  /**
   * Caches one row's views; each setter except setChecked skips a view the layout lacks.
   */
  protected class HistoryItemHolder extends RecyclerView.ViewHolder {
    private LinearLayout container_;
    private TextView header_;
    private TextView itemOne_;
    private TextView itemTwo_;
    private CheckBox itemCheckbox_;

    public HistoryItemHolder(View itemView) {
      super(itemView);
      // The root of history_listitem must be a LinearLayout, or this cast throws
      // ClassCastException.
      container_ = (LinearLayout)itemView;
      header_ = itemView.findViewById(R.id.listItemHeader);
      itemOne_ = itemView.findViewById(R.id.listItemOne);
      itemTwo_ = itemView.findViewById(R.id.listItemTwo);
      itemCheckbox_ = itemView.findViewById(R.id.listItemCheckbox);
    }

    public void setHeader(String header) {
      if (header_ == null)
        return;
      header_.setText(header);
    }

    public void setItemOne(String itemOne) {
      if (itemOne_ == null)
        return;
      // An empty string hides the line so it leaves no blank gap; the text must not be null, since
      // isEmpty() is called on it.
      if (itemOne.isEmpty())
        itemOne_.setVisibility(View.GONE);
      else
        itemOne_.setVisibility(View.VISIBLE);
      itemOne_.setText(itemOne);
    }

    public void setItemTwo(String itemTwo) {
      if (itemTwo_ == null)
        return;
      // Same rule as setItemOne: empty hides the line, null is not allowed.
      if (itemTwo.isEmpty())
        itemTwo_.setVisibility(View.GONE);
      else
        itemTwo_.setVisibility(View.VISIBLE);
      itemTwo_.setText(itemTwo);
    }

    public void setOnClickListener(View.OnClickListener listener) {
      if (container_ == null)
        return;
      container_.setOnClickListener(listener);
    }

    public void setChecked(boolean checked) {
      // Needs listItemCheckbox in the layout; it is called on every bind even though the box is
      // hidden.
      itemCheckbox_.setChecked(checked);
    }
  }

  /**
   * Long-press handler that lets the user delete its row, delete every row, or cancel.
   */
  protected class HistoryItemOnHoldListener
      implements View.OnLongClickListener
  {
    int position_;

    public HistoryItemOnHoldListener(int position) {
      position_ = position;
    }

    @Override
    public boolean onLongClick(View view) {
      // "{}" in the confirmation string is replaced by the row's header so the dialog names the
      // entry.
      String header = adapter_.getItem(position_).header();
      new MaterialAlertDialogBuilder(getContext())
              .setTitle(R.string.confirm_deletion)
              .setMessage(getString(R.string.delete_confirmation_message)
                      .replace("{}", header))
              .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                  // delete just one
                  adapter_.deleteItem(position_);
                }
              })
              .setNeutralButton(R.string.delete_all, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                  // delete all
                  adapter_.deleteAll();
                }
              })
              .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                  // do nothing
                }
              })
              .show();

      // Returning true consumes the long press, so the row's click listener does not also open the
      // document.
      return true;
    }
  }

  /**
   * Opens the document at the position captured when the row was bound.
   */
  protected class HistoryItemOnClickListener implements View.OnClickListener {
    int position_;

    public HistoryItemOnClickListener(int position) {
      position_ = position;
    }

    @Override
    public void onClick(View view) {
      showItem(position_);
    }
  }

  /**
   * Mirrors the checkbox into the adapter's checked positions, which deleteSelected works from.
   */
  protected class HistoryCheckboxListener implements 
      CompoundButton.OnCheckedChangeListener
  {
    int position_;

    public HistoryCheckboxListener(int position) {
      position_ = position;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton,
        boolean checked) {
      adapter_.setChecked(position_, checked);
    }
  }
}
