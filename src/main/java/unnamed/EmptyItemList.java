/*
 * The empty list that stands for a missing list argument.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public abstract class EmptyItemList {
    public static final List INSTANCE = Collections.emptyList();
}
