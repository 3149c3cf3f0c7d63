/*
 * Stand-in for the DoJa phone runtime (a device these machines lack): what Display shows.
 */
package com.nttdocomo.ui;

public abstract class Frame {
}
