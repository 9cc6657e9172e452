/*
 * Collects per-event timing statistics in nanoseconds for a fixed set of operations, but only when
 * the static enabled flag is set. Callers bracket an operation with startEvent and stopEvent for
 * the same Event. Start times sit on a per-event stack, so repeated or nested starts pair with the
 * most recent one. stopEvent folds each duration into a count, min, max and total array, and
 * getSummary prints these in milliseconds. All three methods are static synchronized, so the
 * shared maps are only touched while holding the class lock.
 */
package com.jalvonix.cloudcam.timing;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

public class Profiler {
  
  public enum Event {
    CREATE_THUMBNAIL("thumbnail creation"),
    IMPORT_ASSET("asset import"),
    IMPORT_PHOTO("photo import"),
    IMPORT_VIDEO("video import"),
    FRESH_THUMBNAIL("fresh thumbnail"),
    SET_THUMBNAIL("set thumbnail");
    
    public final String type;
    
    private Event(String type) {
      this.type = type;
    }
  }
  
  /**
   * Set once, when the private constructor builds the singleton. When it is false the maps stay
   * null, so each method checks it before touching them.
   */
  private static boolean enabled;
  private static final Profiler instance = new Profiler();
  
  private EnumMap<Event, long[]> statistics;
  private EnumMap<Event, List<Long>> eventStartStacks;
  
  private Profiler() {
    enabled = "prod".contains("qa");
    if (enabled) {
      statistics = new EnumMap<Profiler.Event, long[]>(Event.class);
      eventStartStacks = new EnumMap<Event, List<Long>>(Event.class);
      for (Event event : Event.values()) {
        // The slots are count, shortest, longest and total. Min and max start at the opposite
        // extremes, so the first duration replaces both.
        statistics.put(event, new long[] { 0, Long.MAX_VALUE, Long.MIN_VALUE, 0 });
        eventStartStacks.put(event, new ArrayList<Long>());
      }
    }
  }
  
  public static synchronized void startEvent(Event event) {
    if (enabled) {
      List<Long> stack = instance.eventStartStacks.get(event);
      stack.add(System.nanoTime());
    }
  }
  
  public static synchronized void stopEvent(Event event) {
    if (enabled) {
      List<Long> stack = instance.eventStartStacks.get(event);
      if (stack.isEmpty()) {
        // A stop with no matching start throws instead of recording a duration with no start time.
        throw new RuntimeException("Profiling stack is empty for event: " + event.type);
      }
      // Removing the last element pops the newest start time, so nested starts of one event are
      // matched last-in-first-out.
      long eventDuration = System.nanoTime() - stack.remove(stack.size() - 1);
      long[] statistic = instance.statistics.get(event);
      statistic[0] = statistic[0] + 1; // increment event count
      statistic[1] = Math.min(eventDuration, statistic[1]); // shortest event
      statistic[2] = Math.max(eventDuration, statistic[2]); // longest event
      statistic[3] += eventDuration; // total event time
    }
  }
  
  public static synchronized String getSummary() {
    if (!enabled) {
      return "";
    }
    
    StringBuilder output = new StringBuilder();
    
    for (Event event : Event.values()) {
      long[] statistic = instance.statistics.get(event);
      if (statistic[0] == 0) {
        output.append(event.type + " -- none\n");
      } else {
        // Divides by 1,000,000 to turn nanoseconds into milliseconds; for example, a total of
        // 3,000,000 ns over 2 events prints tot:3.00 and avg:1.50.
        output.append(String.format("%s (%d) -- min:%.2f, max:%.2f, avg:%.2f, tot:%.2f\n", event.type, statistic[0],
            (statistic[1] / 1000000.0f), (statistic[2] / 1000000.0f), (statistic[3] / 1000000.0f / statistic[0]),
            (statistic[3] / 1000000.0f)));
      }
    }
    
    return output.toString();
  }
}
