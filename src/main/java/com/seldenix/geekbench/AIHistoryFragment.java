package com.seldenix.geekbench;

public class AIHistoryFragment extends HistoryBaseFragment {
  public static final String TAG = "gb::fAIHistory";

  @Override
  protected int documentType() {
    return 2;
  }

  @Override
  protected HistoryItem createHistoryItem(final HistoryDocument document) {
    // Skips every document not of type 2, the value documentType returns; both scores are
    // formatted as whole numbers.
    if (document.type != 2) {
      return null;
    }
    final String primary = String.format(
      "%s: %d", getString(R.string.section_singlecore), document.cpuScore);
    final String secondary = String.format(
      "%s: %d", getString(R.string.section_multicore), document.cpuMulticoreScore);
    return new HistoryItem(
        document.createdAt, primary, secondary, document.identifier);
  }
}
