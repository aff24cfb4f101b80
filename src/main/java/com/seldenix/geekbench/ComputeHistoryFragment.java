/*
 * Supplies the compute (GPU) variant of the history list: it keeps compute documents and turns
 * each one into a row titled with its GPU score.
 */
package com.seldenix.geekbench;

public class ComputeHistoryFragment extends HistoryBaseFragment {

  public static final String TAG = "gb::fGPUHistory";

  @Override
  protected int documentType() {
    return Document.COMPUTE_DOCUMENT;
  }

  @Override
  protected HistoryBaseFragment.HistoryItem createHistoryItem(HistoryDocument document) {
    // Documents of any other type yield null instead of a row.
    if (document.type != Document.COMPUTE_DOCUMENT) {
      return null;
    } else {
      return new HistoryItem(
          document.createdAt, String.format("GPU Score: %d", document.gpuScore),
          "", document.identifier);
    }
  }

}
