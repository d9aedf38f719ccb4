/*
 * Below Android S, keeps clip, source, link and extras in fields and builds a ContentInfoCompat
 * from them when build is called.
 */
package viewcontent;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.view.ContentInfoCompat;

/** The payload builder below Android S, where the platform has no ContentInfo. */
public final class LegacyContentInfoBuilder implements ContentInfoBuilder {
  /**
   * clip and source have no setters here, so they must be assigned directly before build.
   */
  public ClipData clip;
  public int source;
  public Uri linkUri;
  public Bundle extras;

  @Override
  public void setLinkUri(Uri linkUri) {
    this.linkUri = linkUri;
  }

  @Override
  public void setExtras(Bundle extras) {
    this.extras = extras;
  }

  @Override
  public ContentInfoCompat build() {
    return new ContentInfoCompat.Builder(clip, source).setLinkUri(linkUri).setExtras(extras).build();
  }
}
