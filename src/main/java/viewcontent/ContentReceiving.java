/*
 * A static bridge that offers a payload to an EditorView through ViewCompat's receive-content path
 * and returns the unconsumed remainder.
 */
package viewcontent;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;

import widget.EditorView;

public final class ContentReceiving {
  /** Offers the payload to the view; returns what it did not take, or null when it took it all. */
  public static ContentInfoCompat performReceiveContent(EditorView view, ContentInfoCompat payload) {
    return ViewCompat.performReceiveContent(view, payload);
  }
}
