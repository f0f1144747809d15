// Stand-in for the phone vendor's backlight call (com.siemens.mp.game.Light), which only the phone
// itself provides. The emulator has no backlight to switch, so the call does nothing.
package com.siemens.mp.game;

public class Light {
    public static void setLightOn() {
    }
}
