package com.ixrevia.hibackup.view;

/**
 * A fragment that handles Back itself. The host activity asks it first; true means it consumed
 * the press.
 */
public interface IBackPress {
    boolean onBackPress();
}
