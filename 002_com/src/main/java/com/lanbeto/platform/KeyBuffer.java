package com.lanbeto.platform;

class KeyBuffer extends AnyBuffer {

  void addData (Object obj) {
    // Objects are set up using an Any.
    boolean wasPut = putObject (obj);
    // Key values must be of a type putObject encodes. The check runs only with assertions enabled.
    assert (wasPut);
  }
}
