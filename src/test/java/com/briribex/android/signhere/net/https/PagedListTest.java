package com.briribex.android.signhere.net.https;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;

/** The paging tasks' page numbers and the items they answer. */
public class PagedListTest {
    @Test
    public void refreshStartsAtPageOneAndLoadsAskForTheNextPage() {
        PagedList<String> pages = new PagedList<>();
        assertEquals(1, pages.nextPage(false));

        assertEquals(Arrays.asList("a", "b"), pages.add(pages.nextPage(true), Arrays.asList("a", "b")));
        assertEquals(2, pages.nextPage(false));
        assertEquals(Arrays.asList("a", "b", "c"), pages.add(2, Collections.singletonList("c")));
        // an empty page adds nothing and the next load asks for it again
        assertEquals(Arrays.asList("a", "b", "c"), pages.add(3, Collections.emptyList()));
        assertEquals(3, pages.nextPage(false));

        // a refresh replaces everything
        assertEquals(Collections.singletonList("d"), pages.add(pages.nextPage(true), Collections.singletonList("d")));
        assertEquals(2, pages.nextPage(false));
    }
}
