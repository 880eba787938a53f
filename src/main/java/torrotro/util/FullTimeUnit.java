/*
 * Holds a duration as an integer amount plus a TimeUnit, parsed from text such as "5sec" or
 * "1000msec"; a null string or text that does not match falls back to the caller's default amount
 * and unit.
 */
package torrotro.util;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import torrotro.Main;

/**
 * A struct that keeps time + a time unit
 */
public class FullTimeUnit {
    /**
     * Easy string parsing for timeout durations, the regex for parsing the
     * command is this: ^(\d+)\s*(msec|sec|min)
     *
     * for example: 1000msec, 5sec, etc...
     */
    private int time;
    private TimeUnit timeUnit;

    public FullTimeUnit(String timeString, int defaultTime, TimeUnit defaultTimeUnit) {
        // A null string takes the defaults directly, without parsing or logging an error.
        if (null == timeString) {
            time = defaultTime;
            timeUnit = defaultTimeUnit;
        } else {
            define(timeString, defaultTime, defaultTimeUnit);
        }
    }

    private void define(String timeoutValue, int defaultValue, TimeUnit defaultTimeUnit) {
        Map<String, TimeUnit> map = Map.of("msec", TimeUnit.MILLISECONDS, "sec", TimeUnit.SECONDS,
                "min", TimeUnit.MINUTES);
        String regex = "^(\\d+)\\s*(msec|sec|min)";
        Pattern p = Pattern.compile(regex);
        // Lowercasing makes units case-insensitive, and find() anchors only at the start, so
        // trailing text is ignored: "5 Minutes" yields 5 MINUTES.
        Matcher m = p.matcher(timeoutValue.toLowerCase());
        if (m.find() && m.groupCount() == 2) {
            String intUnitString = m.group(1);
            String timeUnitString = m.group(2);
            // A digit run beyond int range, such as "99999999999sec", makes parseInt throw
            // NumberFormatException instead of falling back to the defaults.
            this.time = Integer.parseInt(intUnitString);
            this.timeUnit = map.get(timeUnitString);
            return;
        }
        Main.log.error(String.format("\"%s\" is in the wrong format, it should be: number[msec/sec/min] (for example 5min)",
                timeoutValue));
        this.time = defaultValue;
        this.timeUnit = defaultTimeUnit;
    }

    public int getTime() {
        return time;
    }

    public TimeUnit getTimeUnit() {
        return timeUnit;
    }
}
