/*
 * A process-wide helper that reads the display density and size once, loads five typefaces, and
 * then turns dp and 3x-asset sizes into pixels, positions views by hand, measures views, and
 * formats byte counts, durations, timestamps and localized strings for display. getInstance builds
 * the single instance from the application context on the first call. The layout helpers scale a
 * drawable's intrinsic size by drawableScale and call View.layout directly. The static formatters
 * need no instance. The timestamp methods reuse four static Calendar objects, and each call resets
 * them before reading them.
 */
package com.jalvonix.cloudcam;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class Formatting {
  /**
   * Set by getInstance on its first call and never cleared, so the Context passed to later calls
   * is ignored.
   */
  private static Formatting instance;
  /**
   * These defaults hold only until the constructor overwrites them from the display metrics.
   */
  private float pixelsPerDp = 2;
  public int screenWidth = 720;
  public int screenHeight = 1280;
  public int screenWidthDP = 360;
  public int screenHeightDP = 640;
  /**
   * Used by the resource-id layout helpers to load drawables; through getInstance it is the
   * application context.
   */
  private Context context;

  public static final float subTextSize = 11;
  public static final float infoTextSize = 14;
  public static final float buttonTextSize = 18;
  /**
   * Colors are ARGB ints whose top byte is alpha, e.g. 0x33 is 51 of 255, which is 20% opacity.
   */
  public static final int white20 = 0x33ffffff;
  public static final int white50 = 0x7fffffff;
  public static final int white = 0xffffffff;
  public static final int black = 0xff000000;
  public static final int gray = 0xffcccfd1;
  public static final int darkGray = 0xffa9aeb2;
  public static final int textColor = 0xff000000;
  public static final int subTextColor = 0xffaaaaaa;
  public static final int grayBlue = 0xff323c46;
  public static final int grayBlue15 = 0x26323c46;
  public static final int grayBlue20 = 0x33323c46;
  public static final int grayBlue30 = 0x4c323c46;
  public static final int grayBlue40 = 0x66323c46;
  public static final int grayBlue50 = 0x7f323c46;
  public static final int grayBlue70 = 0xb3323c46;
  public static final int lightBlue = 0xff5aa3e8;
  public static final int dialogColor = 0xeee3e3e3;
  public static final int modalOverlayColor = 0x38000000;
  public static final int dialogButtonColor = 0xff067cff;
  public static final int red = 0xFFFF4000;
  public static final int orange = 0xFFf57d3c;
  public static final int yolk = 0xFFfbc322;
  public static final int shadow = 0xaa000000;
  public static final int overlayColor = 0xb3000000;
  public static final int dividerColor = 0xffdddddd;
  /**
   * Applied by dim3x, so a 96-pixel intrinsic width becomes 72 pixels.
   */
  public static final double drawableScale = 0.75;
  public static final int statusBarColor = 0xff37b4c8;

  public static final int photoRowHeight = 100;
  public static final int photoRowPadding = 8;

  public Typeface normal;
  public Typeface condensedBold;
  public Typeface bold;
  public Typeface light;
  public Typeface medium;

  /**
   * Binary multiples: each unit is 1024 times the one before it.
   */
  public static final long kB = 1024;
  public static final long MB = kB * 1024;
  public static final long GB = MB * 1024;
  public static final long TB = GB * 1024;
  /**
   * formatMemory indexes this by how many times it divided by 1024, and the last entry caps that
   * count.
   */
  private static final String[] siPrefix = new String[] {"", "k", "M", "G", "T", "P", "E"};

  public int smallThumbnail = 100;
  public int mediumThumbnail = 200;
  public int largeThumbnail = 300;

  /**
   * Adds grouping separators and at most one fraction digit, e.g. 1234567.89 gives "1,234,567.9".
   */
  private static DecimalFormat numberFormat = new DecimalFormat("#,###,###.#");
  private static DecimalFormat numberFormat2 = new DecimalFormat("#,###,###.##");

  /**
   * calendar1 holds the item time, calendar2 holds now, and calendar3 and calendar4 hold the local
   * midnights of those two days.
   */
  private static Calendar calendar1 = Calendar.getInstance();
  private static Calendar calendar2 = Calendar.getInstance();
  private static Calendar calendar3 = Calendar.getInstance();
  private static Calendar calendar4 = Calendar.getInstance();

  /**
   * Every pattern uses the default locale and time zone; "h:mm a" prints a 12-hour time with an
   * AM/PM marker.
   */
  private static SimpleDateFormat formatTimeOfDay = new SimpleDateFormat("h:mm a");
  private static SimpleDateFormat formatDayOfWeek = new SimpleDateFormat("EEEE");
  private static SimpleDateFormat formatDayOfYear = new SimpleDateFormat("MMMM d");
  private static SimpleDateFormat formatDayOfYearShort = new SimpleDateFormat("MMM d");
  /**
   * The backquote is not a pattern letter, so it is printed as-is before the two-digit year.
   */
  private static SimpleDateFormat formatDate = new SimpleDateFormat("MMMM d `yy");
  private static SimpleDateFormat formatDateShort = new SimpleDateFormat("MMM d `yy");
  private static SimpleDateFormat formatFileDate = new SimpleDateFormat("yyyy-MM-dd");

  /**
   * 86,400,000 ms; the product fits in int before it is widened to long.
   */
  private static long oneDay = 1000 * 60 * 60 * 24;

  public Formatting(Context context) {
    this.context = context;
    Resources resources = context.getResources();
    DisplayMetrics dm = resources.getDisplayMetrics();
    // Android's baseline density is 160 dpi, so 480 dpi gives 3.0 and a 1080-pixel-wide screen
    // gives 360 dp.
    pixelsPerDp = dm.densityDpi / 160f;
    screenWidth = dm.widthPixels;
    screenHeight = dm.heightPixels;
    screenWidthDP = Math.round(screenWidth / pixelsPerDp);
    screenHeightDP = Math.round(screenHeight / pixelsPerDp);

    // The fonts are loaded from the app's assets once per instance and exposed as public fields.
    normal = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_regular.ttf");
    condensedBold = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_condensed_bold.ttf");
    bold = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_bold.ttf");
    light = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_light.ttf");
    medium = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_medium.ttf");
  }

  public static Formatting getInstance(Context context) {
    if (instance == null) {
      // Using the application context keeps the singleton from holding on to an activity.
      instance = new Formatting(context.getApplicationContext());
    }
    return instance;
  }

  public int pixels(float dips) {
    // The cast truncates, e.g. 2.625 pixels per dp times 10 dp gives 26.25, which becomes 26.
    return (int) (pixelsPerDp * dips);
  }

  // Scales a size given for 3x assets down by drawableScale.
  public int dim3x(float pixels3x) {
    // Truncates toward zero, so 50 becomes 37, and the -1 that a drawable with no intrinsic size
    // reports becomes 0.
    return (int) (pixels3x * drawableScale);
  }

  /**
   * Returns {width, height} of the resource's drawable scaled by dim3x; both stay 0 when the
   * drawable is null.
   */
  public int[] dim3xAsset(int id) {
    int[] dims = new int[2];
    Drawable d = context.getResources().getDrawable(id);
    if (d != null) {
      dims[0] = dim3x(d.getIntrinsicWidth());
      dims[1] = dim3x(d.getIntrinsicHeight());
    }
    return dims;
  }

  /**
   * Same as the resource-id version, but it reads the drawable the ImageView currently shows.
   */
  public int[] dim3xAsset(ImageView view) {
    int[] dims = new int[2];
    Drawable dr = view.getDrawable();
    if (dr != null) {
      dims[0] = dim3x(dr.getIntrinsicWidth());
      dims[1] = dim3x(dr.getIntrinsicHeight());
    }
    return dims;
  }

  /**
   * Gives the view the scaled drawable size with its top-left corner at (x, y); if the drawable is
   * null the view is not laid out.
   */
  public void layoutDim3x(View view, int x, int y, int id) {
    Drawable dr = context.getResources().getDrawable(id);
    if (dr != null) {
      int width = dim3x(dr.getIntrinsicWidth());
      int height = dim3x(dr.getIntrinsicHeight());
      view.layout(x, y, x + width, y + height);
    }
  }

  public void layoutCenterX(View view, int left, int right, int y, int id) {
    Drawable dr = context.getResources().getDrawable(id);
    if (dr != null) {
      int width = dim3x(dr.getIntrinsicWidth());
      int height = dim3x(dr.getIntrinsicHeight());
      // Centers horizontally in [left, right], e.g. left 0, right 300 and width 72 give x = 114.
      int x = left + (right - left - width) / 2;
      view.layout(x, y, x + width, y + height);
    }
  }

  /**
   * The scaled drawable, not the padded box, is centered in the rectangle; the padding is added
   * outside it, so the view's bounds grow by its padding on each side.
   */
  public void layoutCenter(ImageView view, int left, int top, int right, int bottom) {
    Drawable dr = view.getDrawable();
    if (dr != null) {
      int paddingLeft = view.getPaddingLeft();
      int paddingTop = view.getPaddingTop();
      int paddingRight = view.getPaddingRight();
      int paddingBottom = view.getPaddingBottom();

      int width = dim3x(dr.getIntrinsicWidth());
      int height = dim3x(dr.getIntrinsicHeight());
      int x = left + (right - left - width) / 2;
      int y = top + (bottom - top - height) / 2;
      view.layout(x - paddingLeft, y - paddingTop, x + width + paddingRight, y + height + paddingBottom);
    }
  }

  /**
   * x is the left edge of the drawable content, and the padding extends outward from the centered
   * content box.
   */
  public void layoutCenterY(View view, int x, int top, int bottom, int id) {
    Drawable dr = context.getResources().getDrawable(id);
    if (dr != null) {
      int paddingLeft = view.getPaddingLeft();
      int paddingTop = view.getPaddingTop();
      int paddingRight = view.getPaddingRight();
      int paddingBottom = view.getPaddingBottom();
      int width = dim3x(dr.getIntrinsicWidth());
      int height = dim3x(dr.getIntrinsicHeight());
      int y = top + (bottom - top - height) / 2;
      view.layout(x - paddingLeft, y - paddingTop, x + width + paddingRight, y + height + paddingBottom);
    }
  }

  /**
   * margin is half the vertical slack and is reused horizontally, so the icon sits as far from the
   * side edge as from the top and bottom. With leftSide false, left acts as a right edge. For
   * example, top 0, bottom 100 and height 60 give margin 20, so x = left - width - 20.
   */
  public void layoutCorner(View view, int left, int top, int bottom, boolean leftSide, int id) {
    Drawable dr = context.getResources().getDrawable(id);
    if (dr != null) {
      int paddingLeft = view.getPaddingLeft();
      int paddingTop = view.getPaddingTop();
      int paddingRight = view.getPaddingRight();
      int paddingBottom = view.getPaddingBottom();

      int width = dim3x(dr.getIntrinsicWidth());
      int height = dim3x(dr.getIntrinsicHeight());
      int margin = (bottom - top - height) / 2;
      int y = top + margin;
      int x = leftSide ? left + margin : left - width - margin;
      view.layout(x - paddingLeft, y - paddingTop, x + width + paddingRight, y + height + paddingBottom);
    }
  }

  /**
   * Same placement as the resource-id version, but sized from the drawable the ImageView currently
   * shows.
   */
  public void layoutCorner(ImageView view, int left, int top, int bottom, boolean leftSide) {
    Drawable dr = view.getDrawable();
    if (dr != null) {
      int paddingLeft = view.getPaddingLeft();
      int paddingTop = view.getPaddingTop();
      int paddingRight = view.getPaddingRight();
      int paddingBottom = view.getPaddingBottom();

      int width = dim3x(dr.getIntrinsicWidth());
      int height = dim3x(dr.getIntrinsicHeight());
      int margin = (bottom - top - height) / 2;
      int y = top + margin;
      int x = leftSide ? left + margin : left - width - margin;
      view.layout(x - paddingLeft, y - paddingTop, x + width + paddingRight, y + height + paddingBottom);
    }
  }

  /**
   * Measures at an exact width with unbounded height and returns the measured height; this
   * overwrites the view's measured size. A null view gives 1.
   */
  public static int getViewHeight(View view, int width) {
    if (view == null) return 1;
    int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
    int heightSpec =  View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    view.measure(widthSpec, heightSpec);
    return view.getMeasuredHeight();
  }

  /**
   * Mirror of getViewHeight: the height is exact and the width is unbounded; a null view gives 1.
   */
  public static int getViewWidth(View view, int height) {
    if (view == null) return 1;
    int widthSpec =  View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
    view.measure(widthSpec, heightSpec);
    return view.getMeasuredWidth();
  }

  /**
   * Both dimensions are unbounded, so the result is the view's preferred size; a null view gives
   * {0, 0}.
   */
  public static int[] getViewSize(View view) {
    int[] dimens = new int[2];
    if (view != null) {
      int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
      view.measure(spec, spec);
      dimens[0] = view.getMeasuredWidth();
      dimens[1] = view.getMeasuredHeight();
    }
    return dimens;
  }

  /**
   * Forces the view's measured size to exactly width by height.
   */
  public static void measureView(View view, int width, int height) {
    if (view != null) {
      int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
      int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
      view.measure(widthSpec, heightSpec);
    }
  }

  /**
   * Divides by 1024 while the magnitude is at least 1024, stopping at "E". For example, 1536 gives
   * "1.5kB", 500 gives "500.0B" and -2048 gives "-2.0kB", while zero is special-cased to "0B" with
   * no decimal. String.format uses the default locale, so the decimal separator can vary.
   */
  public static String formatMemory(long mem)
  {
    String results = "";
    if (mem == 0) {
      results = "0B";
    } else {
      double dMem = (double) mem;
      boolean negative = (mem < 0);
      int index = 0;
      if (negative) {
        // Negative sizes need their own test because their magnitude grows downward.
        for ( ; index < siPrefix.length - 1 && dMem <= -1024; index++) {
          dMem /= 1024;
        }
      } else {
        for ( ; index < siPrefix.length - 1 && dMem >= 1024; index++) {
          dMem /= 1024;
        }
      }
      results = String.format("%1$.1f", dMem) + siPrefix[index] + "B";
    }
    return results;
  }

  public static String formatMB(long mem)
  {
    // Rounds to whole megabytes, e.g. 1,572,864 bytes is 1.5 MB, which rounds to 2 and gives
    // "2MB".
    long value = (int)Math.round(1. * mem / (double) MB); // 2^20 = MB
    return formatLargeNumber(value) + "MB";
  }

  public static String formatMB1(long mem)
  {
    // Keeps the fraction, so the double overload of formatLargeNumber prints one decimal or clamps
    // tiny values to "0.1".
    double value = 1. * mem / (double) MB; // 2^20 = MB
    return formatLargeNumber(value) + "MB";
  }

  public static String formatMB2(long mem)
  {
    // Same value as formatMB1 but with no unit suffix.
    double value = 1. * mem / (double) MB; // 2^20 = MB
    return formatLargeNumber(value);
  }

  public static String formatSavingsPercent(long original, long shrunk)
  {
    // Percentage saved relative to the original, e.g. 200 and 50 give "75%", and a shrunk size
    // larger than the original gives a negative result.
    long value = Math.round(100 * ((double)(original - shrunk)) / original);
    return value + "%";
  }

  public static String formatLargeNumber(long number)
  {
    return numberFormat.format(number);
  }

  public static String formatLargeNumber(double number)
  {
    // Positive values too small to show at one decimal print as "0.1" rather than "0", e.g. 0.04;
    // values at or below 0.0001 fall through and print as "0".
    if (0.0001 < number && number < 0.1) {
      return "0.1";
    }
    return numberFormat.format(number);
  }

  public static String formatVideoDuration(long duration)
  {
    // Input is in milliseconds, e.g. 3,725,000 ms is 3725 s, which is 62 min and 5 s, then 1 h and
    // 2 min, giving "1:02:05".
    long totalSeconds = duration / 1000;
    long totalMinutes = totalSeconds / 60;
    long seconds = totalSeconds - 60 * totalMinutes;
    long totalHours = totalMinutes / 60;
    long minutes = totalMinutes - 60 * totalHours;
    if (totalHours > 0) {
      return totalHours + ":" + (minutes >= 10 ? minutes : "0" + minutes) + ":" + (seconds >= 10 ? seconds : "0" + seconds);
    }
    // Without hours the minutes are not zero-padded, so 65,000 ms gives "1:05".
    return minutes + ":" + (seconds >= 10 ? seconds : "0" + seconds);
  }

  public static String internationalize(Context c, int resource, Object... substitutions)
  {
    String str;
    if (c == null) {
      str = "";
      Trace.warn("Formatting.internationalize failed context == null");
    } else {
      str = c.getString(resource);
      // Substitutions are (target, value) pairs and a trailing odd element is ignored. Each pair
      // replaces every literal occurrence in order, so later targets also match text inserted by
      // earlier values.
      for (int i = 0; i < substitutions.length / 2; i++) {
        // Pairs whose target is not a String are skipped.
        if (substitutions[2*i] instanceof String) {
          String target = (String)substitutions[2*i];
          str = str.replace(target, String.valueOf(substitutions[2*i + 1]));
        }
      }
    }
    return str;
  }

  public static String mustache(Context c, int resource, HashMap data)
  {
    String str;
    if (c == null) {
      str = "";
      Trace.warn("Formatting.mustache failed context == null");
    } else {
      str = c.getString(resource);
      // The resource text is compiled as a Mustache template on every call, rendered with data,
      // and the result is logged.
      Template tmpl = Mustache.compiler().compile(str);
      str = tmpl.execute(data);
      Trace.warn(str);
    }
    return str;
  }

  public static String getPhotoVideoPhrase(Context c, int photos, int videos)
  {
    String str = "";
    // Counts of zero or less add nothing, so zero photos and zero videos give "".
    if (photos == 1)
    {
      str += Formatting.internationalize(c, R.string.grammar_photos_singular);
    }
    else if (photos > 1)
    {
      str += Formatting.internationalize(c, R.string.grammar_photos_plural, "[photo count]", Integer.toString(photos));
    }

    // The conjunction is added only when both parts are present, e.g. 3 photos and 1 video give
    // the plural photo text with its count, then the conjunction, then the singular video text.
    if (photos > 0 && videos > 0) {
      str += Formatting.internationalize(c, R.string.grammar_conjunction_and);
    }

    if (videos == 1)
    {
      str += Formatting.internationalize(c, R.string.grammar_videos_singular);
    }
    else if (videos > 1)
    {
      str += Formatting.internationalize(c, R.string.grammar_videos_plural, "[video count]", Integer.toString(videos));
    }
    return str;
  }

  public static String formatItemTimestamp(long ts) {
    calendar1.setTimeInMillis(ts);
    calendar2.setTimeInMillis(getTime());
    // clear resets the time-of-day fields, so the three-field set leaves these calendars at local
    // midnight of each day.
    calendar3.clear();
    calendar4.clear();
    calendar3.set(calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH));
    calendar4.set(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
    long msDayStart1 = calendar3.getTimeInMillis();
    long msDayStart2 = calendar4.getTimeInMillis();
    boolean sameYear = (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR));
    // Days are compared by their midnights. A timestamp later than today gives a negative gap and
    // still counts as within the week, and the year check is only reached for items a week or more
    // old.
    boolean withinWeek = (msDayStart2 - msDayStart1 < oneDay * 7);
    boolean sameDay = msDayStart2 == msDayStart1;
    Date date = calendar1.getTime();
    // Checked in order: today shows "Today" with the time, within the week shows the weekday name,
    // the same year shows month and day, and older items add the year.
    String result =
        sameDay ?
            "Today, " + formatTimeOfDay.format(date) :
            withinWeek ? formatDayOfWeek.format(date) + ", " + formatTimeOfDay.format(date) :
                sameYear ? formatDayOfYear.format(date) + ", " + formatTimeOfDay.format(date) :
                    formatDate.format(date) + ", " + formatTimeOfDay.format(date);
    return result;
  }

  /**
   * Same day, week and year tests as formatItemTimestamp, but with abbreviated month forms and no
   * time of day.
   */
  public static String formatItemDate(long ts) {
    calendar1.setTimeInMillis(ts);
    calendar2.setTimeInMillis(getTime());
    calendar3.clear();
    calendar4.clear();
    calendar3.set(calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH));
    calendar4.set(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
    long msDayStart1 = calendar3.getTimeInMillis();
    long msDayStart2 = calendar4.getTimeInMillis();
    boolean sameYear = (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR));
    boolean withinWeek = (msDayStart2 - msDayStart1 < oneDay * 7);
    boolean sameDay = msDayStart2 == msDayStart1;
    Date date = calendar1.getTime();
    String result =
        sameDay ?
            "Today" :
            withinWeek ? formatDayOfWeek.format(date) :
                sameYear ? formatDayOfYearShort.format(date) :
                    formatDateShort.format(date);
    return result;
  }

  public static String formatItemTime(long ts) {
    long now = getTime();
    // Returns "" for timestamps later than now.
    return ts > now ? "" : formatTimeOfDay.format(new Date(ts));
  }

  public static String formatFileDate(long ts) {
    // Year-month-day in the default time zone.
    return formatFileDate.format(new Date(ts));
  }

  public static long getTime() {
    // The single clock source for all the date comparisons above.
    return System.currentTimeMillis();
  }
}
