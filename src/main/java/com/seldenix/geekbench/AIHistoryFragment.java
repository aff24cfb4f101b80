package com.seldenix.geekbench;

public class AIHistoryFragment extends HistoryBaseFragment {
  public static final String TAG = "gb::fAIHistory";

  @Override
  protected int documentType() {
    return Document.AI_DOCUMENT;
  }

  @Override
  protected HistoryItem createHistoryItem(final HistoryDocument document) {
    // Skips every document not of type AI_DOCUMENT, the value documentType returns; both scores
    // are formatted as whole numbers.
    if (document.type != Document.AI_DOCUMENT) {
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
