package torrotro.util;

import java.util.Comparator;

/**
 * A total order on JSON-like values (nulls, booleans, numbers, strings, then anything else),
 * so that sets serialize in one canonical order.
 */
public class JsonObjectComparator implements Comparator<Object> {

    @Override
    public int compare(Object a, Object b) {
        int rankDiff = Integer.compare(rank(a), rank(b));
        if (rankDiff != 0) return rankDiff;
        if (a == null) return 0;
        if (a instanceof Boolean ab) return ab.compareTo((Boolean) b);
        if (a instanceof Number an) return Double.compare(an.doubleValue(), ((Number) b).doubleValue());
        return a.toString().compareTo(b.toString());
    }

    private static int rank(Object o) {
        if (o == null) return 0;
        if (o instanceof Boolean) return 1;
        if (o instanceof Number) return 2;
        if (o instanceof CharSequence) return 3;
        return 4;
    }
}
