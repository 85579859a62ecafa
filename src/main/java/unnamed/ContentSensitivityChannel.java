/*
 * The channel whose calls a ContentSensitivityController answers.
 */
package unnamed;

public final class ContentSensitivityChannel {
    public ContentSensitivityController handler;
}
