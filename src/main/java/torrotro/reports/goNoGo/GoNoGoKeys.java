/*
 * Shared string constants for the go/no-go report. They give the key names used in the report
 * JSON, with the value type of each in a trailing comment, and a schema template that is built
 * into an error message for a malformed report definition.
 */
package torrotro.reports.goNoGo;

import java.time.format.DateTimeFormatter;

public class GoNoGoKeys {
    /**
     * Marked for removal; it formats dates with a pattern that has seconds but no zone.
     */
    @Deprecated(forRemoval = true)
    public static final DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Values such as "title", "total", "passed_size" and "error" match the keys written by
     * GoNoGoReportData.Row.toJson.
     */
    public static final String REPORT_ID_KEY = "report_id"; // String
    public static final String REPORT_ROWS_KEY = "rows"; //Array of maps
    public static final String REPORT_NAME_KEY = "name"; // String
    public static final String REPORT_ROWS_TITLE_KEY = "title"; // String
    public static final String REPORT_ROWS_PROGRAM_KEY = "func"; // BProgram
    public static final String REPORT_ROWS_DESCRIPTION_KEY = "description"; // String
    public static final String REPORT_ROWS_TOTAL_KEY = "total"; // List<SingleRunEntry.toJSON>
    public static final String REPORT_ROWS_TOTAL_SIZE_KEY = "total_size"; // Int
    public static final String REPORT_ROWS_FAILED_KEY = "failed";  // List<SingleRunEntry.toJSON>
    public static final String REPORT_ROWS_FAILED_SIZE_KEY = "failed_size"; // Int
    public static final String REPORT_ROWS_ERROR_KEY = "error";  // List<SingleRunEntry.toJSON>
    public static final String REPORT_ROWS_ERROR_SIZE_KEY = "error_size"; // Int
    public static final String REPORT_ROWS_PASSED_KEY = "passed";  // List<SingleRunEntry.toJSON>
    public static final String REPORT_ROWS_PASSED_SIZE_KEY = "passed_size"; //Int
    public static final String REPORT_NUMBER_OF_RUNS_KEY = "total_number_of_runs"; // Int
    /**
     * Plain text in single-quote style, used only for the message below; it is not parsed.
     */
    public final static String SCHEMA_TEMPLATE = "{" +
            "'report_id': '<unique id>', "+
            "'rows': [{"+
                "'title': '<row title>', "+
                "'description': '<a description of the row>', "+
                "'func':'<a b-program that accepts the input>'"+
            "}]"+
            "}";

    /**
     * Built by string concatenation, so the template is part of the message text.
     */
    public final static String MALFORMED_ERROR = "Schema is malformed and should be in the form of: "+SCHEMA_TEMPLATE;

}
