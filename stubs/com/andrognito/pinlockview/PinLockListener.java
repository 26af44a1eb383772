// Stand-in for the PinLockView library's PinLockListener: callbacks from PinLockView as the PIN changes.
package com.andrognito.pinlockview;

public interface PinLockListener {
    void onComplete(String pin);

    void onEmpty();

    void onPinChange(int pinLength, String intermediatePin);
}
