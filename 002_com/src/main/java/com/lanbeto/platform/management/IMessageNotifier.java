package com.lanbeto.platform.management;

public interface IMessageNotifier {

  /**
   * Received fragment output
   *
   * @param type the type of messaged used to convey information to the external dashboard.
   * @param data the message that was sent.
   */
  void message(MessageType type, String data);

  /**
   * Separates DTM output from a fragment's standard output and standard error.
   */
  enum MessageType {
    DTM_OUTPUT,
    FRAGMENT_STDOUT,
    FRAGMENT_STDERR
  }
}
