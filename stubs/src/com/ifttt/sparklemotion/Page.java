// Stand-in for SparkleMotion's Page (com.ifttt:sparklemotion, served only by JCenter): the pages of
// a ViewPager that an animation runs on; the app animates on all pages.
package com.ifttt.sparklemotion;

public final class Page {

    private static final Page ALL_PAGES = new Page();

    private Page() {
    }

    public static Page allPages() {
        return ALL_PAGES;
    }
}
