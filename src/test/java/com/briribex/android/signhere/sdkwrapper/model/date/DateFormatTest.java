package com.briribex.android.signhere.sdkwrapper.model.date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.briribex.android.signhere.utils.DateUtils;
import org.junit.Test;

/** The date field's format, as the server names it, and the pattern the app formats with. */
public class DateFormatTest {
    @Test
    public void serverFormatMapsToFieldFormatAndLocalPattern() {
        assertEquals(DateFormat.DATE_FORMAT_1, DateFormat.Companion.parse("YYYY/MM/DD"));
        assertEquals(DateFormat.DATE_FORMAT_8, DateFormat.Companion.parse("mm-dd-yyyy hh:mm"));
        assertNull(DateFormat.Companion.parse("dd.mm.yyyy"));
        assertNull(DateFormat.Companion.parse(null));

        assertEquals("dd/MM/yyyy", DateUtils.INSTANCE.changeServiceFormat2Local("DD/MM/YYYY"));
        assertEquals("", DateUtils.INSTANCE.changeServiceFormat2Local("dd.mm.yyyy"));
        // the deadline the server sends is in seconds
        assertEquals("1970/01/02", DateUtils.INSTANCE.getDateStringFromSecond(86400L + 43200L, DateUtils.Format_07));
    }
}
