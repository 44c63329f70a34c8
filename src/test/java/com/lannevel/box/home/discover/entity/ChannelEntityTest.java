/*
 * Checks that ChannelEntity.parser turns a JSON reply's tab list into tab items and falls back to
 * an empty list on input it cannot use.
 */
package com.lannevel.box.home.discover.entity;

import static org.junit.Assert.*;

import com.lannevel.box.customview.SlidingTabStrip;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelEntityTest {
    @Test
    public void tabsAreParsedFromTheTabList() {
        // tab_url is what getTab_id returns, fields absent from an entry come back null, and
        // showDot is false for the first tab.
        List<ChannelEntity> tabs = ChannelEntity.parser("{\"data\":{\"tab_list\":["
                + "{\"tab_name\":\"Hot\",\"tab_url\":\"https://h/hot\",\"tab_level\":\"1\"},{\"tab_name\":\"New\"}]}}");
        assertEquals(2, tabs.size());
        SlidingTabStrip.TabItem hot = tabs.get(0);
        assertEquals("Hot", hot.getName());
        assertEquals("https://h/hot", hot.getTab_id());
        assertFalse(hot.showDot());
        assertEquals("1", tabs.get(0).getTab_level());
        assertNull(tabs.get(1).getTab_id());
    }

    @Test
    public void badInputGivesAnEmptyList() {
        // A reply without data and text that is not JSON both give an empty list rather than null
        // or an exception.
        assertTrue(ChannelEntity.parser("{\"code\":1}").isEmpty());
        assertTrue(ChannelEntity.parser("not json").isEmpty());
    }
}
