/*
 * Stand-in for the licence checker's build type (stubs/, see README): only the
 * constant the bridge runners pass.
 */
package com.vaadin.pro.licensechecker;

public enum BuildType {
    DEVELOPMENT
}
