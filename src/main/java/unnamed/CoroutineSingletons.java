/*
 * The answer of a call that suspended instead of giving a value.
 */
package unnamed;

public enum CoroutineSingletons {
    COROUTINE_SUSPENDED
}
