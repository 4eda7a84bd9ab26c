package com.zalviren.cover.commons.io;

import com.zalviren.cover.logging.LoggerFactory;

/**
 * The redirector wraps stdout and stderr in gated streams, which enables us
 * to disable any output from them.
 */
public class StreamRedirector {

  /**
   * This instance encapsulates the forwarding of stdout and stderr. We only need
   * to install it once to set the streams to the correct value and from then on
   * can alter the behaviour of the streams by using {@link #enable()} and {@link #disable()}.
   */
  public static final StreamRedirector INSTANCE = new StreamRedirector();

  static {
    // Initialises the logging setup once the gated streams are installed.
    LoggerFactory.getLogger(StreamRedirector.class);
  }

  /**
   * The gated stream that stdout is sent through.
   */
  private GatedPrintStream stdoutGate;

  /**
   * The gated stream that stderr is sent through.
   */
  private GatedPrintStream stderrGate;

  /**
   * Creates the gated streams forwarding to the existing streams and installs them as stdout and stderr.
   */
  private StreamRedirector() {
    stdoutGate = new GatedPrintStream(System.out);
    System.setOut(stdoutGate);
    stderrGate = new GatedPrintStream(System.err);
    System.setErr(stderrGate);
  }

  /**
   * To enable stream redirection, we simply need to enable the gates.
   */
  final void enable() {
    stdoutGate.enable();
    stderrGate.enable();
  }

  /**
   * To disable stream redirection, we simply disable the streams.
   * There is one complication though: if the streams were disabled, we won't want to enable them again when
   * the time comes to re-enable them. If the streams were disabled before a disable-enable pair started, then we
   * should not re-enable them at the end of it. To prevent such erroneous behaviour, we return whether
   * or not we disabled the streams. Users of this API can only then choose
   * to re-enable the streams if appropriate.
   *
   * @return True iff we disabled them.
   */
  final boolean disable() {
    if (stdoutGate.isEnabled()) {
      stdoutGate.disable();
      stderrGate.disable();
      return true;
    } else {
      return false;
    }
  }
}
