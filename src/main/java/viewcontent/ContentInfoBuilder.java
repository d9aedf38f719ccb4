/*
 * The two implementations split on Android S; the link and extras are set before build is called.
 */
package viewcontent;

import android.net.Uri;
import android.os.Bundle;

import androidx.core.view.ContentInfoCompat;

/** Builds the content payload that a view receives. */
public interface ContentInfoBuilder {
  void setLinkUri(Uri linkUri);

  void setExtras(Bundle extras);

  ContentInfoCompat build();
}
