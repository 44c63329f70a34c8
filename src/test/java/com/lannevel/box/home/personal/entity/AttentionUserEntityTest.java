/*
 * Checks how AttentionUserEntity.parserData turns a JSON object's "data" array into user entities.
 * One test feeds a mixed array and checks the parsed fields and defaults; the other checks the
 * inputs that yield null instead of a list.
 */
package com.lannevel.box.home.personal.entity;

import static org.junit.Assert.*;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AttentionUserEntityTest {
    @Test
    public void usersAreParsedAndNonObjectsSkipped() throws Exception {
        // The "data" array holds a full object, the bare string "x" and an object with only
        // user_name, so the non-object entry has to be dropped to leave two users.
        List<AttentionUserEntity> users = AttentionUserEntity.parserData(new JSONObject("{\"data\":["
                + "{\"head\":\"h.png\",\"total_fans\":12,\"user_name\":\"Ann\",\"is_follow\":true,\"follow_id\":\"7\"},"
                + "\"x\",{\"user_name\":\"Bob\"}]}"));
        assertEquals(2, users.size());
        AttentionUserEntity ann = users.get(0);
        assertEquals("h.png", ann.getHead());
        assertEquals(12, ann.getTotal_fans());
        assertEquals("Ann", ann.getUser_name());
        assertTrue(ann.isIs_follow());
        assertEquals("7", ann.getFollow_id());
        AttentionUserEntity bob = users.get(1);
        // Bob's object gives only user_name, so this and the next two checks pin the defaults for
        // absent keys: an empty head, 0 fans and not followed.
        assertEquals("", bob.getHead());
        assertEquals(0, bob.getTotal_fans());
        assertFalse(bob.isIs_follow());
    }

    @Test
    public void emptyOrDatalessInputGivesNull() throws Exception {
        // A null argument, an empty object and an object without a "data" key each give null, not
        // an empty list.
        assertNull(AttentionUserEntity.parserData(null));
        assertNull(AttentionUserEntity.parserData(new JSONObject()));
        assertNull(AttentionUserEntity.parserData(new JSONObject("{\"code\":0}")));
    }
}
