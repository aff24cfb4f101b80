/*
 * Tests of the benchmark tasks and the history store beneath the screens. A Recorder observer logs
 * each callback as an event string, where progress logs its status text along with its percent,
 * and run() points History at the app's files directory, executes the task and idles until
 * finished, error or cancelled appears. The tests then check the event order, the document and
 * identifier passed to onBenchmarkFinished, and what History lists, loads and deletes.
 * History.setDirectory is static, so each test sets it before a task writes.
 */
package com.seldenix.geekbench;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BenchmarkTaskTest {

  /** Records what a task publishes, in order. */
  static class Recorder implements BenchmarkTaskObserver {
    /**
     * events holds the start, finished, cancelled and error markers with each progress status
     * between them; percents gets one entry per progress call only.
     */
    final List<String> events = new ArrayList<>();
    final List<Integer> percents = new ArrayList<>();
    Document document;
    /**
     * Stays -1 until onBenchmarkFinished runs.
     */
    int identifier = -1;

    public void onBenchmarkStart() { events.add("start"); }
    public void onBenchmarkFinished(Document document, int identifier) {
      events.add("finished");
      this.document = document;
      this.identifier = identifier;
    }
    public void onBenchmarkCancelled() { events.add("cancelled"); }
    public void onBenchmarkError() { events.add("error"); }
    public void onProgress(BenchmarkProgress progress) {
      events.add(progress.status);
      percents.add(progress.progress);
    }
  }

  private static Recorder run(BenchmarkTask task) {
    Recorder recorder = new Recorder();
    task.addObserver(recorder);
    History.setDirectory(RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath());
    task.execute();
    Host.idleUntil(() -> recorder.events.contains("finished") || recorder.events.contains("error")
        || recorder.events.contains("cancelled"));
    return recorder;
  }

  @Test
  public void cpuTaskPublishesProgressAndSavesAResultThatParsesBack() {
    CPUBenchmarkOptions options = new CPUBenchmarkOptions();
    options.cpuWorkers = 2;
    CPUBenchmarkTask task = new CPUBenchmarkTask(options, "Running");
    Recorder recorder = run(task);
    assertEquals("start", recorder.events.get(0));
    assertEquals("finished", recorder.events.get(recorder.events.size() - 1));
    // Statuses come from the driver's workloads, in place of the task's first message.
    List<String> statuses = recorder.events.subList(1, recorder.events.size() - 1);
    assertTrue(statuses.stream().allMatch(status -> !status.isEmpty() && !status.equals("Running")));
    // The last progress reported must be 100.
    assertEquals(100, (int) recorder.percents.get(recorder.percents.size() - 1));
    // A positive identifier must match the task's own getter, and the finished document is a CPU
    // result not yet uploaded.
    assertTrue(recorder.identifier > 0);
    assertEquals(recorder.identifier, task.getDocumentIdentifier());
    assertEquals(Document.CPU_DOCUMENT, recorder.document.type());
    assertFalse(recorder.document.uploaded());

    Context context = RuntimeEnvironment.getApplication();
    String filename = recorder.document.suggestFilename();
    assertTrue(filename.endsWith(Document.fileExtension()));
    // The document is written under its suggested filename and parsed back: four section scores,
    // both scores positive, and a timestamp within 120000 ms of now.
    DocumentParser.writeResultToDisk(context, recorder.document, filename);
    DocumentParser parser = new DocumentParser(context, filename);
    assertTrue(parser.isOkay());
    assertTrue(parser.isCPU());
    assertEquals(4, parser.sectionScores().size());
    assertTrue(parser.singleCore() > 0 && parser.multiCore() > 0);
    assertTrue(Math.abs(parser.timestamp().getTime() - System.currentTimeMillis()) < 120000);
  }

  @Test
  public void computeAndAiTasksSaveResultsOfTheirTypesListedByType() {
    GPUBenchmarkOptions gpu = new GPUBenchmarkOptions();
    // Compute runs with the default API and AI with the default framework and that framework's
    // default backend; each type's list must then hold only its own result.
    gpu.gpuApi = new BenchmarkDriver().defaultComputeApi();
    int compute = run(new GPUBenchmarkTask(gpu, "")).identifier;
    AIBenchmarkOptions ai = new AIBenchmarkOptions();
    BenchmarkDriver driver = new BenchmarkDriver();
    ai.aiFramework = driver.defaultAIFramework();
    ai.aiBackend = driver.defaultAIBackend(ai.aiFramework);
    int aiResult = run(new AIBenchmarkTask(ai, "")).identifier;
    int cpu = Host.savedCpuResult();

    History history = new History();
    HistoryDocument[] gpuList = history.listDocuments(Document.COMPUTE_DOCUMENT);
    assertEquals(1, gpuList.length);
    assertEquals(compute, gpuList[0].identifier);
    assertTrue(gpuList[0].gpuScore > 0);
    assertEquals(aiResult, history.listDocuments(Document.AI_DOCUMENT)[0].identifier);
    assertEquals(cpu, history.listDocuments(Document.CPU_DOCUMENT)[0].identifier);
    assertEquals(Document.AI_DOCUMENT, new Document(history.load(aiResult)).type());
  }

  @Test
  public void unknownComputeApiOrAiIdsFailTheRun() {
    GPUBenchmarkOptions gpu = new GPUBenchmarkOptions();
    // Options with no API set must fail, and the error must be the event right after start.
    assertEquals("error", run(new GPUBenchmarkTask(gpu, "")).events.get(1));
    AIBenchmarkOptions ai = new AIBenchmarkOptions();
    ai.aiFramework = AIBenchmarkOptions.AI_FRAMEWORK_NONE;
    Recorder recorder = run(new AIBenchmarkTask(ai, ""));
    // With no framework, the run goes straight from start to error with no progress, and nothing
    // is saved.
    assertEquals(List.of("start", "error"), recorder.events);
    assertEquals(0, new History().listDocuments(Document.AI_DOCUMENT).length);
  }

  @Test
  public void cancelledTaskReportsCancelAndSavesNothing() {
    CPUBenchmarkOptions options = new CPUBenchmarkOptions();
    // The larger workload gap leaves time to cancel after the first progress arrives.
    options.workloadGap = 200;
    CPUBenchmarkTask task = new CPUBenchmarkTask(options, "");
    Recorder recorder = new Recorder();
    task.addObserver(recorder);
    History.setDirectory(RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath());
    task.execute();
    Host.idleUntil(() -> recorder.percents.size() > 0);
    task.cancelDriver(true);
    // The task is no longer running before it posts the cancel: wait for the post.
    Host.idleUntil(() -> recorder.events.contains("cancelled"));
    assertTrue(task.isCancelled());
    assertEquals("cancelled", recorder.events.get(recorder.events.size() - 1));
    // The identifier stays -1 and no CPU document is saved.
    assertEquals(-1, task.getDocumentIdentifier());
    assertEquals(0, new History().listDocuments(Document.CPU_DOCUMENT).length);
  }

  @Test
  public void historyThatCannotBeWrittenFailsTheRun() {
    // Points History at a subdirectory the test never creates, so saving fails and the run ends in
    // error without an identifier.
    History.setDirectory(new File(RuntimeEnvironment.getApplication().getFilesDir(), "missing").getPath());
    CPUBenchmarkTask task = new CPUBenchmarkTask(new CPUBenchmarkOptions(), "");
    Recorder recorder = new Recorder();
    task.addObserver(recorder);
    task.execute();
    Host.idleUntil(() -> recorder.events.contains("error"));
    assertEquals(-1, task.getDocumentIdentifier());
  }

  @Test
  public void historyListsNewestFirstAndLoadsAndDeletesOnlyWhatItHas() {
    History.setDirectory(RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath());
    assertEquals(0, new History().listDocuments(Document.CPU_DOCUMENT).length);
    int first = Host.savedCpuResult();
    int second = Host.savedCpuResult();
    History history = new History();
    HistoryDocument[] list = history.listDocuments(Document.CPU_DOCUMENT);
    // The second save is listed first, and createdAt does not increase down the list.
    assertArrayEquals(new int[] {second, first}, new int[] {list[0].identifier, list[1].identifier});
    assertTrue(list[0].createdAt >= list[1].createdAt);
    // An unknown identifier loads as 0 and cannot be deleted; deleting the first one succeeds,
    // after which it loads as 0 and one document remains.
    assertEquals(0, history.load(second + 100));
    assertFalse(history.delete(second + 100));
    assertTrue(history.delete(first));
    assertEquals(0, history.load(first));
    assertEquals(1, history.listDocuments(Document.CPU_DOCUMENT).length);
  }
}
