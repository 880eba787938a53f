package torrotro.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class CollectionHelper {

    /** A new list: the given list and then the item. */
    public static <T> List<T> concat(List<T> list, T item) {
        List<T> retVal = new ArrayList<>(list);
        retVal.add(item);
        return retVal;
    }

    /** All the elements but the first. */
    public static <T> List<T> tail(List<T> list) {
        return list.isEmpty() ? new ArrayList<>() : new ArrayList<>(list.subList(1, list.size()));
    }

    public static String makeString(Collection<?> items, String separator) {
        return items.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }
}
