/*
 * Groups labelled, timestamped events by type and renders each group as a step-by-step timing
 * trace. Each Event stamps Formatting.getTime() when it is constructed. getString and getTotalTime
 * walk the events list in order and print the gap since the previous event of the same type. A
 * label equal to "end" closes a run and reports its end time minus the run's first time, after
 * which the next event of that type starts a new run.
 */
package com.jalvonix.cloudcam.timing;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.Trace;

import java.util.ArrayList;
import java.util.HashMap;

public class Timing {
    
    public static String STARTUP = "startup";
    public static String CAPTURE_PHOTO = "capture_photo";
    public static String CAPTURE_VIDEO = "capture_video";
    public static String STOP_VIDEO = "stop_video";
    
    private static class Event {
        public String type;
        public String label;
        public long duration = -1;
        public long time;
        public Event(String type, String label) {
            this.type = type;
            this.label = label;
            // Stamped at construction, so an event's time is when it was created, not when it was
            // put in a list.
            this.time = Formatting.getTime();
        }
    }
    
    private static ArrayList<Event> events = new ArrayList<Event>();
    private static ArrayList<Event> durations = new ArrayList<Event>();
    
    
    public static void add(String type, String label) {
    }
    
    
    /**
     * Returns the total of the last run closed by an "end" label, or -1 if no run closed; a run
     * still open at the end is logged but not counted. Example: times 100, 140 and 190 labelled
     * start, mid and end give the lines "40 : mid" and "50 : end" and a total of 90.
     */
    private static long getTotalTime(String type) {
      StringBuilder list = new StringBuilder();
      long startTime = -1;
      long lastTime = -1;
      long totalTime = -1;
      for (Event event : events) {
          if (event.type.equals(type)) {
              if (startTime == -1) {
                  list.append(event.type + " timing\n" + event.label);
                  startTime = event.time;
              } else {
                  long time = event.time - lastTime;
                  list.append("\n" + time + " : " + event.label);
              }
              lastTime = event.time;
              if (event.label.equals("end")) {
                  totalTime = event.time - startTime;
                  list.append("\n" + event.type + " total = " + totalTime);
                  // Resetting both markers makes the next event of this type start a fresh run
                  // with its label and no gap.
                  startTime = -1;
                  lastTime = -1;
              }
          }
      }
      Trace.debug(list.toString());
      return totalTime;
  }
    
    private static void clearEvents(String type) {
        // Iterates backwards so that removing an element does not shift the indices still to be
        // visited.
        for (int i = events.size() - 1; i >= 0; --i) {
            if (type.equals(events.get(i).type)) {
                events.remove(i);
            }
        }
    }
    
    public static void addDuration(String type, String label) {
    }
    
    
    public static String getString() {
        StringBuilder list = new StringBuilder();
        
        // HashMap key order is unspecified, so the order of the type sections in the output can
        // vary; events within one type keep their list order.
        HashMap<String,ArrayList<Event>> groups = new HashMap<String, ArrayList<Event>>();
        for (Event event : events) {
            if (!groups.containsKey(event.type)) {
                groups.put(event.type, new ArrayList<Event>());
            }
            groups.get(event.type).add(event);
        }
        
        for (String type : groups.keySet()) {
            ArrayList<Event> eventList = groups.get(type);
            long startTime = -1;
            long lastTime = -1;
            for (Event event : eventList) {
                if (startTime == -1) {
                    list.append(event.type + " timing\n" + event.label);
                    startTime = event.time;
                } else {
                    long time = event.time - lastTime;
                    list.append("\n" + time + " : " + event.label);
                }
                lastTime = event.time;
                if (event.label.equals("end")) {
                    list.append("\n" + event.type + " total = " + (event.time - startTime));
                    startTime = -1;
                    lastTime = -1;
                }
            }
        }
        return list.toString();
    }
}
