/*
 * Base for screens that start benchmarks. The run happens in a separate task fragment and a
 * progress dialog fragment, both registered by tag in the activity's fragment manager, so a
 * recreated UI fragment can find them again. runBenchmarks creates or reuses the task and the
 * dialog. The task reports back through the BenchmarkTaskObserver methods, which update the
 * dialog. On finish, cancel or error, cleanUpFragments removes both fragments and re-enables the
 * run buttons, and screen sleep is restored. Subclasses supply the task tag and factory, and may
 * override the dialog tag and type.
 */
package com.seldenix.geekbench;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

public abstract class BenchmarkFragment extends OrientationFragment implements BenchmarkTaskObserver,
        BaseDialogFragment.Listener
{
    public static final String TAG = "gb::fBenchmark";

    protected BaseDialogFragment dialog_ = null;

    protected BenchmarkTaskFragment taskFragment_ = null;
    /**
     * Set in onCreate when isBenchmarkLeftOver() holds. It is consumed in onStart, which clears it
     * and posts the clean up and a cancelled toast.
     */
    public boolean needsCleanup_;

    // A list of all the buttons related to running benchmarks
    private int[] runButtons_;

    public String getProgressDialogTag()
    {
        // Subclasses may override this tag and createProgressDialog together; every lookup and
        // show of the dialog goes through this tag.
        return ProgressDialogFragment.TAG;
    }

    public BaseDialogFragment createProgressDialog()
    {
        return new ProgressDialogFragment();
    }

    public BenchmarkFragment()
    {
        super();

        needsCleanup_ = false;

        // These IDs are looked up in the activity's views, and setButtonsEnabled skips any that
        // are missing.
        runButtons_ = new int[] { R.id.runCpuBenchmarks, R.id.runComputeBenchmark };

    }

    @Override
    public void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        // Reattaches a task that outlived the previous UI fragment, so its callbacks reach this
        // new instance.
        BenchmarkTaskFragment bft = (BenchmarkTaskFragment) fragmentManager
                .findFragmentByTag(benchmarkTaskFragmentTag());
        if (bft != null) {
            taskFragment_ = bft;
            taskFragment_.uiFragment_ = this;
        }

        dialog_ = (BaseDialogFragment) fragmentManager.findFragmentByTag(getProgressDialogTag());

        // With no task there is nothing to show, so the dialog, buttons and screen flag are left
        // as they are.
        if (taskFragment_ == null) {
            return;
        }

        if (isBenchmarkLeftOver()) {
            // If the benchmark task stopped without a cancel, ensure the dialog is dismissed;
            // onStart cleans up.
            dismissDialog();
            needsCleanup_ = true;
            return;
        }

        if (dialog_ != null) {
            if (!dialog_.isVisible()) {
              // There is a dialog fragment, but it isn't visible.  Remove it and show a new
              // instance.
              fragmentManager.beginTransaction().remove(dialog_).commit();
              // Clear any pending transactions, which finishes removing the existing fragment
              // synchronously.
              fragmentManager.executePendingTransactions();
              dialog_ = createProgressDialog();
              dialog_.setListener(this);
              dialog_.show(fragmentManager, getProgressDialogTag());
            }
        } else {
            dialog_ = createProgressDialog();
            dialog_.show(fragmentManager, getProgressDialogTag());
        }
        // The listener is set again here so that a visible dialog reused from before, and the one
        // shown in the else branch, both report back to this instance.
        dialog_.setListener(this);
        // While a task is live the screen stays on and the run buttons stay disabled.
        disableScreenSleep();

        setButtonsEnabled(false);
    }

    protected boolean isBenchmarkLeftOver()
    {
        // A task that exists but is neither running nor cancelling counts as left over.
        return (taskFragment_ != null) && !taskFragment_.isCancelling()
                && !taskFragment_.isRunning();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (needsCleanup_) {
            // A benchmark task was left over when the fragment was created.  Clean up, show a
            // toast and re-enable the run buttons, once the fragment manager that is starting this
            // fragment is done and can run the clean up's transactions.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    cleanUpFragments();
                    Toast.makeText(getContext(), getString(R.string.benchmark_cancelled),
                            Toast.LENGTH_SHORT).show();
                }
            });
            // Cleared right away so a later onStart does not post the clean-up again.
            needsCleanup_ = false;
        }
    }

    private void setButtonsEnabled(boolean enable)
    {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        for (int id : runButtons_) {
            Button button = activity.findViewById(id);
            if (button == null) {
                continue;
            }

            // Disabled buttons are also dimmed to 40% opacity, and enabling restores them to full
            // opacity.
            if (enable) {
                button.setEnabled(true);
                button.setAlpha(1.0f);
            } else {
                button.setEnabled(false);
                button.setAlpha(0.4f);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Every stop asks the task to cancel without waiting for it to complete.
        cancelTask(false);
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Cancelling the progress dialog cancels the task and waits for it to complete.
        cancelTask(true);
    }

    public void cancelTask(boolean waitToComplete)
    {
        if (taskFragment_ != null) {
            taskFragment_.cancelBenchmarks(waitToComplete);

            // getString needs an attached activity, so the dialog text changes only while one is
            // present.
            if (dialog_ != null && getActivity() != null) {
                dialog_.reset(getString(R.string.cancelling_benchmarks));
            }
        }
    }

    /**
     * Run the benchmark suite
     * 
     * @param options the benchmark options
     */
    public void runBenchmarks(BenchmarkOptions options)
    {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        Fragment existing = fragmentManager.findFragmentByTag(benchmarkTaskFragmentTag());
        // With no task under the tag, a new one is started with these options and then added by
        // tag. Otherwise the existing task is reused and these options are ignored.
        if (existing == null) {
            taskFragment_ = benchmarkTaskFragmentFactory();
            taskFragment_.uiFragment_ = this;
            taskFragment_.execute(options);
            fragmentManager.beginTransaction().add(taskFragment_, benchmarkTaskFragmentTag())
                    .commit();
        } else {
            taskFragment_ = (BenchmarkTaskFragment) existing;
            // If the task is in the process of exiting, broadcasting its completion status is
            // likely to fail.
            if (taskFragment_.isCancelling()) {
                // A task that is already cancelling gets no new dialog and no UI fragment.
                return;
            }
            taskFragment_.uiFragment_ = this;
        }

        existing = fragmentManager.findFragmentByTag(getProgressDialogTag());

        // Set the new progress dialog as the delegate for when the existing task completes.
        if (existing != null && dialog_ != null) {
            dialog_.setListener(this);
        } else {
            // When either the dialog fragment or the held reference is missing, a new dialog is
            // made and added, replacing dialog_.
            dialog_ = createProgressDialog();
            dialog_.setListener(this);
            fragmentManager.beginTransaction().add(dialog_, getProgressDialogTag()).commit();
        }
        updateDialogValues();
        // Runs the queued adds now, so the task and the dialog are registered before this method
        // returns.
        fragmentManager.executePendingTransactions();
    }

    public abstract String benchmarkTaskFragmentTag();

    public abstract BenchmarkTaskFragment benchmarkTaskFragmentFactory();

    protected void updateDialogValues()
    {
    }

    @Override
    public void onBenchmarkStart()
    {
        setButtonsEnabled(false);
        disableScreenSleep();
    }

    @Override
    public void onBenchmarkFinished(Document document, int identifier)
    {
        // The fragments are removed before the result activity starts, so returning to this screen
        // finds no task under the tag.
        cleanUpFragments();
        enableScreenSleep();

        Intent i = new Intent(getContext(), BenchmarkDocumentActivity.class);
        i.putExtra(BenchmarkDocumentActivity.DOCUMENT_IDENTIFIER_KEY, identifier);
        i.putExtra(BenchmarkDocumentActivity.DOCUMENT_URL_KEY, document.uploadUrl());
        // Treat the document as the fresh results.
        i.putExtra(BenchmarkDocumentActivity.IS_INITIAL_VIEW, true);
        startActivity(i);
    }

    @Override
    public void onBenchmarkCancelled()
    {
        cleanUpFragments();
        enableScreenSleep();

        // getActivity() is used without a null check in this callback.
        Toast
                .makeText(getActivity().getApplicationContext(),
                        getActivity().getString(R.string.benchmark_cancelled), Toast.LENGTH_SHORT)
                .show();
    }

    @Override
    public void onBenchmarkError()
    {
        cleanUpFragments();
        enableScreenSleep();

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setTitle(R.string.app_name);
        builder.setMessage(getString(R.string.android_benchmark_error));

        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onProgress(BenchmarkProgress progress)
    {
        if (dialog_ != null) {
    			// The progress value and status text come straight from the task's
    			// BenchmarkProgress.
    			dialog_.updateProgress(progress.progress, progress.status);
        }
    }

    public BaseDialogFragment getProgressDialog()
    {
        return dialog_;
    }

    public void cleanUpFragments()
    {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Buttons and the dialog are always reset, even when the fragment removal below is skipped
        // for a finishing activity or a fragment being removed.
        setButtonsEnabled(true);
        dismissDialog();
        if (activity.isFinishing() || isRemoving()) {
            return;
        }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (taskFragment_ != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // commitAllowingStateLoss lets this run after the activity has saved its state, which
            // a late task callback can cause.
            transaction.remove(taskFragment_).commitAllowingStateLoss();
            taskFragment_ = null;
        }

        // A second lookup by tag also removes a task fragment that differs from the held
        // reference.
        Fragment fragment = fragmentManager.findFragmentByTag(benchmarkTaskFragmentTag());
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        // Clear any pending transactions, which finishes removing the existing fragment
        // synchronously.
        fragmentManager.executePendingTransactions();
    }

    public void dismissDialog()
    {
        if (dialog_ != null) {
            // Allows dismissal after state is saved. Clearing the listener stops a late cancel on
            // the old dialog from reaching this fragment.
            dialog_.dismissAllowingStateLoss();
            dialog_.setListener(null);
            dialog_ = null;
        }
    }

    private void disableScreenSleep()
    {
        if (getActivity() != null) {
            // FLAG_KEEP_SCREEN_ON on the window keeps the display awake while a benchmark runs;
            // enableScreenSleep clears it.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void enableScreenSleep()
    {
        if (getActivity() != null) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Renders each SystemValue as a name and value row from sysinfo_item, reusing convertView when
     * the list passes one in.
     */
    protected static class SystemValueAdapter extends ArrayAdapter<SystemValue>
    {
        private Activity activity_;

        public SystemValueAdapter(Activity a, int textViewResourceId, SystemValue[] objects)
        {
            super(a, textViewResourceId, objects);
            activity_ = a;
        }

        public SystemValueAdapter(Activity a, int textViewResourceId, ArrayList<SystemValue> objects)
        {
            super(a, textViewResourceId, objects);
            activity_ = a;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;

            if (convertView == null) {
                LayoutInflater inflater = activity_.getLayoutInflater();
                // Inflated with a null parent, so the row's layout parameters come from the list
                // itself.
                view = inflater.inflate(R.layout.sysinfo_item, null);
            }

            SystemValue value = getItem(position);

            TextView name = view.findViewById(R.id.sysinfo_name);
            name.setText(value.name);

            TextView valueView = view.findViewById(R.id.sysinfo_value);
            valueView.setText(value.value);

            return view;
        }
    }

    /**
     * Network check that must pass before a run. A pass starts runBenchmarks with the stored
     * options and a failure shows the benchmark error dialog. Both outcomes are sent to the UI
     * thread, and nothing happens once the fragment has no activity.
     */
    public class PreBenchmarkNetworkCheckTask extends Browser.NetworkCheckTask
    {
        private BenchmarkOptions options_;

        /**
         * Create a NetworkCheckTask for use as a prerequisite when running a benchmark.
         */
        public PreBenchmarkNetworkCheckTask(Context context, BenchmarkOptions options)
        {
            super(context);
            options_ = options;
        }

        @Override
        protected void checkPassed()
        {
            Activity activity = BenchmarkFragment.this.getActivity();
            if (activity == null) {
                return;
            }

            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    BenchmarkFragment.this.runBenchmarks(options_);
                }
            });
        }

        @Override
        protected void checkFailed()
        {
            Activity activity = BenchmarkFragment.this.getActivity();
            if (activity == null) {
                return;
            }

            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    BenchmarkFragment.this.onBenchmarkError();
                }
            });
        }
    }
}
