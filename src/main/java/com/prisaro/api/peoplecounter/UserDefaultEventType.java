/*
 * Kinds of lifecycle event a RealUser reports to its saver.
 */
package com.prisaro.api.peoplecounter;

enum UserDefaultEventType{

    ENTER,
    EXIT,
    POS,
}
