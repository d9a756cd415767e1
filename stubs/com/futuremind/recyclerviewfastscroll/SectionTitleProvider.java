/* A small replacement, written for this project, of the fast-scroll library's interface: an adapter gives the title of the section at a position for the scroller's bubble. */
package com.futuremind.recyclerviewfastscroll;

public interface SectionTitleProvider {
    String getSectionTitle(int position);
}
