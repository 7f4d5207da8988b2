/*
 * Tests the stored live user under Robolectric. One test round-trips a user through store, read
 * and erase, and the other checks which ids make currentUserExists report true.
 */
package com.velrifen.helper.models

import androidx.test.core.app.ApplicationProvider
import com.velrifen.helper.utilities.HelperUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserTest {

    @Before
    fun setUp() {
        // Assigned before any User call, so every test starts with the application context already
        // in place.
        HelperUtil.appContext = ApplicationProvider.getApplicationContext()
    }

    /**
     * Builds a User with fixed email, inbound address and token, so each test varies only the id.
     */
    private fun user(id: String?) = User().apply {
        setId(id)
        email = "ann@example.com"
        inboundEmailAddress = "in@example.com"
        authProviderOidcToken = "token"
    }

    @Test
    fun liveUserIsStoredReadAndErased() {
        // The test starts with no stored user. After erasing, the check is false again, and a
        // fresh read still returns a user object, now with a null email.
        assertFalse(User.currentUserExists())
        User.storeAsLiveUser(user("42"))

        assertTrue(User.currentUserExists())
        val live = User.getLiveUser()
        assertEquals("42", live.id)
        assertEquals("ann@example.com", live.email)
        assertEquals("in@example.com", live.inboundEmailAddress)
        assertEquals("token", live.authProviderOidcToken)

        User.eraseLiveUser()
        assertFalse(User.currentUserExists())
        assertNull(User.getLiveUser().email)
    }

    @Test
    fun onlyAPositiveNumericIdCountsAsAUser() {
        // Zero, a negative number, non-digits and null are each stored in turn. None of them
        // counts as a user, so only a positive numeric id does.
        listOf("0", "-3", "abc", null).forEach {
            User.storeAsLiveUser(user(it))
            assertFalse("id $it", User.currentUserExists())
        }
    }
}
