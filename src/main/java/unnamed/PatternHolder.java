/*
 * Compiles the regex once at construction, so a bad pattern fails when the holder is built.
 * toString prints the pattern source for kind 1 and String.valueOf(value) for kind 0, which is
 * "null" until value is set.
 */
package unnamed;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Holds either a plain value (kind 0) or a compiled {@link Pattern} (kind 1).
 */
public final class PatternHolder implements Serializable {
    public final int kind;
    public Object value;

    public PatternHolder(String regex) {
        this.kind = 1;
        value = Pattern.compile(regex);
    }

    @Override
    public final String toString() {
        switch (kind) {
            case 0:
                return String.valueOf(value);
            default:
                return value.toString();
        }
    }

    public PatternHolder() {
        kind = 0;
    }
}
