/*
 * Loads a saved benchmark result from app storage and pulls out what the UI lists: scores,
 * per-section scores, battery levels, document type and a UTC timestamp. All parsing happens in
 * the constructor. Callers check isOkay() before trusting the getters, which return their defaults
 * for anything that was not read. The static helpers read and write the JSON files and format
 * dates for display, and the constructor relies on readResultFromDisk returning an empty string
 * when reading fails.
 */
package com.seldenix.geekbench;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentParser {

  public static final String TAG = "gb::DocumentParser";

  private static final String JSON_SCORE = "score";
  private static final String JSON_INIT_BATTERY_LVL = "initial_battery_level";
  private static final String JSON_FINI_BATTERY_LVL = "final_battery_level";
  private static final String JSON_MULTI_CORE = "multicore_score";
  private static final String JSON_DATE = "date";
  private static final String JSON_SECTIONS = "sections";
  private static final String JSON_TYPE = "document_type";
  private static final String JSON_ID = "id";
  private static final String JSON_NAME = "name";
  private static final String JSON_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss zzz";

  private boolean okay_ = true;
  private String filename_ = null;
  private int scoreSingleCore_ = 0;
  private int initialBatteryLevel_ = 0;
  private int finalBatteryLevel_ = 0;
  private int scoreMultiCore_ = 0;
  private Date timestamp_ = null;
  private List<SectionScore> sectionScores_;
  private int type_ = 0;

  /**
   * Resource template shared by every SectionScore of this parser, holding {name} and {score}
   * placeholders.
   */
  private String sectionScoreTemplate_;

  /**
   * A non-static inner class, so toString can reach the enclosing parser's template.
   */
  public class SectionScore {

    private int id_ = 0;
    private String name_ = "";
    private int score_ = 0;

    public SectionScore(int id, String name, int score) {
      id_    = id;
      name_  = name;
      score_ = score;
    }

    public String toString() {
      // With a template "{name}: {score}", a section named Crypto scoring 1200 prints as "Crypto:
      // 1200".
      return sectionScoreTemplate_.replace("{name}", name_).replace("{score}", "" + score_);
    }

    public int id()      { return id_; }
    public String name() { return name_; }
    public int score()   { return score_; }
  }

  public DocumentParser(Context context, String filename) {
    this.sectionScoreTemplate_ = context.getString(R.string.benchmark_section_score);
    this.filename_ = filename;

    String jsonString = readResultFromDisk(context, filename);
    // An unreadable or empty file leaves sectionScores_ null, so sectionScores() is only usable
    // when isOkay() is true.
    if (jsonString.equals("")) {
      okay_  = false;
      return;
    }

    sectionScores_ = new ArrayList<SectionScore>();
    try {
      JSONObject document = new JSONObject(jsonString);

      type_ = document.getInt(JSON_TYPE);
      // Only CPU and compute results carry sections and a multi-core score. Battery results carry
      // a score plus start and end levels, and any other type, such as AI, reads just the date.
      if (type_ == Document.CPU_DOCUMENT || type_ == Document.COMPUTE_DOCUMENT) {
        JSONArray suites = document.getJSONArray(JSON_SECTIONS);

        for (int i = 0; i < suites.length(); i++) {
          JSONObject suite = suites.getJSONObject(i);
          sectionScores_.add(
              new SectionScore(suite.getInt(JSON_ID), suite.getString(JSON_NAME),
                               suite.getInt(JSON_SCORE)));
        }
        scoreSingleCore_ = document.getInt(JSON_SCORE);
        scoreMultiCore_ = document.getInt(JSON_MULTI_CORE);
      } else if (type_ == Document.BATTERY_DOCUMENT) {
        scoreSingleCore_ = document.getInt(JSON_SCORE);
        initialBatteryLevel_ = document.getInt(JSON_INIT_BATTERY_LVL);
        finalBatteryLevel_ = document.getInt(JSON_FINI_BATTERY_LVL);
      }
      String dateString = document.getString(JSON_DATE);

      // date format is: yyyy-MM-dd HH:mm:ss zzz (time is in 24h format)
      SimpleDateFormat formatter = new SimpleDateFormat(JSON_DATE_PATTERN, Locale.ENGLISH);
      formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
      // The English locale keeps zone text parseable whatever the device locale is.
      timestamp_= formatter.parse(dateString);
    } catch (JSONException e) {
      okay_ = false;
      Log.e(TAG, " Failed to parse json file: " + filename);
    } catch (ParseException ex) {
      okay_ = false;
      Log.e(TAG, "Failed to parse timestamp of: " + filename);
    }

  }

  public String filename() { return this.filename_; }

  public int singleCore() { return scoreSingleCore_; }
  public int multiCore()  { return scoreMultiCore_; }
  public boolean isOkay() { return this.okay_; }

  public Date timestamp() { return this.timestamp_; }

  public int initialBatteryLevel() { return this.initialBatteryLevel_; }
  public int finalBatteryLevel() { return this.finalBatteryLevel_; }

  public List<SectionScore> sectionScores() { return this.sectionScores_; }

  public boolean isCPU() { return type_ == Document.CPU_DOCUMENT; }
  public boolean isCompute() { return type_ == Document.COMPUTE_DOCUMENT; }
  public boolean isBattery() { return type_ == Document.BATTERY_DOCUMENT; }

  /**
   * Joins the locale's long date with its time format, which follows the device's 12/24-hour
   * setting.
   */
  public static String humanizeDate(Context context, Date date) {
    String dateString = DateFormat.getLongDateFormat(context).format(date);
    dateString += " " + DateFormat.getTimeFormat(context).format(date);
    return dateString;
  }

  public static String readResultFromDisk(Context context, String filename) {
    return readResultFromDisk(context, filename, false);
  }

  /**
   * With directPath the name is used as a path as given; otherwise it resolves inside the app's
   * private files directory, where writeResultToDisk writes.
   */
  public static String readResultFromDisk(Context context, String filename, boolean directPath) {
    String jsonString = "";
    try {
      File file = null;
      if(directPath) {
        file = new File(filename);
      }
      else {
        file = context.getFileStreamPath(filename);
      }
      // Reads the whole file into memory and decodes the bytes as UTF-8.
      byte[] buffer = (new AtomicFile(file)).readFully();
      jsonString = new String(buffer, StandardCharsets.UTF_8);
    } catch (IOException e) {
      Log.e("GEEKBENCH_PARSER", "Reading of cached benchmark document failed");
    }
    return jsonString;
  }

  public static void writeResultToDisk(Context context, Document document, String filename) {
    // MODE_PRIVATE replaces any existing file of that name; any exception, including one from
    // json(), is logged and swallowed.
    try (FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
      outputStream.write(document.json().getBytes());
    } catch (Exception e) {
      Log.e(TAG, "Error writing document: " + e.getMessage());
    }
  }

}
