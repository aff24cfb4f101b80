/*
 * Supplies the history list with CPU results: it asks the base list for CPU documents and turns
 * each one into a row with the single-core and multi-core scores, keyed by the result's creation
 * time and identifier.
 */
package com.seldenix.geekbench;

/**
 * History list that keeps only CPU documents.
 */
public class CPUHistoryFragment extends HistoryBaseFragment {

  public static final String TAG = "gb::fCPUHistory";

  @Override
  protected int documentType() {
    return Document.CPU_DOCUMENT;
  }

  @Override
  protected HistoryItem createHistoryItem(HistoryDocument document) {
    // A document of any other type yields no row object, only null.
    if (document.type != Document.CPU_DOCUMENT) {
      return null;
    }
    // String.format here uses the default locale, unlike the Locale.US formats in Gadget.
    return new HistoryItem(document.createdAt,
        String.format("%s: %d", getString(R.string.section_singlecore), document.cpuScore),
        String.format("%s: %d", getString(R.string.section_multicore), document.cpuMulticoreScore),
        document.identifier);
  }
}
