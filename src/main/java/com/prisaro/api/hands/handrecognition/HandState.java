package com.prisaro.api.hands.handrecognition;

/**
 * Decision if the {@link HandRecognizer hand is opened or closed}.
 */
public enum HandState {

    /** Hand seems to be opened */
    HAND_OPENED,

    /** Hand seems to be closed */
    HAND_CLOSED,

    /** Hand seems to be unknown */
    HAND_UNKNOWN,

;

}
