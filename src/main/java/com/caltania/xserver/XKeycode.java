package com.caltania.xserver;

/**
 * X keycodes of the in-app X server. Each {@link #id} is the keycode of a standard PC keyboard
 * under the evdev keymap (Linux input code + 8). Keycodes above 127 are stored in a byte, so read
 * them back with {@code id & 0xFF}.
 */
public enum XKeycode {
    KEY_ESC(9),
    KEY_1(10), KEY_2(11), KEY_3(12), KEY_4(13), KEY_5(14),
    KEY_6(15), KEY_7(16), KEY_8(17), KEY_9(18), KEY_0(19),
    KEY_BKSP(22),
    KEY_TAB(23),
    KEY_Q(24), KEY_W(25), KEY_E(26), KEY_R(27), KEY_T(28),
    KEY_Y(29), KEY_U(30), KEY_I(31), KEY_O(32), KEY_P(33),
    KEY_ENTER(36),
    KEY_CTRL_L(37),
    KEY_A(38), KEY_S(39), KEY_D(40), KEY_F(41), KEY_G(42),
    KEY_H(43), KEY_J(44), KEY_K(45), KEY_L(46),
    KEY_SHIFT_L(50),
    KEY_Z(52), KEY_X(53), KEY_C(54), KEY_V(55), KEY_B(56), KEY_N(57), KEY_M(58),
    KEY_SHIFT_R(62),
    KEY_KP_MULTIPLY(63),
    KEY_ALT_L(64),
    KEY_SPACE(65),
    KEY_F1(67), KEY_F2(68), KEY_F3(69), KEY_F4(70), KEY_F5(71),
    KEY_F6(72), KEY_F7(73), KEY_F8(74), KEY_F9(75), KEY_F10(76),
    KEY_KP_SUBTRACT(82),
    KEY_F11(95), KEY_F12(96),
    KEY_CTRL_R(105),
    KEY_KP_DIVIDE(106),
    KEY_ALT_R(108),
    KEY_UP(111),
    KEY_LEFT(113),
    KEY_RIGHT(114),
    KEY_DOWN(116),
    // Keycodes that carry no keysym in the pc105/us evdev keymap: spare slots whose keysym
    // the server may set to any character.
    KEY_CUSTOM_1(93), KEY_CUSTOM_2(97), KEY_CUSTOM_3(103), KEY_CUSTOM_4(120),
    KEY_CUSTOM_5(132), KEY_CUSTOM_6(149), KEY_CUSTOM_7(154), KEY_CUSTOM_8(168),
    KEY_CUSTOM_9(178), KEY_CUSTOM_10(183), KEY_CUSTOM_11(184), KEY_CUSTOM_12(197),
    KEY_CUSTOM_13(202), KEY_CUSTOM_14(217), KEY_CUSTOM_15(219), KEY_CUSTOM_16(222),
    KEY_CUSTOM_17(230), KEY_CUSTOM_18(248);

    private static final XKeycode[] CUSTOM_KEYS = {
            KEY_CUSTOM_1, KEY_CUSTOM_2, KEY_CUSTOM_3, KEY_CUSTOM_4, KEY_CUSTOM_5, KEY_CUSTOM_6,
            KEY_CUSTOM_7, KEY_CUSTOM_8, KEY_CUSTOM_9, KEY_CUSTOM_10, KEY_CUSTOM_11, KEY_CUSTOM_12,
            KEY_CUSTOM_13, KEY_CUSTOM_14, KEY_CUSTOM_15, KEY_CUSTOM_16, KEY_CUSTOM_17, KEY_CUSTOM_18
    };

    public final byte id;

    XKeycode(int id) {
        this.id = (byte) id;
    }

    public static XKeycode[] getCustomKeys() {
        return CUSTOM_KEYS.clone();
    }
}
