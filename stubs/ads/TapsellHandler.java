// Stand-in for an ad service's call handler (not rebuilt): the app only constructs it.
package ads;

public final class TapsellHandler {}
