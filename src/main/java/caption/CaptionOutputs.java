/*
 * A mutable list of caption sinks; each caption payload goes to every sink in list order.
 */
package caption;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/** Where caption payloads go: each output takes a payload's time (us) and its bytes. */
public final class CaptionOutputs {
  public final List<BiConsumer<Long, byte[]>> outputs = new ArrayList<>();
}
