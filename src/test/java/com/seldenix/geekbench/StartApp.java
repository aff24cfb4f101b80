/*
 * Starts a loopback result server for the run, prepares the device, builds HomeActivity through
 * setup and drains the main looper. It then prints the action bar title and the texts of the
 * activity window, and those of the latest dialog if it is still showing. Finally it draws both
 * windows into one PNG, stopping the server whatever happens.
 */
package com.seldenix.geekbench;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import stubs.ResultBrowser;

/**
 * The start: runs HomeActivity as its host would, prints the texts its windows show and writes a
 * screenshot. Run with the README's start command; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() throws Exception {
    // Bound before the activity starts; the finally block stops it even when a step throws, so the
    // port is freed for the next run.
    ResultBrowser browser = new ResultBrowser(ResultBrowser.defaultPort());
    try {
      Host.prepareDevice(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
      HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
      // Runs what setup posted to the main looper, so any dialog it shows exists before the texts
      // are read.
      shadowOf(Looper.getMainLooper()).idle();

      View decor = activity.getWindow().getDecorView();
      System.out.println("== " + activity.getSupportActionBar().getTitle());
      printTexts(decor);
      // Null if no dialog was ever created; isShowing skips one that was dismissed.
      Dialog dialog = ShadowDialog.getLatestDialog();
      View dialogDecor = null;
      if (dialog != null && dialog.isShowing()) {
        dialogDecor = dialog.getWindow().getDecorView();
        System.out.println("== dialog");
        printTexts(dialogDecor);
      }

      // createBitmap throws if the decor's laid-out width or height is zero.
      Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      decor.draw(canvas);
      if (dialogDecor != null) {
        // An alpha of 0x80 (128 of 255) dims the activity about halfway, and the translate centres
        // the dialog: a 320-wide decor and a 280-wide dialog give an offset of 20.
        canvas.drawARGB(0x80, 0, 0, 0);
        canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f,
            (decor.getHeight() - dialogDecor.getHeight()) / 2f);
        dialogDecor.draw(canvas);
      }
      // Relative to the working directory, so target/ must already exist or FileOutputStream
      // throws.
      File png = new File("target/start-screenshot.png").getAbsoluteFile();
      try (FileOutputStream out = new FileOutputStream(png)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("Screenshot: " + png);
    } finally {
      browser.stop();
    }
  }

  /**
   * Walks depth-first in child order, skipping the whole subtree of a view that is not VISIBLE and
   * skipping empty texts; buttons are TextViews, so their labels print too.
   */
  private static void printTexts(View view) {
    if (view.getVisibility() != View.VISIBLE)
      return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0)
      System.out.println(((TextView) view).getText());
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        printTexts(((ViewGroup) view).getChildAt(i));
    }
  }
}
