/*
 * Keeps an elapsed-time display for each call line: each line has a start time and a list of
 * labels, and one shared java.util.Timer ticks every second while at least one line is timed.
 * startConnectLine records the start and creates the timer for the first line, addToLine attaches
 * labels, and stopConnectLine removes a line and cancels the timer once none remain. Each tick
 * formats the elapsed time and writes it to that line's labels on the JavaFX thread.
 */
package net.calrora.client.views.calls.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.scene.control.Label;

import smile.cti.client.LineInfo;

public class LineTimer {
    /**
     * Labels for each line; a label sits under at most one line, because addToLine removes it from
     * every list first.
     */
    private final Map<LineInfo, List<Label>> lineList = new HashMap<>();
    /**
     * The timer thread reads this map on every tick while lines are added and removed elsewhere,
     * so it is synchronized, and its forEach holds the map's lock.
     */
    private final Map<LineInfo, Long> linesStartTimes = Collections.synchronizedMap(new HashMap<>());
    private Timer timer;
    private TimerTask timerTask;
    private static LineTimer lineTimer;

    private LineTimer() {

    }

    public static LineTimer getInstance() {
        if (lineTimer == null) {
            lineTimer = new LineTimer();
        }
        return lineTimer;
    }

    public void addToLine(LineInfo lineInfo, Label label) {
        if (label == null) {
            return;
        }

        lineList.forEach((li, labels) -> {
            labels.removeIf(item -> item.equals(label));
        });

        List<Label> labelLine = lineList.computeIfAbsent(lineInfo, key -> new ArrayList<>());

        if (!labelLine.contains(label)) {
            labelLine.add(label);
        }
    }

    public void startConnectLine(LineInfo lineInfo) {
        // A repeated start keeps the first timestamp, and the timer is created only when this is
        // the first timed line.
        if (!linesStartTimes.containsKey(lineInfo)) {
            linesStartTimes.put(lineInfo, System.currentTimeMillis());
            if (linesStartTimes.size() == 1) {
                startTimer();
            }
        }
    }

    public void stopConnectLine(LineInfo lineInfo) {
        linesStartTimes.remove(lineInfo);
        // Labels are blanked only when the last timed line stops, and only the labels of the line
        // passed here.
        if (linesStartTimes.isEmpty()) {
            List<Label> labelList = lineList.get(lineInfo);
            if (labelList != null) {
                labelList.forEach(label -> label.setText(""));
            }
            stopTimer();
        }
    }

    private void stopTimer() {
        if(timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    private void startTimer() {
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                linesStartTimes.forEach(LineTimer.this::onTick);
            }
        };

        // The first tick comes one second after start, then one follows every second.
        timer.scheduleAtFixedRate(timerTask, 1000, 1000);
    }

    private void onTick(LineInfo lineInfo, long startFirstConnect) {
        long now = System.currentTimeMillis();
        long delta = (now - startFirstConnect);
        // Rounds to the nearest second: 3,725,400 ms gives 3725 s, then 62 min and 1 h, leaving 5
        // s and 2 min, shown as 01:02:05. Hours appear only above zero, so 59,600 ms shows 01:00.
        long seconds = (delta + 500) / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        seconds -= minutes * 60;
        minutes -= hours * 60;

        String secondsString = Long.toString(seconds);
        if (secondsString.length() < 2)
            secondsString = "0" + secondsString;
        String minutesString = Long.toString(minutes);
        if (minutesString.length() < 2)
            minutesString = "0" + minutesString;
        String time = minutesString + ":" + secondsString;

        if (hours > 0)
        {
            String hoursString = Long.toString(hours);
            if (hoursString.length() < 2)
                hoursString = "0" + hoursString;
            time = hoursString + ":" + time;
        }
        String timeText = time;
        // Ticks arrive on the timer thread, so label updates are posted to the JavaFX thread.
        if(Platform.isFxApplicationThread()) {
            setText(lineInfo, timeText);
        } else {
            Platform.runLater(() -> setText(lineInfo, timeText));
        }
    }

    private void setText(LineInfo lineInfo, String timeText) {
        List<Label> labelList = lineList.get(lineInfo);
        if (labelList != null) {
            labelList.forEach(label -> label.setText(timeText));
        }
    }
}
