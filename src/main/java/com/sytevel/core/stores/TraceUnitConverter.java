/*
 * Turns raw measurements (meters, seconds, m/s, millibars, grams, radians, epoch millis) into
 * display text by looking up a ValueConverter in a static map keyed by a format-type string. Each
 * converter's convertValue scales the number, appends a unit to a caller-supplied StringBuilder
 * and, in most converters, records the multiplier it used in lastFactor. formatValue then turns
 * the scaled number into text, and needSpace decides whether a space separates number and unit.
 * The public entry points strip a leading prefix character, fall back to a one-decimal
 * pass-through converter for unknown keys, and always call convertValue first, because formatting
 * reads the unit builder and the factor it filled. Date-pattern, title-casing and relative-time
 * helpers follow the converters.
 */
package com.sytevel.core.stores;

import android.text.TextUtils;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This class handles shared/public methods relative to trace units and their conversion. Current converters
 * are registered in a static map keyed by format type.
 */
public class TraceUnitConverter {
    /**
     * Multiplies Hz by 60 to get cycles per minute, then lets IntConverter with an empty unit
     * truncate it, so 1.5 Hz gives 90.0 and then "90". lastFactor is set before the super call,
     * and IntConverter does not overwrite it, so valueFactor reports 60.
     */
    private static final ValueConverter CONV_FREQUENCY_MINUTE = new IntConverter("") {
        @Override
        public double convertValue(double unconvertedValueHz, boolean imperial, StringBuilder outUnitType) {
            lastFactor = 60.0;
            unconvertedValueHz = unconvertedValueHz * lastFactor;	// conversion from Hz to cpm
            return super.convertValue(unconvertedValueHz, imperial, outUnitType);
        }
    };

    /**
     * Picks the unit from the raw meters before any scaling. Imperial uses feet below 15.24 m (50
     * ft), yards below 1609.34 m (one mile) and miles above that. Metric uses meters below 1000
     * and kilometers above. For example, 2000 m imperial gives 2000 × 0.000621371 = 1.24, shown as
     * "1.2 mi".
     */
    private static final ValueConverter CONV_SMART_DISTANCE = new ValueConverter() {
        @Override
        public double convertValue(double meters, boolean imperial, StringBuilder outUnitType) {
            if (imperial) {
                if (meters < 15.24) {
                    lastFactor = 3.28084;
                    meters *= lastFactor;
                    outUnitType.append("ft");
                } else if (meters < 1609.34) {
                    lastFactor = 1.0936133;
                    meters *= lastFactor;
                    outUnitType.append("yds");
                } else {
                    lastFactor = 0.000621371;
                    meters *= lastFactor;
                    outUnitType.append("mi");
                }
            } else {
                if (meters < 1000) {
                    lastFactor = 1.0;
                    outUnitType.append("m");
                } else {
                    lastFactor = 0.001;
                    meters *= lastFactor;
                    outUnitType.append("km");
                }
            }
            return meters;
        }
    };


    /**
     * Imperial values above 3048 m (10,000 ft) are shown in thousands of feet, and metric values
     * above 10 km in kilometers. For example, 4000 m imperial gives 13.12 with the unit "k ft",
     * and because needSpace returns false this is shown as "13.1k ft".
     */
    private static final ValueConverter CONV_SMART_VERTICAL = new ValueConverter() {
        @Override
        public double convertValue(double meters, boolean imperial, StringBuilder outUnitType) {
            if (imperial) {
                if (meters > 3048.0) {
                    lastFactor = 0.003280839895;
                    meters *= lastFactor;
                    outUnitType.append("k ft");
                } else {
                    lastFactor = 3.280839895;
                    meters *= lastFactor;
                    outUnitType.append("ft");
                }
            } else {
                if (meters > 10000) {
                    lastFactor = 0.001;
                    meters *= lastFactor;
                    outUnitType.append("km");
                } else {
                    lastFactor = 1.0;
                    outUnitType.append("m");
                }
            }
            return meters;
        }

        @Override
        public boolean needSpace(double convertedValue, double unconvertedValue, boolean imperial, boolean includeUnit) {
            if (imperial && unconvertedValue > 3048.0) { //for thousands of feet don't put a space between number and "k ft" unit
                return false;
            }
            return true;
        }
    };

