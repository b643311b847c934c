package com.prisaro.api.hands.handrecognition;

/**
 * Změna stavu {@link HandRecognizer ruky}: právě se zavřela, právě se otevřela, nebo beze změny.
 */
public enum HandChangeState {

    /** Ruka se právě zavřela */
    HAND_JUST_CLOSING,

    /** Ruka se právě rozevřela */
    HAND_JUST_OPENING,

    /** Ruka je ve stejném stavu jako předtím. */
    HAND_NO_CHANGE,

/**
 * Constants end with a trailing comma, so new ones are appended above this semicolon.
 */
;

}
