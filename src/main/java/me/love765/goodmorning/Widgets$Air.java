/*
 * Widget type that inherits all its behavior from AlarmScheduler unchanged.
 */
package me.love765.goodmorning;

public class Widgets$Air extends AlarmScheduler {}
