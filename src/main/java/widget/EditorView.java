/*
 * An EditText that has only a context constructor and adds no behaviour.
 */
package widget;

import android.content.Context;
import android.widget.EditText;

/** The text field that an input method commits content to. */
public class EditorView extends EditText {
  public EditorView(Context context) {
    super(context);
  }
}
