/*
 * Shows one stored benchmark result and lets the user open it online, upload it, or share it as a
 * JSON file. onCreate reads the document identifier and URL from the launching intent and loads
 * the document through History. It picks a toolbar title from the document type unless the intent
 * supplies one, and builds a single result tab from the document's HTML or from a not-found page.
 * Uploads run on a background thread that posts results back through a main-thread Handler. A
 * successful upload restarts the activity with the same intent, so the screen and menu are rebuilt
 * from the document's new state.
 */
package com.seldenix.geekbench;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;

import java.util.Locale;

public class BenchmarkDocumentActivity extends BaseActivity
{
    public static final String TAG = "gb::aBenchmarkDocument";

    /**
     * Intent extra keys read in onCreate. A missing identifier becomes -1 and a missing URL
     * becomes an empty string.
     */
    public static final String DOCUMENT_IDENTIFIER_KEY = "document_identifier";
    public static final String DOCUMENT_URL_KEY = "document_url";
    /// A boolean indicating whether this Activity represents a newly completed benchmark.  If
    /// `true`, the document is uploaded automatically when it hasn't been uploaded yet.
    public static final String IS_INITIAL_VIEW = "document_is_initial_view";
    /// An optional string containing a title to display in the Toolbar.
    public static final String TOOLBAR_TITLE = "document_title";

    /**
     * Bundle key for the selected tab index, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String KEY_CURRENT_PAGE = "document.current_page";

    private Handler handler_;
    /// The ID of the benchmark document
    private int documentIdentifier_ = -1;
    /// The URL of the benchmark document, if present
    private String documentUrl_ = "";
    /**
     * Stays null when History.load returns a zero handle. onDestroy also sets it to null when the
     * activity is really ending, and the posted upload callbacks return early once they see null.
     */
    private Document document_ = null;
    /**
     * HTML page shown in the result tab when no document could be loaded.
     */
    private String documentNotFound_ = null;
    private ViewPager viewPager_;

    private Thread uploadThread;
    private AlertDialog uploadProgressDialog;
    /**
     * Kept in a field so the failure callback in doUpload can read browser.error() after the
     * upload thread has finished.
     */
    private Browser browser;

    /**
     * Menu item IDs, each one higher than the last, so onOptionsItemSelected can tell them apart.
     */
    private static final int MENU_VIEW = 1;
    private static final int MENU_UPLOAD = MENU_VIEW + 1;
    private static final int MENU_SHARE = MENU_UPLOAD + 1;