    /** converts to seconds */
    private static final ValueConverter CONV_SMART_TIME = new ValueConverter() {
        @Override
        public double convertValue(double seconds, boolean imperial, StringBuilder outUnitType) {
            // Buckets by raw seconds: under 60 stays in seconds, under 3600 becomes minutes, under
            // 86400 becomes hours, and anything larger becomes days. For example, 5400 s gives 1.5
            // "hrs", shown as "1.5 hrs". Negative input lands in the seconds branch.
            if (seconds < 60) {   //less than a minute, showing in seconds
                lastFactor = 1.0;
                outUnitType.append("sec");

            } else if (seconds < 3600) {
                lastFactor = 1.0 / 60.0;
                seconds = seconds / 60.0;
                outUnitType.append("min");
            } else if (seconds < 86400) {
                lastFactor = 1.0 / 3600.0;
                seconds = seconds / 3600.0;
                outUnitType.append("hrs");
            } else {
                lastFactor = 1.0 / (24.0 * 3600.0);
                seconds = seconds / 3600.0 / 24.0;
                outUnitType.append("days");
            }
            return seconds;
        }

    };

    /**
     * Input is minutes. Under 60 stays in minutes, under 1440 (one day) becomes hours, and
     * anything larger becomes days. For example, 90 gives 1.5 "hrs".
     */
    private static final ValueConverter CONV_SMART_TIME_MINUTES = new ValueConverter() {
        @Override
        public double convertValue(double minutes, boolean imperial, StringBuilder outUnitType) {
            if (minutes < 60) {
                lastFactor = 1.0;
                outUnitType.append("min");
            } else if (minutes < 1440) {
                lastFactor = 1.0 / 60.0;
                minutes = minutes / 60.0;
                outUnitType.append("hrs");
            } else {
                lastFactor = 1.0 / (24 * 60);
                minutes = minutes / 60.0 / 24.0;
                outUnitType.append("days");

            }

            return minutes;
        }
    };
    /**
     * Input is hours. Values of 24 or more are shown in days, so 36 gives 1.5 "days".
     */
    private static final ValueConverter CONV_SMART_TIME_HOURS = new ValueConverter() {
        @Override
        public double convertValue(double hours, boolean imperial, StringBuilder outUnitType) {
            if (hours < 24) {
                lastFactor = 1.0;
                outUnitType.append("hrs");
            } else {
                lastFactor = 1 / 24.0;
                hours = hours / 24.0;
                outUnitType.append("days");
            }
            return hours;
        }
    };

