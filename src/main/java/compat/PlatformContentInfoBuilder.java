/*
 * Implements ContentInfoBuilder by passing the link URI and extras to the platform
 * ContentInfo.Builder, then wraps the built ContentInfo as a ContentInfoCompat.
 */
package compat;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

import androidx.core.view.ContentInfoCompat;

import viewcontent.ContentInfoBuilder;

/** The payload builder from Android S, over the platform's ContentInfo. */
public final class PlatformContentInfoBuilder implements ContentInfoBuilder {
  private final ContentInfo.Builder builder;

  public PlatformContentInfoBuilder(ClipData clip, int source) {
    // Clip and source are fixed here; only the link and the extras can be set afterwards.
    builder = new ContentInfo.Builder(clip, source);
  }

  @Override
  public void setLinkUri(Uri linkUri) {
    builder.setLinkUri(linkUri);
  }

  @Override
  public void setExtras(Bundle extras) {
    builder.setExtras(extras);
  }

  @Override
  public ContentInfoCompat build() {
    return ContentInfoCompat.toContentInfoCompat(builder.build());
  }
}
