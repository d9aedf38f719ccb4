/*
 * Carries the input method's content info, which commitContent turns into a receive-content
 * payload.
 */
package dispatch;

import androidx.core.view.inputmethod.InputContentInfoCompat;

/** Content that an input method commits. */
public final class ContentCommit {
  public final InputContentInfoCompat info;

  public ContentCommit(InputContentInfoCompat info) {
    this.info = info;
  }
}