    /**
     * Passes seconds through and appends no unit, so the unit merge in formatValue never happens
     * for this key.
     */
    private static final ValueConverter CONV_TIME_MMSS = new ValueConverter() {
        @Override
        public double convertValue(double seconds, boolean imperial, StringBuilder outUnitType) {
            return seconds;
        }

        @Override
        public String formatValue(double convertedValue, double unconvertedValue, boolean imperial, StringBuilder outUnitType, boolean includeUnit) {
            // Fractions are dropped by the cast before splitting. For example, 3725 s gives sec 5,
            // minutes 62, hours 1 and then minutes 2, so the text is "1:02:05". For 125 s, hours
            // is 0, so the text is "02:05".
            int totalSec = (int) convertedValue;
            int sec = totalSec % 60;
            int minutes = totalSec / 60;
            int hours = minutes / 60;
            minutes = minutes % 60;
            return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, sec) : String.format("%02d:%02d", minutes, sec);

        }
    };

    /**
     * Converts millibars to inches or millimeters of mercury. For example, 1013.25 mbar imperial
     * gives 1013.25 × 0.02953 ≈ 29.92, shown as "29.9 in".
     */
    private static final ValueConverter CONV_PRESSURE = new ValueConverter() {
        @Override
        public double convertValue(double pressureInMillibars, boolean imperial, StringBuilder outUnitType) {
            if (imperial) {
                lastFactor = 0.0295299830714;
                pressureInMillibars *= lastFactor;
                outUnitType.append("in");
            } else {
                lastFactor = 0.750061561303;
                pressureInMillibars *= lastFactor;
                outUnitType.append("mm");
            }
            return pressureInMillibars;
        }
    };


    /**
     * Converts meters per second to mph or to kilometers per hour with the unit "kmh". For
     * example, 10 m/s metric gives 36, shown as "36.0 kmh".
     */
    private static final ValueConverter CONV_SPEED = new ValueConverter() {
        @Override
        public double convertValue(double metersPerSecond, boolean imperial, StringBuilder outUnitType) {
            if (imperial) {
                lastFactor = 2.2369362921;
                metersPerSecond *= lastFactor;
                outUnitType.append("mph");
            } else {
                lastFactor = 3.6;
                metersPerSecond *= lastFactor;
                outUnitType.append("kmh");

            }
            return metersPerSecond;
        }
    };


    /**
     * Unlike CONV_SMART_VERTICAL, this converter has no thresholds: it always uses feet or meters,
     * whatever the size of the value.
     */
    private static final ValueConverter CONV_ALTITUDE = new ValueConverter() {
        @Override
        public double convertValue(double meters, boolean imperial, StringBuilder outUnitType) {
            if (imperial) {
                lastFactor = 3.280839895;
                meters *= lastFactor;
                outUnitType.append("ft");
            } else {
                lastFactor = 1.0;
                outUnitType.append("m");
            }
            return meters;
        }
    };


    /**
     * Converts Celsius to Fahrenheit only for imperial and appends just a degree sign, so 20 gives
     * 68, shown as "68.0 °". lastFactor is not assigned here, because the +32 offset cannot be
     * expressed as a pure factor.
     */
    private static final ValueConverter CONV_TEMPERATURE = new ValueConverter() {
        @Override
        public double convertValue(double val, boolean imperial, StringBuilder outUnitType) {
            double tmp = val;
            if (imperial) {
                tmp = 1.8 * val + 32.0;
            }
            outUnitType.append("°");
            return tmp;
        }
    };


    /**
     * assumes seconds as a unit, formatted as hh:mm:ss
     */
    private static final ValueConverter CONV_TIME = new ValueConverter() {

        @Override
        public double convertValue(double unconvertedValue, boolean imperial, StringBuilder outUnitType) {
            return unconvertedValue;
        }

        @Override
        public String formatValue(double convertedValue, double unconvertedValue, boolean imperial, StringBuilder outUnitType, boolean includeUnit) {
            // Uses floor to split the value into hours, minutes and seconds, and hours do not wrap
            // at 24. For example, 3725 s gives 1 h, leaving 125 s, then 2 min, leaving 5 s, so the
            // text is "01:02:05". 90000 s gives "25:00:00".
            double seconds = convertedValue;
            double hours = Math.floor(seconds / 3600.0);
            seconds -= 3600 * hours;
            double minutes = Math.floor(seconds / 60.0);
            seconds -= 60 * minutes;

            return String.format(Locale.US, "%02d:%02d:%02d", (int) hours, (int) minutes, (int) seconds);
        }
    };

    /** assumes epoch time as value */
    private static final ValueConverter CONV_DATE = new ValueConverter() {
        @Override
        public double convertValue(double unconvertedValue, boolean imperial, StringBuilder outUnitType) {
            return unconvertedValue;
        }

        @Override
        public String formatValue(double convertedValue, double unconvertedValue, boolean imperial, StringBuilder outUnitType, boolean includeUnit) {
            // DateFormat.format(Object) accepts the boxed Double as a Number and uses its long
            // value as epoch milliseconds. The time zone is the formatter's default.
            SimpleDateFormat df = new SimpleDateFormat("M/d/yyyy", Locale.US);
            return df.format(convertedValue);
        }
    };

    /** assumes epoch time as value */
    private static final ValueConverter CONV_DATETIME = new ValueConverter() {
        @Override
        public double convertValue(double unconvertedValue, boolean imperial, StringBuilder outUnitType) {
            return unconvertedValue;
        }

        @Override
        public String formatValue(double convertedValue, double unconvertedValue, boolean imperial, StringBuilder outUnitType, boolean includeUnit) {
            // Same epoch-millisecond handling as CONV_DATE, but adds a 24-hour time.
            SimpleDateFormat df = new SimpleDateFormat("M/d/yyyy HH:mm", Locale.US);
            return df.format(convertedValue);
        }
    };

    /** assumes epoch time as value */
    private static final ValueConverter CONV_TIME_OF_DAY = new ValueConverter() {
        @Override
        public double convertValue(double unconvertedValue, boolean imperial, StringBuilder outUnitType) {
            return unconvertedValue;
        }

        @Override
        public String formatValue(double convertedValue, double unconvertedValue, boolean imperial, StringBuilder outUnitType, boolean includeUnit) {
            // Shows only a 12-hour clock time with an AM/PM marker. The date part is dropped.
            SimpleDateFormat df = new SimpleDateFormat("hh:mm a", Locale.US);
            return df.format(convertedValue);
        }
    };



    /**
     * These constants are used by timeAgoInWords for its buckets. A day is 86,400,000 ms, which
     * still fits in an int.
     */
    public static final int MINUTE_MILLIS = 60 * 1000;
    public static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;
    public static final int SECOND_MILLIS = 1000;



    /**
     * Converts radians to whole degrees, with pi taken as 3.14159. For example, 1.5708 rad gives
     * 90.0002, rounded to 90, and shown as "90°" because needSpace returns false. lastFactor is
     * not assigned here.
     */
    private static final ValueConverter CONV_ANGLE = new ValueConverter() {
        @Override
        public double convertValue(double radians, boolean imperial, StringBuilder outUnitType) {
            double val = Math.round(180.0 * radians / 3.14159);
            outUnitType.append("°");
            return val;
        }

        @Override
        public String formatValue(double convertedValue, double unconvertedValue, boolean imperial, StringBuilder outUnitType, boolean includeUnit) {
            return String.format(Locale.US, "%d", (int) convertedValue);
        }

        @Override
        public boolean needSpace(double convertedValue, double unconvertedValue, boolean imperial, boolean includeUnit) {
            return false;//no space separator for the angle
        }
    };

    /**
     * Rounds to a whole kilogram or pound during conversion itself, so valueFactor still reports
     * the unrounded multiplier. For example, 72500 g metric gives 72.5, rounded to 73, shown as
     * "73 kg".
     */
    private static final ValueConverter CONV_WEIGHT = new ValueConverter() {
        @Override
        public double convertValue(double weightGramm, boolean imperial, StringBuilder outUnitType) {
            int localWeight;
            if (imperial) {
                lastFactor = 0.00220462;
                localWeight = (int) Math.round(lastFactor * weightGramm);
                outUnitType.append("lbs");
            } else {
                lastFactor = 0.001;
                localWeight = (int) Math.round(lastFactor * weightGramm);
                outUnitType.append("kg");
            }
            return localWeight;
        }

        @Override
        public String formatValue(double convertedValue, double unconvertedValue, boolean imperial, StringBuilder outUnitType, boolean includeUnit) {
            return String.valueOf((int) convertedValue);
        }
    };


    /** behave like a double */
    private static final ValueConverter CONV_DEFAULT = new DoubleConverter("");

    /**
     * Keys are format types with their prefix character already removed. Several keys share one
     * converter instance, so they also share that instance's lastFactor. The map is filled once by
     * the static block below.
     */
    private static Map<String, ValueConverter> converters = new HashMap<String, ValueConverter>();
    static {
        converters.put("speed", CONV_SPEED);
        converters.put("distance", CONV_SMART_DISTANCE);
        converters.put("vertical", CONV_SMART_VERTICAL);
        converters.put("altitude", CONV_ALTITUDE);
        converters.put("height", CONV_ALTITUDE);
        converters.put("hours", CONV_SMART_TIME_HOURS);
        converters.put("minutes", CONV_SMART_TIME_MINUTES);
        converters.put("time", CONV_SMART_TIME);
        converters.put("chrono", CONV_TIME);
        converters.put("chronommss", CONV_TIME_MMSS);
        converters.put("date", CONV_DATE);
        converters.put("datetime", CONV_DATETIME);
        converters.put("timeofday", CONV_TIME_OF_DAY);

        // These integer keys carry no unit word: values under 1000 show with no unit at all, and
        // larger ones show only the k or m suffix.
        converters.put("integer", new SmartIntConverter(""));
        converters.put("int", new SmartIntConverter(""));
        converters.put("calories", new SmartIntConverter(""));


        // For these count keys, the word is appended after the k or m suffix, for example "12.3k
        // jumps".
        converters.put("jumps", new SmartIntConverter("jumps"));
        converters.put("airs", new SmartIntConverter("airs"));
        converters.put("waves", new SmartIntConverter("waves"));
        converters.put("turns", new SmartIntConverter("turns"));
        converters.put("runs", new SmartIntConverter("runs"));

        converters.put("angle", CONV_ANGLE);

        converters.put("temp", CONV_TEMPERATURE);
        converters.put("temperature", CONV_TEMPERATURE);
        converters.put("pressure", CONV_PRESSURE);
        converters.put("weight", CONV_WEIGHT);

        /** g of acceleration*/
        converters.put("gforce", new DoubleConverter("G"));
        // This key converts Hz to cycles per minute.
        converters.put("freqminute", CONV_FREQUENCY_MINUTE);

        // Aliases that map to the same shared converter instances as "distance", "vertical" and
        // "time".
        converters.put("large_distance", CONV_SMART_DISTANCE);
        converters.put("large_surf_distance", CONV_SMART_DISTANCE);
        converters.put("distance_medium", CONV_SMART_DISTANCE);
        converters.put("small_surf_distance", CONV_SMART_DISTANCE);
        converters.put("surf_distance", CONV_SMART_DISTANCE);
        converters.put("small_distance", CONV_SMART_DISTANCE);
        converters.put("large_vertical", CONV_SMART_VERTICAL);
        converters.put("smart_vertical", CONV_SMART_VERTICAL);
        converters.put("seconds", CONV_SMART_TIME);
        converters.put("sec2hours", CONV_SMART_TIME);
    }

    /**
     * Default converter that passes the value through and formats it as a double
     *
     */
    private static class DoubleConverter extends ValueConverter {
        /**
         * The unit is fixed at construction and appended unchanged on every call. lastFactor is
         * never assigned, so it stays at whatever the instance holds. For example, "gforce" with
         * 1.23 gives "1.2 G".
         */
        String units;
        DoubleConverter(String units) {
            this.units = units;
        }

        @Override
        public double convertValue(double unconvertedValue, boolean imperial, StringBuilder outUnitType) {
            outUnitType.append(units);
            return unconvertedValue;
        }

        @Override
        public String formatValue(double convertedValue, double unconvertedValue, boolean imperial, StringBuilder outUnitType, boolean includeUnit) {
            return String.format(Locale.US, "%.1f", convertedValue);
        }
    }

    /**
     * Converter that passes the value through and formats it as an int
     *
     */
    private static class IntConverter extends ValueConverter {
        /**
         * formatValue truncates toward zero through the int cast, so 2.9 gives "2" and -2.9 gives
         * "-2".
         */
        String units;
        IntConverter(String units) {
            this.units = units;
        }

        @Override
        public double convertValue(double unconvertedValue, boolean imperial, StringBuilder outUnitType) {
            outUnitType.append(units);
            return unconvertedValue;
        }

        @Override
        public String formatValue(double convertedValue, double unconvertedValue, boolean imperial, StringBuilder outUnitType, boolean includeUnit) {
            return String.valueOf((int) convertedValue);
        }
    }

    /**
     * Shows an int, abbreviated with a "k" or "m" suffix for thousands and millions
     */
    private static class SmartIntConverter extends ValueConverter {
        String units;
        SmartIntConverter(String units) {
            this.units = units;
        }

        @Override
        public double convertValue(double unconvertedValue, boolean imperial, StringBuilder outUnitType) {
            // The raw value picks the scale: under 1000 stays as is, under a million is divided by
            // 1000 with a "k" suffix, and anything larger is divided by a million with an "m"
            // suffix. The unit word is placed after the suffix, separated by a space.
            if (unconvertedValue < 1000) { //less than a thousand, showing just the int
                lastFactor = 1.0;
                outUnitType.append(units);
            } else if (unconvertedValue < 1000 * 1000) {
                lastFactor = 0.001;
                unconvertedValue = unconvertedValue * lastFactor;
                outUnitType.append("k");
                if (!TextUtils.isEmpty(units)) {
                    outUnitType.append(' ');
                    outUnitType.append(units);
                }
            } else {
                lastFactor = 1e-06;
                unconvertedValue = unconvertedValue * lastFactor;
                outUnitType.append("m");
                if (!TextUtils.isEmpty(units)) {
                    outUnitType.append(' ');
                    outUnitType.append(units);
                }
            }
            return unconvertedValue;
        }


        @Override
        public String formatValue(double convertedValue, double unconvertedValue, boolean imperial, StringBuilder outUnitType, boolean includeUnit) {

            String formattedString;
            // Values under 1000 print as a truncated int, so 999.6 gives "999". Larger values
            // print with one decimal.
            if (unconvertedValue < 1000) {
                formattedString = String.valueOf((int) convertedValue);
            } else {
                if(includeUnit){
                    formattedString = String.format(Locale.US, "%.1f", convertedValue);
                } else {
                    // convertValue has already appended "k" or "m" to this same builder, so
                    // charAt(0) always finds a character here. Merging it keeps the abbreviation
                    // visible when the caller drops the unit. For example, 12345 gives "12.3k".
                    formattedString =String.format(Locale.US, "%.1f%c", convertedValue, outUnitType.toString().charAt(0));//the units are merged
                }
            }
            return formattedString;
        }

        @Override
        public boolean needSpace(double convertedValue, double unconvertedValue, boolean imperial, boolean includeUnit) {
            //no space before the k/m suffix
            return (unconvertedValue < 1000);
        }

    }

    /**
     * lastFactor holds the multiplier used by the most recent convertValue call on this instance,
     * and valueFactor reads it right after calling convertValue. Subclasses override formatValue
     * and needSpace only when the one-decimal, space-separated defaults don't fit.
     */
    abstract static class ValueConverter {
        /** this attribute is not thread safe */
        public double lastFactor = 1.0;

        /**
         * Convert value between manifold formats
         * @param val			Value to convert
         * @param imperial		Whether or not to assume imperial values
         * @param outUnitType	Appends unit conversion to this string
         * @return				Converted value
         */
        public abstract double convertValue(double val, boolean imperial, StringBuilder outUnitType);

        public String formatValue(double convertedValue, double unconvertedValue, boolean imperial, StringBuilder outUnitType, boolean includeUnit) {
            // Locale.US makes the decimal separator always '.', whatever the device locale is.
            return String.format(Locale.US, "%.1f", convertedValue);
        }

        public boolean needSpace(double convertedValue, double unconvertedValue, boolean imperial, boolean includeUnit) {
            return true; //by default returns true
        }
    }

    /**
     * Convert a value into a string; append unit type to a stringbuilder and return
     * unit type as a parameter so that we can choose where in the string the units
     * appear without getting into (localization) trouble.
     */
    public static String formatValue(double value, String formatType, boolean imperial, boolean includeUnit) {
        String formattedString;
        String localFormatType;// force include unit if the formatType starts with '+' sign.
        // formatType must be non-empty, since charAt(0) throws on an empty string. A leading '+',
        // '{' or '}' is dropped and forces the unit into the output, so "+speed" looks up "speed".
        // Only the single first character is removed.
        char firstC = formatType.charAt(0);

        if (firstC != '+' && firstC != '{' && firstC != '}') {  // if the unit doesn't start with '{+}', keep the value.
            localFormatType = formatType;
        }else {
            localFormatType = formatType.substring(1);
            includeUnit = true;
        }

        // An unknown key falls back to CONV_DEFAULT, which gives one decimal and no unit.
        ValueConverter converter = converters.get(localFormatType);
        if (converter == null) {
            converter = CONV_DEFAULT;
        }
        StringBuilder unit = new StringBuilder();
        // Conversion must run before formatting. SmartIntConverter.formatValue reads the unit this
        // call appends, and needSpace compares against the raw value.
        double convertedValue = converter.convertValue(value, imperial, unit);

        //format the converted value
        formattedString = converter.formatValue(convertedValue, value, imperial, unit, includeUnit);

        //merge value & unit
        if (includeUnit && unit.length() > 0) {
            // This step is skipped when no unit was produced. For example, formatValue(5400,
            // "+time", false, false) strips the '+', forces the unit on, converts to 1.5 "hrs" and
            // returns "1.5 hrs".
            formattedString = String.format(Locale.US, converter.needSpace(convertedValue, value, imperial, includeUnit) ? "%s %s" : "%s%s", formattedString, unit.toString());
        }

        return formattedString;
    }

    /**
     * Returns the multiplier from raw value to displayed number. The factor depends on the value,
     * because the thresholds choose the unit: valueFactor(2000, "distance", true) gives
     * 0.000621371 (miles), while 10 m gives 3.28084 (feet). Converters that never assign
     * lastFactor report the instance's current value.
     */
    public static double valueFactor(double value, String formatType, boolean imperial) {

        String localFormatType;// Ignore the '+' sign.
        char firstC = formatType.charAt(0);

        // Uses the same prefix rule as formatValue, but the forced-unit flag has no use here.
        if (firstC != '+' && firstC != '{' && firstC != '}') {  // if the unit doesn't start with '{+}', keep the value.
            localFormatType = formatType;
        }else {
            localFormatType = formatType.substring(1);
        }


        ValueConverter converter = converters.get(localFormatType);
        if (converter == null) {
            converter = CONV_DEFAULT;
        }
        StringBuilder unit = new StringBuilder();
        converter.convertValue(value, imperial, unit);   // call convert to have the factor
        return converter.lastFactor;
    }

    /**
     * Returns only the unit text, which depends on the value. For example, "distance" metric gives
     * "m" for 500 but "km" for 5000. Only a leading '+' is stripped here, so a key starting with
     * '{' or '}' falls back to CONV_DEFAULT and yields an empty unit.
     */
    public static String unitForFormatType(double value, String formatType, boolean imperial) {
        String converted;

        String localFormatType;// strip the leading '+' sign.
        if(formatType.startsWith("+")){
            localFormatType = formatType.substring(1);
        }else {
            localFormatType = formatType;
        }
        ValueConverter converter = converters.get(localFormatType);
        if (converter == null) {
            converter = CONV_DEFAULT;
        }
        StringBuilder unit = new StringBuilder();
        converter.convertValue(value, imperial, unit);
        converted = unit.toString();

        return converted;
    }

    /**
     * For example, ("Speed", 10, "speed", false) gives "Speed (kmh)". When the unit is empty, such
     * as an "int" below 1000, preText is returned unchanged.
     */
    public static String textWithUnitType(String preText, double value, String formatType, boolean imperial) {
        String unit = unitForFormatType(value, formatType, imperial);
        if (TextUtils.isEmpty(unit)) {
            return preText;
        } else {
            return preText +" (" + unit +")";
        }
    }

    /**
     * Sets the text blocks
     * @param valueView Text view to show the converted value
     * @param unitView  Text view to show the converted unit
     * @param value		raw value to convert (unit specified in reference data) */
    public static void setTextValue(TextView valueView, TextView unitView, double value, String formatType, boolean imperial) {
        // Only a leading '+' is stripped here, as in unitForFormatType.
        String localFormatType;// strip the leading '+' sign.
        if(formatType.startsWith("+")){
            localFormatType = formatType.substring(1);
        }else {
            localFormatType = formatType;
        }
        ValueConverter converter = converters.get(localFormatType);
        if (converter == null) {
            converter = CONV_DEFAULT;
        }
        StringBuilder unit = new StringBuilder();
        double convertedValue = converter.convertValue(value, imperial, unit);

        //format the converted value
        String formattedValue = converter.formatValue(convertedValue, value, imperial, unit, true);

        // formatValue is called with includeUnit set to true, so SmartIntConverter keeps its
        // suffix out of the number. For example, 12345 with "int" puts "12.3" in valueView and "k"
        // in unitView.
        valueView.setText(formattedValue);
        unitView.setText(unit.toString());
    }


    /**
     * Get converted value
     * @param val			Value to convert
     * @param formatType	tag that define the unit to use when it is converted
     * @param imperial		Whether or not to assume user is using imperial
     * @return				Converted value
     */
    public static double convertValue(double val, String formatType, boolean imperial) {
        double converted;

        // Returns only the scaled number; the unit builder is discarded. For example, 10 m/s with
        // "speed" and imperial gives about 22.37. Weight comes back already rounded, and date keys
        // pass through unchanged.
        String localFormatType;// strip the leading '+' sign.
        if(formatType.startsWith("+")){
            localFormatType = formatType.substring(1);
        }else {
            localFormatType = formatType;
        }
        ValueConverter converter = converters.get(localFormatType);
        if (converter == null) {
            converter = CONV_DEFAULT;
        }
        StringBuilder unit = new StringBuilder();
        converted = converter.convertValue(val, imperial, unit);

        return converted;
    }


    public static String formattedTinyDateString(java.util.Date date) {
        // Pattern gives the full English weekday name and the day of the month without a leading
        // zero.
        SimpleDateFormat df = new SimpleDateFormat("EEEE, d", Locale.US);
        return df.format(date);
    }

    public static String monthName(java.util.Date date) {
        // Pattern gives the full English month name and the four-digit year.
        SimpleDateFormat df = new SimpleDateFormat("MMMM, yyyy", Locale.US);
        return df.format(date);
    }

    public static String monthKey(java.util.Date date) {
        // Zero-padded year-month, so with four-digit years the keys sort as strings in
        // chronological order.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM", Locale.US);
        return df.format(date);
    }
    /**
     * @return title case of string given (first character of all words is in upper case, other lower case)
     */
    public static String titleCasedString(String title) {
        // A null title is treated as empty and yields "". Only outer whitespace is trimmed, so
        // runs of inner spaces are kept.
        if (title == null) { title = ""; }
        title = title.trim();

        StringBuilder sb = new StringBuilder();
        boolean capNext = true;
        // Uppercases the first character and any character after a space, apostrophe, hyphen or
        // slash, and lowercases all others. For example, "rock-n'roll/BLUES" gives
        // "Rock-N'Roll/Blues".
        for (char c : title.toCharArray()) {
            if (capNext) {
                c = Character.toUpperCase(c);
            } else {
                c = Character.toLowerCase(c);
            }
            // append c
            sb.append(c);
            // determine if the next one needs a cap
            if (" '-/".indexOf(c) >= 0) { // boundary characters
                capNext = true;
            } else {
                capNext = false;
            }
        }

        return sb.toString();
    }



    public static String timeAgoInWords(long time) {
        // Values below 10^12 are taken as seconds and multiplied by 1000, and larger ones are
        // taken as milliseconds.
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000;
        }
        long now = System.currentTimeMillis();
        // If time is in the future or not positive, swap now and time.
        if (time > now || time <= 0) {
            long t = now;
            now = time;
            time = t;
        }
        long diff = now - time;


        String result;
        //show in minutes
        if (diff < 1 * MINUTE_MILLIS) {
            result = "1 min";
        } else if (diff < 2 * MINUTE_MILLIS) {
            result = "2 min";
        } else if (diff < 55 * MINUTE_MILLIS) {
            result = (diff / MINUTE_MILLIS) + " mins";
        }  else if (diff < 2 * HOUR_MILLIS) {
            result = "1 hour";
        } else if (diff < 24 * HOUR_MILLIS) {
            result = (diff / HOUR_MILLIS) + " hours";
        } else if (diff < 48 * HOUR_MILLIS) {
            result = "yesterday";
        } else {
            result = (diff / DAY_MILLIS) + " days";
        }
        return result;

    }




}
