package com.vaadin.swingbridge.swt.internal;

/**
 * One captured frame: {@code width * height} pixels as 0xRRGGBB, row by row from the top left.
 */
public record SwtFrame(int width, int height, int[] rgb) {}
