package com.dradevik.mcpeaddons;

/**
 * The help pages, such as the skin import tutorial; shown as AdflyActivity shows its pages.
 */
public class HelpActivity extends AdflyActivity {
}
