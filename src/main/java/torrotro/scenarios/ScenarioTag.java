/*
 * A tag whose key is a path of segments and whose value is a string, with a cached slash-joined
 * key that level, ordering and tail queries use.
 */
package torrotro.scenarios;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import torrotro.util.CollectionHelper;

public class ScenarioTag implements Comparable<ScenarioTag> {
	private List<String> key;

    private String value;

    /**
     * Filled lazily by getKeyAsString and cleared only in setKey.
     */
    private transient String keyAsStringCache;

	/**
	 * Leaves key null, so setKey must run before any key-based method.
	 */
	public ScenarioTag() {

	}

	public ScenarioTag(List<String> aKey, String aValue) {
        // The key is copied, so later changes to the caller's list do not reach this tag.
        ArrayList<String> jList = new ArrayList<>(aKey.size());
        jList.addAll(aKey);

        key = jList;
		value = aValue;
	}

    public ScenarioTag(String aKey, String aValue) {
        this(List.of(aKey), aValue);
    }

	public List<String> getKey() {
		return key;
	}

    public String getKeyAsString() {
	    if (keyAsStringCache == null) {
            keyAsStringCache = getKey().stream()
                    .collect(Collectors.joining("/"));
        }

	    return keyAsStringCache;
    }

	public boolean isTopLevel() {
		// A key of [""] joins to "" and so also counts as top level.
		return key.isEmpty() || getKeyAsString().isEmpty();
	}

    public int getLevel() {
	    // Example: ["a", "b"] gives 2, while [] or [""] gives 0.
	    return isTopLevel() ? 0 : key.size();
    }

    public String getKeyTailAsString() {
        if (isTopLevel()) {
            return "";
        }

        if (getLevel() == 1) {
            return "";
        }

        // Reached only for keys of two or more segments, and joins CollectionHelper.tail(key) with
        // "/".
        return CollectionHelper.makeString(
                CollectionHelper.tail(key),
                "/");
    }

	public void setKey(List<String> key) {
		this.key = key;
		keyAsStringCache = null;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public int hashCode() {
		// Hashes the key only; equal tags share both key and value, so this stays consistent with
		// equals.
		return Objects.hashCode(key);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ScenarioTag other = (ScenarioTag) obj;
		if (!Objects.equals(value, other.value)) {
			return false;
		}
		return Objects.equals(key, other.key);
	}

	@Override
	public String toString() {
		return "[Tag " + getKey().stream().collect(Collectors.joining("/"))
				+ " => " + getValue() + "]";
	}

	@Override
	public int compareTo(ScenarioTag o) {
		// Orders by the joined key alone, so tags that differ only in value compare as 0.
		return getKeyAsString().compareTo(o.getKeyAsString());
	}

	
}