    @Override
    protected void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);

        // Native asset access, the language and the history directory are all set before
        // History.load is called below.
        BenchmarkDriver.setAssetManager(getAssets());
        BenchmarkDriver.setLanguage(Locale.getDefault().getLanguage());
        History.setDirectory(getApplicationContext().getFilesDir().getAbsolutePath());
        handler_ = new Handler();

        documentIdentifier_ = getIntent().getIntExtra(DOCUMENT_IDENTIFIER_KEY, -1);
        documentUrl_ = getIntent().getStringExtra(DOCUMENT_URL_KEY);
        // Normalising null to an empty string lets viewDocument test the length without a null
        // check.
        if (documentUrl_ == null) {
            documentUrl_ = "";
        }
        boolean isInitialView = getIntent().getBooleanExtra(IS_INITIAL_VIEW, false);
        // Clearing the flag on the intent itself matters because reloadActivity restarts with this
        // same intent; otherwise the restart would trigger another automatic upload.
        getIntent().putExtra(IS_INITIAL_VIEW, false);

        History history = new History();
        // A handle of 0 means nothing was loaded, so document_ stays null and the not-found page
        // is shown.
        long handle = history.load(documentIdentifier_);
        if (handle != 0)
            document_ = new Document(handle);

        String defaultTitle = getString(R.string.document_header_benchmark_result);
        if (document_ != null) {
            // Document types other than these three keep the generic benchmark-result title.
            switch (document_.type()) {
                case Document.CPU_DOCUMENT:
                    defaultTitle = getString(R.string.document_header_cpu_result);
                    break;
                case Document.COMPUTE_DOCUMENT:
                    defaultTitle = getString(R.string.document_header_gpu_result);
                    break;
                case Document.AI_DOCUMENT:
                    defaultTitle = getString(R.string.document_header_ai_result);
                    break;
            }
        }
        // An explicit title from the intent overrides the title chosen from the document type.
        if (getIntent().hasExtra(TOOLBAR_TITLE)) {
          defaultTitle = getIntent().getStringExtra(TOOLBAR_TITLE);
        }

        setContentView(R.layout.results);

        if (document_ != null) {
            // Automatic upload happens only for a freshly finished result that is not yet
            // uploaded. A failure in this mode shows no error dialog.
            if (isInitialView) {
                if (!document_.uploaded()) {
                    uploadDocument(UploadType.Automatic);
                }
            }
        }

        setupToolbar(R.id.resultsToolbar);
        setToolbarTitle(defaultTitle);

        documentNotFound_ = "<html><body>" + getString(R.string.error_no_document_found) + "</body></html>";

        setupTabs();

        // After a configuration change the tab index saved in onSaveInstanceState is restored,
        // defaulting to 0.
        if (savedInstance != null) {
            int currentPage = savedInstance.getInt(KEY_CURRENT_PAGE, 0);
            viewPager_.setCurrentItem(currentPage);
        }

        // Clear the pending new battery document.
        Preferences prefs = new Preferences(this);
        prefs.setString(Preferences.NEW_BATTERY_DOCUMENT_AVAILABLE, null);
    }

    private void setupTabs()
    {
        final BaseFragment.TabPagerAdapter adapter = new BaseFragment.TabPagerAdapter(getSupportFragmentManager());

        // The result fragment is added only when the adapter has no pages yet, using the
        // document's HTML or the not-found page.
        if (adapter.getCount() == 0) {
            String html;
            if (document_ != null) {
                html = document_.html();
            } else {
                html = documentNotFound_;
            }

            Fragment doc = new DocumentFragment();
            doc.setArguments(DocumentFragment.makeArgumentBundle(html));
            adapter.addFragment(doc, getString(R.string.result), DocumentFragment.TAG);
        }

        viewPager_ = findViewById(R.id.resultsViewPager);
        TabLayout resultsTabLayout = findViewById(R.id.resultsTabLayout);
        // The adapter and tabs are wired up only when both views exist in the inflated layout.
        if (viewPager_ != null && resultsTabLayout != null) {
            viewPager_.setAdapter(adapter);
            resultsTabLayout.setupWithViewPager(viewPager_);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        // A document with an upload URL gets "view online" and one without gets "upload". Share is
        // always added, but shareDocument returns without doing anything when there is no
        // document.
        if (document_ != null && !document_.uploadUrl().isEmpty()) {
            menu.add(0, MENU_VIEW, 0, getString(R.string.view_online)).setIcon(android.R.drawable.ic_menu_upload);
        } else if (document_ != null) {
            menu.add(0, MENU_UPLOAD, 0, getString(R.string.upload)).setIcon(android.R.drawable.ic_menu_upload);
        }

        menu.add(0, MENU_SHARE, 0, getString(R.string.share)).setIcon(android.R.drawable.ic_menu_share);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case MENU_VIEW:
                viewDocument();
                return true;
            case MENU_UPLOAD:
                uploadDocument(UploadType.Manual);
                return true;
            case MENU_SHARE:
                shareDocument();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy()
    {
        if (document_ != null) {
            // On a rotation the document is kept. Only a real finish drops it, which makes any
            // pending upload callback return early.
            if (!isChangingConfigurations()) {
                document_ = null;
            }
        }

        super.onDestroy();
    }

    protected void shareDocument()
    {
        Context context = getApplicationContext();
        if (context == null || document_ == null) {
            return;
        }
        // Create a file containing the document.
        String filename = document_.suggestFilename();
        // The file is written under the suggested name. getFileStreamPath then resolves that same
        // name in the app's files directory, so the two calls must use the same string.
        DocumentParser.writeResultToDisk(context, document_, filename);
        // Create a content URL.
        Uri contentUri = FileProvider.getUriForFile(context,
                context.getPackageName() + ".fileProvider", getFileStreamPath(filename));
        if (contentUri == null) {
            return;
        }
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        sharingIntent.setType("application/json");
        Intent shareIntent = Intent.createChooser(sharingIntent, getString(R.string.share_title));
        startActivityForResult(shareIntent, 0);
    }

    protected void uploadDocument(UploadType uploadType) {
        // The dialog can be cancelled by the user, but that does not stop uploadThread; doUpload
        // still dismisses the dialog when it ends.
        uploadProgressDialog = new MaterialAlertDialogBuilder(this).setTitle(R.string.app_name).setMessage(R.string.uploading)
                .setCancelable(true).create();
        uploadProgressDialog.show();

        // The upload runs off the main thread, and doUpload sends every UI change back through
        // handler_.
        uploadThread = new Thread(
                new Runnable(){
                    public void run(){
                        doUpload(uploadType);
                    }
                });
        uploadThread.start();
    }

    protected void viewDocument()
    {
        // The URL passed in the intent wins; the document's own upload URL is used only when that
        // is empty. The menu offers this action only when the document has a non-empty upload URL.
        String url = documentUrl_;
        if (url.length() == 0) {
            url = document_.uploadUrl();
        }
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setData(Uri.parse(url));
        startActivity(viewIntent);
    }

    /**
     * Runs on uploadThread, so every UI change is posted through handler_, which was created on
     * the main thread in onCreate. An already uploaded document skips the network call and goes
     * straight to viewing. An outcome that arrives after the screen was closed is dropped.
     */
    public void doUpload(final UploadType uploadType) {
      // A fresh Browser is made for each attempt, so error() reports only this attempt's failure.
      browser = new Browser();
      // Short-circuit evaluation: a document that is already uploaded never calls browser.upload.
      if (document_.uploaded() || browser.upload(document_)) {
        handler_.post(
            new Runnable() {
              public void run() {
                if (document_ == null) {
                  return;
                }
                uploadProgressDialog.dismiss();
                // The activity restarts before the viewer opens. document_ is still held by this
                // instance, so its upload URL can be read after finish().
                reloadActivity();
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setData(Uri.parse(document_.uploadUrl()));
                startActivity(viewIntent);
              }
            });
      } else {
        handler_.post(
            new Runnable() {
              public void run() {
                if (document_ == null) {
                  return;
                }
                uploadProgressDialog.dismiss();
                // Only a manual upload reports failure. The upload_error template is filled with
                // browser.error() through String.format.
                if (uploadType == UploadType.Manual) {
                  MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(BenchmarkDocumentActivity.this);
                  builder.setTitle(R.string.app_name);
                  String errorTemplate = getString(R.string.upload_error);
                  builder.setMessage(String.format(errorTemplate, browser.error()));
                  // The error dialog cannot be cancelled, so it closes only through the OK button.
                  builder.setCancelable(false);

                  builder.setPositiveButton(R.string.dialog_ok,
                                            new DialogInterface.OnClickListener() {
                                              @Override
                                              public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                              }
                                            });

                  AlertDialog dialog = builder.create();
                  dialog.show();
                }
              }
            });
      }
    }

    private void reloadActivity() {
      Intent intent = getIntent();
      // The no-animation flag and overridePendingTransition(0, 0) suppress both the closing and
      // the opening transition, so the reload appears in place. The reused intent already carries
      // IS_INITIAL_VIEW as false.
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      finish();
      overridePendingTransition(0, 0);
      startActivity(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstance)
    {
        super.onSaveInstanceState(savedInstance);
        // viewPager_ is null when the layout has no pager, and then nothing is saved.
        if (viewPager_ != null) {
            savedInstance.putInt(KEY_CURRENT_PAGE, viewPager_.getCurrentItem());
        }
    }

    /**
     * Manual shows an error dialog when an upload fails; Automatic fails without telling the user.
     */
    enum UploadType
    {
        Manual,
        Automatic
    }
}
