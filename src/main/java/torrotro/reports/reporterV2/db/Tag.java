package torrotro.reports.reporterV2.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * A row of the tags table: a tag's (hierarchical) name and its value.
 */
public class Tag implements DbEntry {
    private static final String SEPARATOR = "/";

    private final int id;
    private final String name;
    private final String value;

    public Tag(int id, String name, String value) {
        this.id = id;
        this.name = name;
        this.value = value;
    }

    /** The stored form of a key list; the inverse of {@link #nameToList(String)}. */
    public static String nameForDb(List<String> key) {
        return String.join(SEPARATOR, key);
    }

    public static List<String> nameToList(String name) {
        return (name == null || name.isEmpty()) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(name.split(SEPARATOR, -1)));
    }

    @Override
    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public JSONObject toJson() {
        return new JSONObject().put("id", id).put("name", name).put("value", value);
    }
}
